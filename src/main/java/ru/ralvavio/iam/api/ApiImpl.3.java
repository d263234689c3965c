package ru.ralvavio.iam.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.InterestModel;
import ru.ralvavio.iam.dbmodels.MyInterestModel;
import ru.ralvavio.iam.dbmodels.MyLikeModel;
import ru.ralvavio.iam.dbmodels.MyPhotoModel;
import ru.ralvavio.iam.dbmodels.MySocialProfileModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.MediaStorage;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.SocialProfile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfilePhoto;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

@Singleton
public class ApiImpl implements Api {

    @Inject
    private ServerApi serverApi;
    private final MemCache mMemCache = new MemCache(500);

    @Override
    public void addMutual(String userId, ApiCallback<Boolean> apiCallback) {
        final String finalId = userId;
        new ApiAsyncTask<Void,Void,ApiResult<Boolean>>(){
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // The callback must count the latch down on every path. Otherwise latch.await
                // below blocks this background task indefinitely.
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.addMutual(finalId, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

                        if (result.result != null && result.result) {
                            UserModel user = UserModel.findById(finalId);
                            try {
                                if (user == null) {
                                    user = App.activeRecordBase.newEntity(UserModel.class);
                                    user.id = finalId;
                                }

                                // In the profile sync, 0 and 1 are the mutual values kept as links
                                // and -1 means no link. Here 0 is written locally and the cached
                                // User entry is dropped.
                                user.mutual = 0;

                                user.save();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }

                            // The latch is released before the cache entry is removed and the
                            // broadcast is sent. The waiting task can therefore return while those
                            // steps are still running.
                            latch.countDown();

                            mMemCache.remove(MemCacheKeys.getKey(
                                    User.class, finalId));

                            sendBroadcastUsersChanged(user);
                        } else {
                            latch.countDown();
                        }
                    }
                });

                // If the wait is interrupted, res may still be null, and null is then passed to
                // apiCallback.
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void unblockUser(String userId, ApiCallback<Boolean> apiCallback) {
        final String finalId = userId;
        new ApiAsyncTask<Void,Void,ApiResult<Boolean>>(){
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.unblockUser(finalId, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(
                                result.result, result.jsonCode, result.message);

                        if (result.result != null && result.result){
                            UserModel user = UserModel.findById(finalId);

                            // Only a user already stored locally is updated. No row is created for
                            // an unknown id.
                            if (user != null) {
                                user.ban = false;

                                try {
                                    user.save();
                                } catch (ActiveRecordException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The latch is released and the cache entry dropped whether or not the
                        // server call succeeded.
                        latch.countDown();

                        mMemCache.remove(MemCacheKeys.getKey(
                                User.class, finalId));
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void addImage(InputStream file, String source, ApiCallback<String> apiCallback) {
        final InputStream finalInput = file;
        final String finalSource = source;
        new ApiAsyncTask<Void,Void,ApiResult<String>>(){
            ApiResult<String> res;

            @Override
            protected ApiResult<String> doInBackground2(Void... params) {
                // The stream is first copied to media storage, and the upload reads from that
                // copy. The copy's name is kept in the photo row on success and the file is
                // deleted on failure.
                String fileNameInMediaStorage =
                        MediaStorage.copyFile(finalInput, "jpg");
                InputStream is = MediaStorage.getInputStream(fileNameInMediaStorage);

                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.addImage(is, finalSource,
                        new ServerApiCallback<String>() {

                            // first free notification id in the range 1010..1029
                            int getNotificationId(){
                                // This scans the ids of all stored photos. For example, 1010, 1011
                                // and 1013 in use give 1012. If the read fails, 1010 is returned
                                // even when it is taken.
                                int id = 1010;
                                try {
                                    List<MyPhotoModel> photos = getMyPhotos();

                                    Set<Integer> ids = new HashSet<>();

                                    for (MyPhotoModel photo : photos) {
                                        ids.add(photo.notificationId);
                                    }

                                    while (ids.contains(id))
                                        ++id;

                                    id = Math.min(id, 1029);
                                } catch (ActiveRecordException e) {
                                    e.printStackTrace();
                                }

                                return id;
                            }

                    @Override
                    public void callback(ServerApiResult<String> result) {
                        res = ApiResult.newInstance(
                                result.result, result.jsonCode, result.message);

                        if (result.result != null) {
                            // Reading MAX(position) and inserting the new row share one
                            // transaction. For example, photos at positions 0..3 give the new
                            // photo position 4.
                            App.database.beginTransaction();
                            try {
                                Cursor c = App.database.query(
                                        CamelNotationHelper.toSQLName(
                                                MyPhotoModel.class.getSimpleName()), //table
                                        new String[]{ //columns
                                                String.format(Locale.US, "MAX(%s) AS messages_count",
                                                        CamelNotationHelper.toSQLName("position"))
                                        },
                                        null,//where
                                        null
                                );

                                int newPosition = 0;

                                if (c != null){
                                    c.moveToFirst();

                                    newPosition = c.getInt(0) + 1;

                                    c.close();
                                }

                                MyPhotoModel photo =
                                        App.activeRecordBase.newEntity(MyPhotoModel.class);
                                photo.fileNameOnServer = result.result;
                                photo.image = fileNameInMediaStorage;
                                photo.src = finalSource;
                                photo.position = newPosition;
                                photo.uploadTime = System.currentTimeMillis();
                                photo.notificationId = getNotificationId();
                                photo.save();

                                App.database.setTransactionSuccessful();

                                mMemCache.remove(MemCacheKeys.getKey(
                                        Profile.class));

                                ProfileModel profile = ProfileModel.getProfile();

                                if (!TextUtils.isEmpty(profile.name)
                                        && !TextUtils.isEmpty(profile.birthday)
                                        && profile.sex != null){
                                    Prefs.setProfileActivated(false);
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }

                            sendBroadcastMyProfileChanged();

                        } else {
                            // Without a server file name, the local copy is removed and no photo
                            // row is written.
                            MediaStorage.deleteFile(fileNameInMediaStorage);
                        }
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<String> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void removeImage(String imageName, ApiCallback<Boolean> apiCallback) {
        final String finalImageName = imageName;
        new ApiAsyncTask<Void,Void,ApiResult<Boolean>>(){
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);


                serverApi.removeImage(finalImageName, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

                        if (res.result != null && res.result) {
                            App.database.beginTransaction();
                            try {
                                List<MyPhotoModel> photos = getMyPhotos();

                                for (MyPhotoModel photo : photos) {
                                    // A photo is identified by the file name of its server name,
                                    // or of its local image path when it has no server name.
                                    // imageName has to match that file name.
                                    String photoId = photo.fileNameOnServer
                                            != null ? AppUtils.getUrlFileName(photo.fileNameOnServer)
                                                                : AppUtils.getUrlFileName(photo.image);

                                    if (finalImageName.equals(photoId))
                                        photo.delete();
                                }

                                App.database.setTransactionSuccessful();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }

                            mMemCache.remove(MemCacheKeys.getKey(
                                    Profile.class));

                            sendBroadcastMyProfileChanged();
                        }

                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    /**
     * This runs on the caller's thread in one transaction. It replaces the stored profile, photos,
     * interests, social profiles and likes with the server profile, and recomputes the favorite,
     * mutual and ban flags of all users.
     */
    private void saveProfileToDbSameThread(Profile profile){
        if (profile.sex != null){
            // A sex of 0 is reported as "female" and any other non-null value as "male".
            String sex = profile.sex == 0 ? "female" : "male";

            EasyTracker.getTracker().setCustomDimension(2, sex);
        }

        boolean notEmpty = false;

        App.database.beginTransaction();
        ActiveRecordBase arb = App.activeRecordBase;
        try {
            ProfileModel m = ProfileModel.getProfile();
            if (m == null)
                m = arb.newEntity(ProfileModel.class);

            // Heights, weights, figure and the interest and node arrays are assigned after
            // copyFields. The arrays are stored as strings via SQLHelper.arrayToString.
            JsonHelper.copyFields(profile, m, true);

            m.height = profile.height;
            m.weight = profile.weight;
            m.figure = profile.figure;
            m.interests = SQLHelper.arrayToString(profile.interests);
            m.nodes = SQLHelper.arrayToString(profile.nodes);

            m.save();

            List<MyPhotoModel> mainFromPhotos = getMyPhotos();

            MyPhotoModel myPhotoModel = null;

            // Treating missing photos as an empty array keeps the loops and the length check below
            // free of null checks.
            if (profile.photos == null){
                profile.photos = new UserProfilePhoto[0];
            }

            boolean hasNewOne = false;

            List<MyPhotoModel> notDeleted = new ArrayList<>();
            int index = -1;

            Map<String, Integer> notificationsMap = new HashMap<>();

            for (MyPhotoModel photoFromPhotos : mainFromPhotos) {
                ++index;

                // An uploadTime of 0 marks a row that addImage did not create. Rows rebuilt from
                // the server list below never set uploadTime. Such rows only pass their
                // notification id on, keyed by the file name of their image URL.
                if (photoFromPhotos.uploadTime == 0){
                    notificationsMap.put(
                            AppUtils.getUrlFileName(photoFromPhotos.image),
                                                        photoFromPhotos.notificationId);
                    continue;
                }

                boolean found = false;

                for (UserProfilePhoto photoFromServer : profile.photos)
                    if (photoFromServer.url != null && photoFromPhotos.fileNameOnServer.equals(
                            AppUtils.getUrlFileName(
                                    photoFromServer.url))){
                        found = true;
                        break;
                    }

                if (!found) {
                    // uploaded less than two hours ago and not yet returned by the server: keep it
                    if (System.currentTimeMillis() - photoFromPhotos.uploadTime
                            < 7200000L) {
                        notificationsMap.put(
                                photoFromPhotos.fileNameOnServer,
                                                        photoFromPhotos.notificationId);

                        notDeleted.add(photoFromPhotos);

                        // index counts rows in the order getMyPhotos returns them. A pending
                        // upload at index 0 stays first in the rebuilt list. Because it was the
                        // first row added to notDeleted, it is always notDeleted.get(0).
                        if (index == 0)
                            hasNewOne = true;
                    }
                } else {
                    // The server now lists this upload, so the local copy is deleted. Its
                    // notification id is kept under the server file name, which the server photo's
                    // URL maps to.
                    MediaStorage.deleteFile(photoFromPhotos.image);

                    notificationsMap.put(
                            photoFromPhotos.fileNameOnServer,
                                photoFromPhotos.notificationId);
                }
            }

            for (UserProfilePhoto photoFromServer : profile.photos){
                String urlFileName = photoFromServer.url == null ? null :
                        AppUtils.getUrlFileName(photoFromServer.url);

                if (!notificationsMap.containsKey(
                        urlFileName)){
                    // A server photo with no id yet gets the first id from 1010 that is not taken,
                    // capped at 1029. For example, taken values {1010, 1012} give 1011. Once
                    // 1010..1029 are all taken, later photos share 1029.
                    int id = 1010;

                    while (notificationsMap.containsValue(id))
                        ++id;

                    id = Math.min(id, 1029);

                    notificationsMap.put(
                            urlFileName,
                            id);
                }
            }

            // The profile counts as having photos if it has server photos or pending uploads that
            // were kept.
            notEmpty = !notDeleted.isEmpty() || profile.photos.length > 0;

            // All photo rows are deleted and rebuilt in this order: the pending upload that was
            // first (if any), then the server photos in server order, then the other pending
            // uploads. Positions run 0, 1, 2… with no gaps. For example, pending A (first) and B
            // plus three server photos give A=0, the server photos 1..3 and B=4.
            arb.delete(MyPhotoModel.class, null, null);

            int position = 0;

            if (hasNewOne){
                myPhotoModel = notDeleted.get(0);

                notDeleted.remove(0);

                MyPhotoModel myPhotoModelLocal =
                        arb.newEntity(MyPhotoModel.class);

                myPhotoModelLocal.image = myPhotoModel.image;
                myPhotoModelLocal.fileNameOnServer = myPhotoModel.fileNameOnServer;
                myPhotoModelLocal.src = myPhotoModel.src;
                myPhotoModelLocal.position = position;
                myPhotoModelLocal.uploadTime = myPhotoModel.uploadTime;
                myPhotoModelLocal.likesCount = myPhotoModel.likesCount;
                myPhotoModelLocal.likes = myPhotoModel.likes;
                myPhotoModelLocal.notificationId =
                        notificationsMap.get(
                                myPhotoModelLocal.fileNameOnServer);

                ++position;

                myPhotoModelLocal.insert();
            }

            for (UserProfilePhoto photo : profile.photos) {
                MyPhotoModel myPhotoModelLocal =
                        arb.newEntity(MyPhotoModel.class);

                myPhotoModelLocal.image = photo.url;
                myPhotoModelLocal.src = photo.src;
                myPhotoModelLocal.position = position;
                if (photo.likes != null) {
                    myPhotoModelLocal.likesCount = photo.likes.count;
                    myPhotoModelLocal.likes = SQLHelper.arrayToString(photo.likes.users);
                }
                myPhotoModelLocal.notificationId =
                        notificationsMap.get(
                                AppUtils.getUrlFileName(photo.url));
                ++position;
                myPhotoModelLocal.insert();
            }

            for (MyPhotoModel photo : notDeleted){
                MyPhotoModel myPhotoModelLocal =
                        arb.newEntity(MyPhotoModel.class);

                myPhotoModelLocal.image = photo.image;
                myPhotoModelLocal.fileNameOnServer = photo.fileNameOnServer;
                myPhotoModelLocal.src = photo.src;
                myPhotoModelLocal.position = position;
                myPhotoModelLocal.uploadTime = photo.uploadTime;
                myPhotoModelLocal.likesCount = photo.likesCount;
                myPhotoModelLocal.likes = photo.likes;
                myPhotoModelLocal.notificationId =
                        notificationsMap.get(
                                myPhotoModelLocal.fileNameOnServer);
                ++position;

                myPhotoModelLocal.insert();
            }

            // save interests
            arb.delete(MyInterestModel.class, null, null);
            if (profile.interests != null)
                addInterestsToMyProfile(Arrays.asList(profile.interests), false);

            // save Social profiles
            arb.delete(MySocialProfileModel.class, null, null);
            if (profile.social_profiles != null)
                for (SocialProfile socialProfile : profile.social_profiles){
                    MySocialProfileModel m2 = arb.newEntity(MySocialProfileModel.class);
                    JsonHelper.copyFields(socialProfile, m2);
                    m2.insert();
                }

            // save favorite
            List<UserModel> fav = arb.find(UserModel.class,
                    CamelNotationHelper.toSQLName("favorite")+"=\"true\"",
                                                                                    null);
            List<UserModel> mutual = arb.find(UserModel.class,
                    CamelNotationHelper.toSQLName("mutual")+" IN (0, 1)",
                    null);
            List<UserModel> ban = arb.find(UserModel.class,
                    CamelNotationHelper.toSQLName("ban")+"=\"true\"",
                    null);

            // This collects one merged model per user id. Each changed user is broadcast once with
            // its combined favorite, mutual and ban state, even when several lists touched it.
            Map<String, UserModel> changedUsers = new HashMap<>();

            // Every user row is reset (favorite and ban off, mutual -1) before the server lists
            // set the flags again. Any user the server no longer lists ends up cleared.
            ContentValues cv = new ContentValues();
            cv.put("favorite", false);
            cv.put("ban", false);
            cv.put("mutual", -1);
            App.database.update(CamelNotationHelper.toSQLName(
                    UserModel.class.getSimpleName()), cv, null, null);

            if (profile.favorite_users != null)
                for (String favUserId : profile.favorite_users){
                    UserModel user = UserModel.findById(favUserId);
                    if (user == null)
                        user = arb.newEntity(UserModel.class);

                    user.id = favUserId;
                    user.favorite = true;
                    user.save();

                    UserModel oldModel = findUserInList(favUserId, fav);
                    if (oldModel == null) {
                        UserModel favoritedUserModel = changedUsers.get(favUserId);
                        if (favoritedUserModel == null)
                            favoritedUserModel = user;
                        favoritedUserModel.favorite = true;
                        changedUsers.put(favUserId, favoritedUserModel);
                    }
                    else
                        fav.remove(oldModel);
                }

            // Users left in fav were favorites before this sync and are not now.
            for (UserModel user : fav){
                user.favorite = false;
                changedUsers.put(user.id, user);
            }

            if (profile.mutual_users != null)
                for (Profile.MutualUser mutualUser : profile.mutual_users){
                    UserModel user = UserModel.findById(mutualUser.id);

                    if (user == null)
                        user = arb.newEntity(UserModel.class);

                    user.id = mutualUser.id;
                    user.mutual = mutualUser.status;
                    user.save();

                    UserModel oldModel = findUserInList(mutualUser.id, mutual);

                    if (oldModel == null) {
                        UserModel mutualUserModel = changedUsers.get(mutualUser.id);
                        if (mutualUserModel == null)
                            mutualUserModel = user;
                        mutualUserModel.mutual = mutualUser.status;
                        changedUsers.put(mutualUser.id, mutualUserModel);
                    }
                    else
                        mutual.remove(oldModel);
                }

            // Users left in mutual had a link before this sync and are not listed now, so their
            // change is broadcast as -1.
            for (UserModel userModel: mutual){
                UserModel changedUser = changedUsers.get(userModel.id);
                if (changedUser == null)
                    changedUser = userModel;

                changedUser.mutual = - 1;
                changedUsers.put(userModel.id, changedUser);
            }

            if (profile.ban_users != null)
                for (String banUserId : profile.ban_users){
                    UserModel user = clearUserFields(banUserId);
                    if (user == null)
                        user = arb.newEntity(UserModel.class);

                    user.id = banUserId;
                    user.ban = true;
                    user.save();

                    UserModel oldModel = findUserInList(banUserId, ban);
                    if (oldModel == null) {
                        UserModel changedModel = changedUsers.get(banUserId);
                        if (changedModel != null){
                            // The favorite and mutual values set earlier in this sync are carried
                            // onto the ban model. Replacing the map entry therefore does not lose
                            // them from the broadcast.
                            user.favorite = changedModel.favorite;
                            user.mutual = changedModel.mutual;
                        }

                        changedUsers.put(banUserId, user);
                    }
                    else
                        ban.remove(oldModel);

                    // This runs for every banned id on every sync, including users who were
                    // already banned. Their messages and chat are deleted and a removal broadcast
                    // is sent each time.
                    deleteUserMessagesAndChat(banUserId);


                    sendBroarcastUserRemoved(banUserId);
                }

            for (UserModel user : ban){
                UserModel changedUser = changedUsers.get(user.id);
                if (changedUser == null)
                    changedUser = user;
                changedUser.ban = false;
                changedUsers.put(user.id, changedUser);
            }

            // Only users whose flags changed lose their cached User entry.
            for (UserModel user : changedUsers.values())
                mMemCache.remove(MemCacheKeys.getKey(User.class, user.id));

            App.activeRecordBase.delete(MyLikeModel.class, null, null);
            if (profile.likes != null)
                for (String like : profile.likes){
                    MyLikeModel model = App.activeRecordBase.newEntity(MyLikeModel.class);
                    model.object = like;
                    model.save();
                }

            // The change broadcast is sent while the transaction is still open, just before it is
            // marked successful.
            sendBroadcastUsersChanged(changedUsers.values());

            App.database.setTransactionSuccessful();
        }catch (ActiveRecordException e){
            e.printStackTrace();
        } finally {
            App.database.endTransaction();
        }

        // Activation is decided even when the transaction was rolled back. It needs a name, a
        // birthday, a sex and at least one photo.
        if (!TextUtils.isEmpty(profile.name)
                && !TextUtils.isEmpty(profile.birthday)
                && profile.sex != null
                && notEmpty)
            Prefs.setProfileActivated(true);
        else
            Prefs.setProfileActivated(false);
    }

    /**
     * For each value, the first InterestModel with that value is used, or a new one is created.
     * The value is then linked through a new MyInterestModel row. Without checkForDuplication, a
     * value repeated in the input is linked twice.
     */
    private void addInterestsToMyProfile(Iterable<String> interests, boolean checkForDuplication) throws ActiveRecordException {

        Set<Long> interestsInDb = null;

        final ActiveRecordBase arb = App.activeRecordBase;

        if (checkForDuplication) {
            List<MyInterestModel> existingInterests = arb.findAll(MyInterestModel.class);

            interestsInDb = new HashSet<>();

            for (MyInterestModel interest : existingInterests)
                interestsInDb.add(interest.interest_id);
        }

        List<InterestModel> interestModels;

        for (String interest: interests){
            interestModels = arb.findByColumn(InterestModel.class, CamelNotationHelper.toSQLName(
                    "value"),
                    interest);

            InterestModel interestModel;

            if (interestModels.isEmpty()){
                interestModel = arb.newEntity(InterestModel.class);
                interestModel.value = interest;
                interestModel.insert();
            }
            else {
                interestModel = interestModels.get(0);

                // interestsInDb is only built when checkForDuplication is true, and the && keeps
                // it from being read otherwise. A newly created interest can never be a duplicate.
                if (checkForDuplication && interestsInDb.contains(interestModel.getID()))
                    continue;
            }

            MyInterestModel myInterestModel = arb.newEntity(MyInterestModel.class);
            myInterestModel.interest_id = interestModel.getID();

            myInterestModel.insert();
        }
    }



}

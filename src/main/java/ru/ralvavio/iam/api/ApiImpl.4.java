package ru.ralvavio.iam.api;

import android.content.ContentValues;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.ChatModel;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.InterestModel;
import ru.ralvavio.iam.dbmodels.MediaFile;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MyInterestModel;
import ru.ralvavio.iam.dbmodels.MyPhotoModel;
import ru.ralvavio.iam.dbmodels.MySocialProfileModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.MessageMediaFileUploadedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.FileHelper;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.MediaStorage;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.models.GiftRestMessage;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.ProfileJson;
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

    private void sendBroadcastUsersChanged(Collection<UserModel> users) {
        // Stored models are converted to GUI models before posting, so subscribers never receive
        // UserModel instances.
        List<User> res = new ArrayList<>(users.size());
        for (UserModel userModel : users) {
            res.add(userDbToGuiModel(userModel));
        }
        EventBus.getDefault().post(new UsersChangedEvent(res));
    }

    private void sendBroadcastUsersChanged(UserModel user) {
        ArrayList<UserModel> res = new ArrayList<>();
        res.add(user);
        sendBroadcastUsersChanged(res);
    }

    /**
     * Returns the first user whose id matches, or null. Every user in the list must have a
     * non-null id.
     */
    private UserModel findUserInList(String userId, List<UserModel> list) {
        for (UserModel user : list) {
            if (user.id.equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * A null input gives null. A missing profile, publicFields, appearance, privateFields or dates
     * section leaves the matching fields at their defaults.
     */
    private Profile jsonProfileToProfile(ProfileJson jsonProfile) {
        if(jsonProfile == null) {
            return null;
        }

        Profile res = new Profile();
        res.id = jsonProfile.id;
        res.type = jsonProfile.type;
        res.nodes = jsonProfile.nodes;
        res.lang = jsonProfile.lang;
        res.visible = jsonProfile.visible;

        if (jsonProfile.profile != null) {

            if(jsonProfile.profile.publicFields != null) {
                res.name = jsonProfile.profile.publicFields.name;
                res.sex = jsonProfile.profile.publicFields.sex;
                res.birthday = jsonProfile.profile.publicFields.birthday;
                res.photos = jsonProfile.profile.publicFields.photos;
                res.about = jsonProfile.profile.publicFields.about;
                res.status = jsonProfile.profile.publicFields.status;
                res.interests = jsonProfile.profile.publicFields.interests;
                res.profession = jsonProfile.profile.publicFields.profession;
                res.city = jsonProfile.profile.publicFields.city;
                if (jsonProfile.profile.publicFields.appearance != null) {
                    res.height = jsonProfile.profile.publicFields.appearance.height;
                    res.weight = jsonProfile.profile.publicFields.appearance.weight;
                    res.figure = jsonProfile.profile.publicFields.appearance.figure;
                }
            }

            if (jsonProfile.profile.privateFields != null) {
                res.favorite_users = jsonProfile.profile.privateFields.favorite_users;
                res.ban_users = jsonProfile.profile.privateFields.ban_users;
                res.mutual_users = jsonProfile.profile.privateFields.mutual_users;
                res.social_profiles = jsonProfile.profile.privateFields.social_profiles;
                res.likes = jsonProfile.profile.privateFields.likes;
            }

            if (jsonProfile.profile.dates != null) {
                res.date_last_activity = jsonProfile.profile.dates.date_last_activity;
                res.date_last_access = jsonProfile.profile.dates.date_last_access;
                res.date_mod = jsonProfile.profile.dates.date_mod;
            }

            res.filter = jsonProfile.profile.filter;
        }

        return res;
    }

    /**
     * Runs on the calling thread. fromServer skips both the memory cache and the stored profile.
     * Otherwise the memory cache is tried first, then the stored profile, then the server.
     */
    private void getMyProfileSameThread(boolean fromServer, final ApiCallback<Profile> apiCallback) {
        boolean load = true;

        if (!fromServer) {
            Profile profile = (Profile) mMemCache.get(MemCacheKeys.getKey(Profile.class));
            if (profile != null) {
                load = false;
                if (apiCallback != null) {
                    apiCallback.callback(ApiResult.newInstance(profile));
                }
            }
        }

        if (load) {
            final ProfileModel profile = ProfileModel.getProfile();
            final ActiveRecordBase arb = App.activeRecordBase;

            if (profile != null && !fromServer) {
                Profile res = new Profile();
                profile.exportFields(res);
                try {
                    List<MyPhotoModel> photos = getMyPhotos();
                    res.photos = new UserProfilePhoto[photos.size()];
                    for (int i = 0, n = photos.size(); i < n; i++) {
                        MyPhotoModel p = photos.get(i);
                        UserProfilePhoto pm = new UserProfilePhoto();
                        pm.url = p.image;
                        pm.src = p.src;
                        pm.fileNameOnServer = p.fileNameOnServer;
                        pm.likes = new UserProfilePhoto.Likes();
                        pm.likes.count = p.likesCount;
                        pm.likes.users = SQLHelper.stringToArray(p.likes);
                        res.photos[i] = pm;
                    }

                    List<MyInterestModel> interests = arb.findAll(MyInterestModel.class);
                    res.interests = new String[interests.size()];
                    for (int i = 0, n = interests.size(); i < n; i++) {
                        // Each stored interest id is resolved to its text. The result is used
                        // without a null check.
                        InterestModel interest = arb.findByID(InterestModel.class, interests.get(i).interest_id);
                        res.interests[i] = interest.value;
                    }

                    List<MySocialProfileModel> socialProfiles = arb.findAll(MySocialProfileModel.class);
                    res.social_profiles = new SocialProfile[socialProfiles.size()];
                    for (int i = 0, n = socialProfiles.size(); i < n; i++) {
                        SocialProfile sp = new SocialProfile();
                        JsonHelper.copyFields(socialProfiles.get(i), sp);
                        res.social_profiles[i] = sp;
                    }

                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                }

                mMemCache.put(MemCacheKeys.getKey(Profile.class), res);

                if (apiCallback != null) {
                    apiCallback.callback(ApiResult.newInstance(res));
                }
            } else {
                serverApi.getMyProfile(new ServerApiCallback<ProfileJson>() {
                    @Override
                    public void callback(ServerApiResult<ProfileJson> result) {
                        // Cache, database and broadcast are updated only when a profile came back.
                        // On failure the callback still receives null with the server's code and
                        // message.
                        Profile prof = jsonProfileToProfile(result.result);
                        if (prof != null) {
                            saveProfileToDbSameThread(prof);
                            mMemCache.put(MemCacheKeys.getKey(Profile.class), prof);
                            sendBroadcastMyProfileChanged();
                        }

                        if (apiCallback != null) {
                            apiCallback.callback(ApiResult.newInstance(prof, result.jsonCode, result.message));
                        }
                    }
                });
            }

        }
    }

    private List<MyPhotoModel> getMyPhotos() throws ActiveRecordException {
        List<MyPhotoModel> photos = App.activeRecordBase.find(MyPhotoModel.class, false, null, null, null, null, CamelNotationHelper.toSQLName("position"), null);

        // Positions are not filled in: order by id instead
        if (photos.size() > 1 && photos.get(1).position == 0) {
            Collections.sort(photos, new Comparator<MyPhotoModel>() {
                @Override
                public int compare(MyPhotoModel lhs, MyPhotoModel rhs) {
                    // Compares by sign instead of returning (int) d, which could truncate a long
                    // difference and flip the order.
                    long d = lhs.getID() - rhs.getID();
                    if (d > 0) {
                        return 1;
                    }else if (d < 0) {
                        return -1;
                    }else {
                        return 0;
                    }
                }
            });
        }
        return photos;
    }

    @Override
    public void getMyProfile(ApiCallback<Profile> apiCallback) {
        getMyProfile(false, apiCallback);
    }

    @Override
    public void getMyProfile(final boolean fromServer, final ApiCallback<Profile> apiCallback) {
        boolean load = true;

        if (!fromServer) {
            Profile profile = (Profile) mMemCache.get(MemCacheKeys.getKey(Profile.class));
            if (profile != null) {
                load = false;
                if (apiCallback != null) {
                    apiCallback.callback(ApiResult.newInstance(profile));
                }
            }
        }
        // A cache hit was already delivered synchronously on the caller's thread. Otherwise the
        // result arrives later through onPostExecute.
        if (load) {
            new ApiAsyncTask<Void, Void, ApiResult<Profile>>() {

                ApiResult<Profile> res;

                @Override
                protected ApiResult<Profile> doInBackground2(Void... params) {
                    // The latch turns the callback into a blocking call inside the background
                    // thread, so res is read only after it is set.
                    final CountDownLatch latch = new CountDownLatch(1);
                    getMyProfileSameThread(fromServer, new ApiCallback<Profile>() {
                        @Override
                        public void callback(ApiResult<Profile> result) {
                            res = result;
                            latch.countDown();
                        }
                    });
                    try {
                        // An interrupt ends the wait early, and res may then still be null.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(ApiResult<Profile> result) {
                    if (apiCallback != null) {
                        apiCallback.callback(result);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void saveMyProfile(final Profile profile, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.saveMyProfile(profile, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        // Set on failure too, so the caller gets the server's code and message.
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

                        if (result.result != null && result.result) {
                            // Cleared before and after the database save, so the next getMyProfile
                            // rebuilds the profile from the stored row instead of a stale cached
                            // copy.
                            mMemCache.remove(MemCacheKeys.getKey(Profile.class));

                            if (profile.sex != null) {
                                // 0 maps to "female" and any other value to "male". A null sex
                                // leaves the dimension untouched.
                                String s = profile.sex == 0 ? "female" : "male";
                                EasyTracker.getTracker().setCustomDimension(2, s);
                            }

                            ProfileModel p = ProfileModel.getProfile();
                            p.copyProfileFields(profile);
                            try {
                                p.save();
                                mMemCache.remove(MemCacheKeys.getKey(Profile.class));
                                sendBroadcastMyProfileChanged();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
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
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void sendC2dmRegistrationIdToServer(final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.sendC2dmRegistrationIdToServer(new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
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
                // No null check here, so this method needs a non-null callback.
                apiCallback.callback(result);
            }

        }.execute();
    }

    // Поддерживает список чатов
    private void registerChatActivity(final List<String> usersIds, final boolean doInTransaction) {

        new Object() {
            private ChatModel getChat(List<ChatModel> chats, String userId) {
                for (ChatModel chat : chats) {
                    if (userId.equals(chat.user_id)) {
                        return chat;
                    }
                }
                return null;
            }

            public void doIt() {
                // Taken once so every user in this call gets the same activity time.
                long time = System.currentTimeMillis();

                if (doInTransaction) {
                    App.database.beginTransaction();
                }

                try {
                    // Only chats loaded here take part in the trim below. Chats created in the
                    // loop are saved but are not in this list.
                    List<ChatModel> list = App.activeRecordBase.find(ChatModel.class, false, null, null, null, null, CamelNotationHelper.toSQLName("lastDateActivity"), null);

                    for (String id : usersIds) {
                        ChatModel chat = getChat(list, id);
                        if (chat == null) {
                            chat = App.activeRecordBase.newEntity(ChatModel.class);
                            chat.user_id = id;
                        }
                        chat.lastDateActivity = time;
                        chat.save();
                    }

                    // Удаляем старые чаты, оставляем 5 верхних
                    Collections.sort(list, new Comparator<ChatModel>() {
                        @Override
                        public int compare(ChatModel lhs, ChatModel rhs) {
                            return lhs.lastDateActivity < rhs.lastDateActivity ? -1 : (lhs.lastDateActivity > rhs.lastDateActivity ? 1 : 0);
                        }
                    });
                    while (list.size() > 5) {
                        ChatModel c = list.get(0);
                        c.delete();
                        list.remove(0);
                    }

                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                }

                // The exception is caught above, so the transaction is always marked successful
                // and whatever was saved before a failure is committed.
                if (doInTransaction) {
                    App.database.setTransactionSuccessful();
                    App.database.endTransaction();
                }
            }
        }.doIt();
    }

    private void copyMediaFileToPublicLocation(MessageModel message, String fileInMediaStorage) {
        // The copy goes to a new unique name in the directory for this message type. If the copy
        // fails, the message is left unchanged.
        String publicFile = FileHelper.getResourceDir(message.type) + "/" + FileHelper.getUniqueFileName() + "." + FileHelper.getExtension(message.src);
        if (FileHelper.copy(MediaStorage.getFilePath(fileInMediaStorage), publicFile)){
            message.localMediaUri = publicFile;
            try {
                message.save();
            } catch (ActiveRecordException e) {
                // Undoes the in-memory path when the save fails, so the object matches what is
                // stored.
                message.localMediaUri = null;
                e.printStackTrace();
            }
        }
    }

    // Загружает медиафайлы сообщений на сервер и заменяет локальные пути серверными
    private void sendMediaFilesToServer(List<MessageModel> messages) {
        List<String> userIds = new ArrayList<>();
        for (Iterator<MessageModel> iterator = messages.iterator(); iterator.hasNext();) {
            final MessageModel message = iterator.next();
            if (message.type.equals("audio") && message.mediaStoredInMediaStorage) {
                final String src = message.src;
                InputStream file1 = null;
                try {
                    // Audio is opened from message.src as a plain file path, not through
                    // MediaStorage like the image and add_feed branches. A missing file drops the
                    // message from the list.
                    file1 = new FileInputStream(message.src);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                final InputStream file = file1;

                if (file == null) {
                    iterator.remove();
                    continue;
                }
                final String ext = FileHelper.getExtension(message.src);

                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.saveMediaAudio(file, ext, new ServerApiCallback<MediaFile>() {
                    @Override
                    public void callback(ServerApiResult<MediaFile> result) {
                        try {
                            file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        LogHelper.d("api", "savemedia result = " + result.result + "  " + ext);
                        if (result.result != null) {
                            message.mediaStoredInMediaStorage = false;

                            // Keeps the original local path so playback can still use the local
                            // file once src points at the server.
                            message.localMediaUri = message.src;

                            message.src = result.result.url;
                            try {
                                message.save();
                                userIds.add(message.to_id);
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                                iterator.remove();
                            }
                        }else{
                            iterator.remove();
                        }

                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else if (message.type.equals("image") && message.pre == null) {
                final String fileName = message.src;
                InputStream file = MediaStorage.getInputStream(message.src);
                if (file == null) {
                    iterator.remove();
                    continue;
                }

                final String ext = FileHelper.getExtension(message.src);

                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.saveMediaImage(file, ext, new ServerApiCallback<MediaFile>() {
                    @Override
                    public void callback(ServerApiResult<MediaFile> result) {
                        try {
                            file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        LogHelper.d("api", "savemedia result = " + result.result + "  " + ext);
                        if (result.result != null) {
                            message.mediaStoredInMediaStorage = false;
                            message.pre = result.result.preview;
                            message.src = result.result.url;
                            message.bytes = result.result.size;
                            try {
                                message.save();
                                userIds.add(message.to_id);
                                // Order matters: the copy reads the file from media storage, so it
                                // must run before deleteFile. By now message.src holds the server
                                // URL, so the public copy takes its extension from that URL.
                                copyMediaFileToPublicLocation(message, fileName);
                                MediaStorage.deleteFile(fileName);
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                                iterator.remove();
                            }
                        }else{
                            iterator.remove();
                        }

                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }else if (message.type.equals("add_feed") && message.mediaStoredInMediaStorage && message.url != null) {
                LogHelper.i("-TAG-", "sending media " + message.url);
                final String fileName = message.url;
                InputStream file = MediaStorage.getInputStream(fileName);
                if (file == null) {
                    iterator.remove();
                    continue;
                }

                final String ext = FileHelper.getExtension(fileName);

                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.addImageUp(file, fileName, new ServerApiCallback<String>() {
                    // NOTE: заодно обновим пост в фидах (заменим локальный путь на серверный)
                    @Override
                    public void callback(ServerApiResult<String> result) {
                        try {
                            file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        LogHelper.d("api", "saved wall image result = " + result.result + "  " + ext);
                        if (result.result != null) {
                            message.mediaStoredInMediaStorage = false;
                            message.url = result.result;

                            try {
                                message.save();
                                MediaStorage.deleteFile(fileName);
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                                iterator.remove();
                            }

                            // The feed row whose mid equals message.uid gets the server path. This
                            // update runs whether or not message.save above succeeded.
                            ContentValues values = new ContentValues();
                            values.put(CamelNotationHelper.toSQLName("fdata_photo"), result.result);
                            App.database.update(CamelNotationHelper.toSQLName(FeedModel.class.getSimpleName()), values,
                                    CamelNotationHelper.toSQLName("mid")+"=?", new String[]{message.uid});
                        }else{
                            iterator.remove();
                        }

                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        for (String id : userIds) {
            EventBus.getDefault().post(new MessageMediaFileUploadedEvent(id));
        }
    }

    /**
     * A message without a gift leaves the model untouched.
     */
    private void giftRestToModel(GiftRestMessage rm, MessageModel message) {
        if (rm.gift != null) {
            message.privateGift = rm.gift.privateGift;
            message.gift_id = rm.gift.gift_id;
            message.comment = rm.gift.comment;
            message.url = rm.gift.url;
        }
    }
}

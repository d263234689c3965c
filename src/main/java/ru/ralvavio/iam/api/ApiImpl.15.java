package ru.ralvavio.iam.api;
import android.text.TextUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.InterestModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MyLikeModel;
import ru.ralvavio.iam.dbmodels.PhotoModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserInterestModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.ProfileJson;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.models.UserProfilePhoto;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

@Singleton
public class ApiImpl implements Api {

    /**
     * Holds state for one batch of saves. Ids to fetch and fully saved users build up until one of
     * the send methods below is called.
     */
    private class UserProfileSaver {
        private List<String> mIdsToLoadFromServer = new ArrayList<>();
        private List<UserModel> mUsers = new ArrayList<>();

        /**
         * save changed data to db
         */
        public UserModel saveUserProfileToDB(UserProfile user, UserModel dbUser, boolean inFlyMode) throws ActiveRecordException {
            UserModel result = null;

            // A user with neither profile nor version is removed locally, and null is returned.
            if (user.profile == null && user.version == null) {
                LogHelper.d("api", "deleteUserDataFromDB " + user.id);
                deleteUserDataFromDB(user.id);

                // Evicted so a later read does not return the deleted user from memory.
                mMemCache.remove(MemCacheKeys.getKey(User.class, user.id));

            } else if (user.id != null) {
                if (dbUser == null) {
                    dbUser = UserModel.findById(user.id);
                }
                boolean isCreate = false;
                if (dbUser == null) {
                    isCreate = true;
                    dbUser = App.activeRecordBase.newEntity(UserModel.class);
                    dbUser.id = user.id;
                }
                dbUser.lastServerResponseDate = System.currentTimeMillis();

                boolean notLoadedProfile;
                if (user.profile != null) {
                    notLoadedProfile = false;
                    dbUser = save(user, dbUser, inFlyMode);
                } else {
                    if (user.distance != null) //сохраняем расстояние
                    {
                        // In fly mode the sent distance goes to distanceInFlyMode and realDistance
                        // to distance. Otherwise only distance changes.
                        if (inFlyMode) {
                            dbUser.distanceInFlyMode = user.distance;
                            dbUser.distance = user.realDistance;
                        } else {
                            dbUser.distance = user.distance;
                        }
                    }

                    if (user.dates != null) {
                        dbUser.date_last_access = user.dates.date_last_access;
                        dbUser.date_last_activity = user.dates.date_last_activity;
                        dbUser.date_mod = user.dates.date_mod;
                    }
                    dbUser.save();

                    // TextUtils.equals treats two nulls as equal. A different version queues the
                    // id for a profile load from the server.
                    notLoadedProfile = !TextUtils.equals(dbUser.version, user.version);
                    if (notLoadedProfile) { // версия отличается => профиль загружаем с сервера
                        mIdsToLoadFromServer.add(user.id);
                    }
                }
                dbUser.m_notLoadedProfile = isCreate && notLoadedProfile;
                if (isCreate && notLoadedProfile) { // если новый и профиль не загружен => сохраняем
                    dbUser.save();
                }
                mMemCache.remove(MemCacheKeys.getKey(User.class, user.id));
                result = dbUser;
            }

            return result;
        }

        /**
         * Every profile field is nulled first, so anything missing from the new profile does not
         * keep an old value. For example, if appearance is absent, height, weight and figure end
         * up null.
         */
        private UserModel save(UserProfile user, UserModel dbUser, boolean inFlyMode) throws ActiveRecordException {
            ActiveRecordBase arb = App.activeRecordBase;
            if (dbUser == null) {
                dbUser = arb.newEntity(UserModel.class);
            }
            dbUser.id = user.id;
            dbUser.type = user.type;
            dbUser.version = user.version;
            dbUser.name = null;
            dbUser.age = null;
            dbUser.sex = null;

            dbUser.lang = null;
            dbUser.about = null;
            dbUser.status = null;

            dbUser.visible = null;

            dbUser.height = null;
            dbUser.weight = null;
            dbUser.figure = null;

            dbUser.profession = null;

            dbUser.date_last_access = null;
            dbUser.date_last_activity = null;
            dbUser.date_mod = null;

            if (inFlyMode) {
                dbUser.distanceInFlyMode = null;
                dbUser.distance = user.realDistance;
            }
            else {
                dbUser.distance = null;
            }

            if (user.profile != null) {
                dbUser.name = user.profile.name;
                dbUser.age = user.profile.age;
                dbUser.sex = user.profile.sex;

                dbUser.lang = user.profile.lang;
                dbUser.about = user.profile.about;
                dbUser.status = user.profile.status;

                dbUser.visible = user.profile.visible;

                if (user.profile.appearance != null) {
                    dbUser.height = user.profile.appearance.height;
                    dbUser.weight = user.profile.appearance.weight;
                    dbUser.figure = user.profile.appearance.figure;
                }

                dbUser.profession = user.profile.profession;

                if (user.profile.dates != null) {
                    dbUser.date_last_access = user.profile.dates.date_last_access;
                    dbUser.date_last_activity = user.profile.dates.date_last_activity;
                    dbUser.date_mod = user.profile.dates.date_mod;
                }
                if (inFlyMode) {
                    dbUser.distanceInFlyMode = user.profile.distance;
                }
                else {
                    dbUser.distance = user.profile.distance;
                }
            }
            // Taken from date_mod, which stays null when the profile has no dates.
            dbUser.last_update_date = dbUser.date_mod;
            dbUser.save();

            // Photos are replaced as a whole: the user's rows are deleted, then re-inserted from
            // the profile. They are keyed by dbUser.getID(), so this runs after the user row is
            // saved.
            arb.deleteByColumn(PhotoModel.class, CamelNotationHelper.toSQLName("user_id"), dbUser.getID() + "");
            if (user.profile != null && user.profile.photos != null) {
                for(UserProfilePhoto p: user.profile.photos) {
                    PhotoModel photo = arb.newEntity(PhotoModel.class);
                    photo.image = p.url;
                    photo.src = p.src;
                    if (p.likes != null) {
                        photo.likesCount = p.likes.count;
                        photo.likes = SQLHelper.arrayToString(p.likes.users);
                    }
                    photo.user_id = dbUser.getID();
                    photo.insert();
                }
            }

            // Only the user-to-interest links are deleted. Interest rows are shared by value and
            // reused below.
            arb.deleteByColumn(UserInterestModel.class, CamelNotationHelper.toSQLName("user_id"), dbUser.getID() + "");
            if (user.profile != null && user.profile.interests != null) {
                for(String s: user.profile.interests) {
                    InterestModel interest;

                    // Looked up by text value. When several rows match, the first one is linked.
                    List<InterestModel> list = arb.findByColumn(InterestModel.class, CamelNotationHelper.toSQLName("value"), s);
                    if (list.isEmpty()) {
                        interest = arb.newEntity(InterestModel.class);
                        interest.value = s;
                        interest.insert();
                    } else {
                        interest = list.get(0);
                    }

                    UserInterestModel userInterest = arb.newEntity(UserInterestModel.class);
                    userInterest.user_id = dbUser.getID();
                    userInterest.interest_id = interest.getID();
                    userInterest.insert();
                }
            }
            // Only users saved with a full profile are collected for the broadcast. Distance-only
            // or dates-only updates are not.
            mUsers.add(dbUser);
            return dbUser;
        }

        /**
         * Message 1 carries this same list object, not a copy.
         */
        public void sendBroadcastUserChangedAndLoadProfilesFromServer() {
            if (!mIdsToLoadFromServer.isEmpty()) {
                // 1 - загрузка профилей пользователей с сервера
                sHandler.obtainMessage(1, mIdsToLoadFromServer).sendToTarget();
            }
            sendBroadcastUserChanged();
        }

        public void sendBroadcastUserChanged() {
            if (!mUsers.isEmpty()) {
                ApiImpl.this.sendBroadcastUsersChanged(mUsers);
            }
        }
    }

    private final MemCache mMemCache = new MemCache(500);
    @Inject
    private ServerApi serverApi;

    @Override
    public void unlikeFeed(final String userId, final String objectId, final ApiCallback<Boolean> apiCallback) {
        ApiAsyncTask<Void, Void, ApiResult<Boolean>> task = new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // Same key as the object column of MyLikeModel: md5 of userId + likeType +
                // objectId.
                String hash = getLikeHash(userId, objectId, "feed");
                // The unlike message, the like deletion and the feed update are committed
                // together. On ActiveRecordException none of them is kept.
                App.database.beginTransaction();
                try {
                    ProfileModel myProfile = ProfileModel.getProfile();

                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.type = "unlike";
                    message.object_id = objectId;
                    message.like_type = "feed";
                    message.uid = UUID.randomUUID().toString();
                    message.from_id = myProfile.id;
                    message.to_id = userId;
                    // Stored with delivery_status 0. sendMessages runs in onPostExecute, after the
                    // transaction has ended.
                    message.delivery_status = 0;
                    message.save();

                    App.activeRecordBase.deleteByColumn(MyLikeModel.class, CamelNotationHelper.toSQLName("object"), hash);

                    UserModel user = UserModel.findById(userId);
                    if (user != null) {
                        // Matches the feed item by owner and id. Only the first match is changed,
                        // because of the break below.
                        List<FeedModel> feeds = App.activeRecordBase.find(FeedModel.class, CamelNotationHelper.toSQLName("user_id") + " = ? AND " + CamelNotationHelper.toSQLName("id") + " = ?", new String[] {userId, objectId});
                        for (FeedModel feed: feeds) {
                            // The counter and the likes list are both updated, so they stay in
                            // step with the deleted like.
                            feed.likesCount--;
                            String[] likes = SQLHelper.stringToArray(feed.likes);

                            List<String> likes2 = AppUtils.arrayToList(likes);
                            // Only the first occurrence of my id is removed.
                            likes2.remove(myProfile.id);

                            feed.likes = SQLHelper.arrayToString(likes2.toArray(new String[likes2.size()]));
                            feed.save();

                            mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
                            sendBroadcastUsersChanged(user);

                            break;
                        }
                    }
                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                } finally {
                    App.database.endTransaction();
                }
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> apiResult) {
                sendMessages(null);

                if (apiCallback != null) {
                    apiCallback.callback(apiResult);
                }
            }
        };
        task.execute();
    }

    private String getLikeHash(String userId, String objectId, String likeType) {
        String hash = "";
        // On either exception the initial value is returned.
        try {
            hash = AppUtils.md5(userId + likeType + objectId, false);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hash;
    }

    @Override
    public void getNotBlockedUsers(final Collection<String> usersIds, final boolean sortByDistance, final ApiCallback<Collection<User>> apiCallback) {
        getUsersProfiles(usersIds, new ApiCallback<Collection<User>>() {
            @Override
            public void callback(ApiResult<Collection<User>> apiResult) {
                // Banned users are removed in place from the collection passed to this callback.
                if (apiResult.result != null) {
                    Iterator<User> it = apiResult.result.iterator();
                    while (it.hasNext()) {
                        User user = it.next();
                        if (user.ban) {
                            it.remove();
                        }
                    }
                    List<User> users = new ArrayList<>(apiResult.result);
                    if (sortByDistance) {
                        Collections.sort(users, new Comparator<User>() {
                            @Override
                            public int compare(User lhs, User rhs) {
                                // Users without a distance sort last. For example, distances 5,
                                // null, 2 give 2, 5, null.
                                if (lhs.distance == null && rhs.distance == null) {
                                    return 0;
                                }
                                else if (lhs.distance == null) {
                                    return 1;
                                }
                                else if (rhs.distance == null) {
                                    return -1;
                                }
                                return lhs.distance.compareTo(rhs.distance);
                            }
                        });
                        // The sorted list replaces the result, and the server code and message are
                        // kept.
                        apiResult = ApiResult.newInstance(users, apiResult.serverResponseCode, apiResult.serverResponseMessage);
                    }
                    else {
                        // Keeps the order of usersIds. Ids that are missing or banned are dropped,
                        // and an id repeated in usersIds adds that user twice.
                        List<User> res = new ArrayList<>(users.size());
                        for (String userId: usersIds) {
                            User user = UserHelper.findUserInList(users, userId);
                            if (user != null) {
                                res.add(user);
                            }
                        }
                        apiResult = ApiResult.newInstance(res, apiResult.serverResponseCode, apiResult.serverResponseMessage);
                    }
                }

                // Called even when the result is null, and with no null check, so apiCallback must
                // not be null here.
                apiCallback.callback(apiResult);
            }
        });
    }

    @Override
    public void pushSocialToken(final String socialNetwork, final String token, final ApiCallback<Profile> apiCallback) {
        ApiAsyncTask<Void, Void, ApiResult<Profile>> task = new ApiAsyncTask<Void, Void, ApiResult<Profile>>() {
            @Override
            protected ApiResult<Profile> doInBackground2(Void... params) {
                // A one-element array, so the callback can hand the profile back to this thread.
                final Profile[] prof = new Profile[1];

                final CountDownLatch latch = new CountDownLatch(1);
                // The profile is saved, cached and broadcast inside the server callback, before
                // the latch is released.
                serverApi.pushSocialAuthToken(socialNetwork, token, new ServerApiCallback<ProfileJson>() {
                    @Override
                    public void callback(ServerApiResult<ProfileJson> result) {
                        if (result.result != null) {
                            prof[0] = jsonProfileToProfile(result.result);
                            saveProfileToDbSameThread(prof[0]);
                            mMemCache.put(MemCacheKeys.getKey(Profile.class), prof[0]);

                            sendBroadcastMyProfileChanged();
                        }
                        // Counted down on every path, so the await below returns whether or not a
                        // profile arrived.
                        latch.countDown();

                    }
                });
                try {
                    // Blocks this background thread until the server callback has run. If it is
                    // interrupted, prof[0] may still be null.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Holds null when the server returned no profile.
                return ApiResult.newInstance(prof[0]);
            }

            @Override
            protected void onPostExecute(ApiResult<Profile> result) {
                sendMessages(null);
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        };
        task.execute();
    }
}

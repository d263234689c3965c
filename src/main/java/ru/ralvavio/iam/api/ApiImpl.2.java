package ru.ralvavio.iam.api;

import android.content.ContentValues;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;
import org.torvebex.activerecord.Database;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.InterestModel;
import ru.ralvavio.iam.dbmodels.PhotoModel;
import ru.ralvavio.iam.dbmodels.UserInterestModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.models.UserProfilePhoto;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

@Singleton
public class ApiImpl implements Api {

    /**
     * Maximum number of ids sent in one getUsersByIds request.
     */
    private static final int LOAD_USERS_COUNT = 50;
    private static final int MEM_CACHED_COUNT = 500;
    @Inject
    private ServerApi serverApi;
    private final MemCache mMemCache = new MemCache(MEM_CACHED_COUNT);
    /**
     * Maps a profile id to the runnables to run when its server load ends. It is guarded by
     * synchronizing on the map itself.
     */
    private Map<String, List<Runnable>> usersProfilesThatAreLoading = new HashMap<>();




    /**
     * Sorts in place and returns the same list. Users without a distance go last, and two of them
     * compare equal.
     */
    private List<UserModel> sortByDistance(List<UserModel> users) {
        Collections.sort(users, new Comparator<UserModel>() {
            @Override
            public int compare(UserModel lhs, UserModel rhs) {
                if (lhs.distance == null && rhs.distance == null)
                    return 0;
                if (lhs.distance == null)
                    return 1;
                if (rhs.distance == null)
                    return -1;
                return lhs.distance.compareTo(rhs.distance);
            }
        });
        return users;
    }

    @Override
    public void getFavoriteUsers(boolean loadFromServer, ApiCallback<List<User>> apiCallback) {
    }



    /**
     * Builds the GUI model from the database rows. On ActiveRecordException, photos and interests
     * that were not yet set fall back to empty arrays instead of null.
     */
    public static User staticUserDbToGuiModel(UserModel user) {
        ActiveRecordBase arb = App.activeRecordBase;
        User res = new User();
        JsonHelper.copyFields(user, res);

        res.notLoadedProfile = user.m_notLoadedProfile;

        try {
            List<PhotoModel> photos = arb.findByColumn(PhotoModel.class, CamelNotationHelper.toSQLName("user_id"), "" + user.getID());
            res.photos = new UserProfilePhoto[photos.size()];
            for (int i = 0, n = photos.size(); i < n; i++) {
                UserProfilePhoto p = new UserProfilePhoto();
                PhotoModel dbPhoto = photos.get(i);
                p.url = dbPhoto.image;
                p.src = dbPhoto.src;
                p.likes = new UserProfilePhoto.Likes();
                p.likes.count = dbPhoto.likesCount;
                p.likes.users = SQLHelper.stringToArray(dbPhoto.likes);
                res.photos[i] = p;
            }

            List<UserInterestModel> interests = arb.findByColumn(UserInterestModel.class, CamelNotationHelper.toSQLName("user_id"), "" + user.getID());
            List<String> interestsList = new ArrayList<>();
            for (int i = 0, n = interests.size(); i < n; i++) {
                InterestModel interest = arb.findByID(InterestModel.class, interests.get(i).interest_id);
                // Interest links whose interest row is missing are skipped.
                if (interest != null) {
                    interestsList.add(interest.value);
                }
            }
            // interests is assigned only after every lookup succeeds, so a failure part way leaves
            // it to the empty fallback.
            res.interests = interestsList.toArray(new String[0]);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
            if (res.photos == null) {
                res.photos = new UserProfilePhoto[0];
            }
            if (res.interests == null) {
                res.interests = new String[0];
            }
        }
        return res;
    }


    /**
     * Results are cached by user id. newMessagesCount is computed only on a cache miss, so a
     * cached User keeps the count from when it was built.
     */
    public User userDbToGuiModel(UserModel user) {
        User user1 = null;
        if (user != null) {
            user1 = (User) mMemCache.get(MemCacheKeys.getKey(User.class, user.id));
            if (user1 == null) {
                user1 = staticUserDbToGuiModel(user);
                user1.newMessagesCount = getNewMessagesCount(user.id);
                mMemCache.put(MemCacheKeys.getKey(User.class, user.id), user1);
            }
        }
        return user1;
    }


    /**
     * Blocks the calling thread. The callback runs on this same thread before the method returns.
     */
    private void getUserProfileSameThread(final String id, final ApiCallback<User> apiCallback) {
        User res = (User) mMemCache.get(MemCacheKeys.getKey(User.class, id));
        if (res != null) {
            apiCallback.callback(ApiResult.newInstance(res));
        } else {
            // wait until a load of the same profile that is already running has finished
            final CountDownLatch latch = new CountDownLatch(1);
            // If another thread is already loading this id, the latch is released only when that
            // load finishes. Otherwise it is released at once.
            synchronized (usersProfilesThatAreLoading) {
                List<Runnable> r = usersProfilesThatAreLoading.get(id);
                if (r != null) {
                    r.add(new Runnable() {
                        @Override
                        public void run() {
                            latch.countDown();
                        }
                    });
                } else {
                    latch.countDown();
                }
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Passing false lets a profile just saved by the other load be read from the database
            // without a second request.
            ApiResult<List<UserModel>> result = getUsersByIdsSameThread(Arrays.asList(id), false);
            if (result.result != null && !result.result.isEmpty()) {
                UserModel user = result.result.get(0);
                res = userDbToGuiModel(user);
            }

            apiCallback.callback(ApiResult.newInstance(res, result.serverResponseCode, result.serverResponseMessage));
        }
    }

    /**
     * The anonymous object holds the result in a field because a callback can only capture final
     * locals.
     */
    private ApiResult<User> getUserProfileSameThread(final String id) {
        return new Object() {
            ApiResult<User> res;

            ApiResult<User> get() {
                final CountDownLatch latch = new CountDownLatch(1);
                getUserProfileSameThread(id, new ApiCallback<User>() {
                    @Override
                    public void callback(ApiResult<User> result) {
                        res = result;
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
        }.get();
    }


    /**
     * Blocks the calling thread until every batch has answered. Ids missing locally or stale go to
     * the server in batches of LOAD_USERS_COUNT.
     */
    private ApiResult<List<UserModel>> getUsersByIdsSameThread(final Collection<String> ids, final boolean loadAllFromServer) {
        return new Object() {

            private void onResult(Collection<String> ids, ServerApiResult<Collection<UserProfile>> result) {
                // Every batch overwrites code and msg, so the caller sees the code and message of
                // whichever batch answered last.
                code = result.jsonCode;
                msg = result.message;

                // A single batch with no result sets res to null, so later batches skip saving and
                // the whole call reports a null list even if other batches succeeded.
                if (result.result != null && res != null) {
                    UserProfileSaver userProfileSaver = new UserProfileSaver();
                    App.database.beginTransaction();
                    try {
                        for (UserProfile up : result.result) {
                            UserModel user = userProfileSaver.saveUserProfileToDB(up, null, false);
                            if (user != null) {
                                res.add(user);
                            }
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    } finally {
                        // This runs in finally, so profiles saved before an ActiveRecordException
                        // are still committed.
                        App.database.setTransactionSuccessful();
                        App.database.endTransaction();
                    }
                    userProfileSaver.sendBroadcastUserChanged();
                } else {
                    res = null;
                }
                // release everyone waiting for these profiles
                synchronized (usersProfilesThatAreLoading) {
                    // This is the batch's own id list, not the outer argument, so only the waiters
                    // for this batch are released here.
                    for (String id : ids) {
                        List<Runnable> r = usersProfilesThatAreLoading.get(id);
                        if (r != null) {
                            for (Runnable r2 : r) {
                                r2.run();
                            }
                            usersProfilesThatAreLoading.remove(id);
                        }
                    }
                }
                latch.countDown();
            }

            private int code;
            private String msg;

            CountDownLatch latch;
            List<UserModel> res = new ArrayList<>();
            final List<UserModel> localProfiles = new ArrayList<>();
            final List<String> idsToLoadFromServer = new ArrayList<>();

            public ApiResult<List<UserModel>> doIt() {
                for (String id : ids) {
                    UserModel user = UserModel.findById(id);
                    if (user == null) {
                        idsToLoadFromServer.add(id);
                    } else {
                        if (user.ban) {
                            localProfiles.add(user);
                        } else {
                            // A profile is refetched when forced, when either date is missing, or
                            // when the local update date is older than date_mod. Banned users
                            // always stay local.
                            if (loadAllFromServer || user.last_update_date == null || user.date_mod == null || user.last_update_date.compareTo(user.date_mod) < 0) {
                                idsToLoadFromServer.add(id);
                            } else {
                                localProfiles.add(user);
                            }
                        }
                    }
                }

                synchronized (usersProfilesThatAreLoading) {
                    // An entry here marks an id as in flight. An existing entry keeps its waiter
                    // list, and a new one starts empty.
                    for (String id : idsToLoadFromServer) {
                        if (!usersProfilesThatAreLoading.containsKey(id)) {
                            usersProfilesThatAreLoading.put(id, new ArrayList<Runnable>());
                        }
                    }
                }

                // Local profiles come first in the result, then server profiles in the order they
                // were saved.
                res.addAll(localProfiles);

                if (!idsToLoadFromServer.isEmpty()) {
                    // profiles are requested in batches of LOAD_USERS_COUNT
                    int n = idsToLoadFromServer.size() / LOAD_USERS_COUNT + (idsToLoadFromServer.size() % LOAD_USERS_COUNT > 0 ? 1 : 0);
                    latch = new CountDownLatch(n);
                    do {
                        // A fresh final list per batch is required because the callback captures
                        // it and hands it to onResult.
                        final List<String> ids = new ArrayList<>();
                        while (ids.size() < LOAD_USERS_COUNT && !idsToLoadFromServer.isEmpty()) {
                            ids.add(idsToLoadFromServer.get(0));
                            idsToLoadFromServer.remove(0);
                        }
                        serverApi.getUsersByIds(ids, new ServerApiCallback<Collection<UserProfile>>() {
                            @Override
                            public void callback(ServerApiResult<Collection<UserProfile>> result) {
                                onResult(ids, result);
                            }
                        });
                    } while (!idsToLoadFromServer.isEmpty());
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The list is copied so the caller does not share it with late callbacks.
                return ApiResult.newInstance(res == null ? null : new ArrayList<>(res), code, msg);
            }
        }.doIt();
    }

    /**
     * The argument is sent to getUsersByIds as a single id. Every returned profile is saved, then
     * one broadcast is sent for the whole set.
     */
    private void getUserByIdAndVersion(final String idVersion) {
        new ApiAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.getUsersByIds(Arrays.asList(idVersion), new ServerApiCallback<Collection<UserProfile>>() {
                    @Override
                    public void callback(ServerApiResult<Collection<UserProfile>> result) {
                        if (result.result != null) {
                            UserProfileSaver saver = new UserProfileSaver();
                            for (UserProfile user : result.result) {
                                try {
                                    saver.saveUserProfileToDB(user, null, false);
                                } catch (ActiveRecordException e) {
                                    e.printStackTrace();
                                }
                            }
                            saver.sendBroadcastUserChanged();
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }




    @Override
    public void getUserProfileWithMyProfile(final String id, final boolean makeBackgroundUpdate, final ApiCallback<UserMyProfileResult> apiCallback) {
        User user = (User) mMemCache.get(MemCacheKeys.getKey(User.class, id));
        Profile profile = (Profile) mMemCache.get(MemCacheKeys.getKey(Profile.class));
        // When both values are cached, the callback fires at once on the calling thread and
        // onPostExecute does not call it again, so it fires only once.
        final boolean returned = user != null && profile != null;
        if (user != null && profile != null) {
            UserMyProfileResult r = new UserMyProfileResult();
            r.user = user;
            r.profile = profile;
            apiCallback.callback(ApiResult.newInstance(r));
        }

        if (!returned || makeBackgroundUpdate) {
            new ApiAsyncTask<Void, Void, ApiResult<UserMyProfileResult>>() {
                // 10 * 60 * 1000 ms, i.e. ten minutes.
                static final int USER_UPDATE_INTERVAL = 10 * 60 * 1000;
                ApiResult<UserMyProfileResult> res;

                void update() {
                    UserModel user = UserModel.findById(id);
                    // A refresh is posted only when the last server response is older than
                    // USER_UPDATE_INTERVAL. The message carries "id.version".
                    if (user != null && System.currentTimeMillis() - user.lastServerResponseDate > USER_UPDATE_INTERVAL) {
                        sHandler.obtainMessage(4, user.id + "." + user.version).sendToTarget();
                    }
                }

                @Override
                protected ApiResult<UserMyProfileResult> doInBackground2(Void... params) {
                    // When the result was already delivered, this task only schedules a refresh
                    // and returns null, which onPostExecute ignores.
                    if (returned) {
                        update();
                    } else {
                        final CountDownLatch latch = new CountDownLatch(1);
                        getUserProfileSameThread(id, new ApiCallback<User>() {
                            @Override
                            public void callback(ApiResult<User> result) {
                                final UserMyProfileResult r = new UserMyProfileResult();
                                r.user = result.result;
                                if (makeBackgroundUpdate) {
                                    update();
                                }

                                // Waits for the own profile as well, so both fields are filled
                                // before the outer latch is released.
                                final CountDownLatch latch2 = new CountDownLatch(1);
                                getMyProfileSameThread(false, new ApiCallback<Profile>() {
                                    @Override
                                    public void callback(ApiResult<Profile> result) {
                                        r.profile = result.result;
                                        latch2.countDown();
                                    }
                                });
                                try {
                                    latch2.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                ApiResult result1 = ApiResult.newInstance(r, result.serverResponseCode, result.serverResponseMessage);
                                res = result1;
                                latch.countDown();
                            }
                        });
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(ApiResult<UserMyProfileResult> result) {
                    if (!returned) {
                        apiCallback.callback(result);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void getUserProfile(final String id, final ApiCallback<User> apiCallback) {
        User user = (User) mMemCache.get(MemCacheKeys.getKey(User.class, id));
        if (user != null) {
            apiCallback.callback(ApiResult.newInstance(user));
        } else {
            new ApiAsyncTask<Void, Void, ApiResult<User>>() {
                ApiResult<User> res;

                @Override
                protected ApiResult<User> doInBackground2(Void... params) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    getUserProfileSameThread(id, new ApiCallback<User>() {
                        @Override
                        public void callback(ApiResult<User> result) {
                            res = result;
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
                protected void onPostExecute(ApiResult<User> result) {
                    apiCallback.callback(result);
                }
            }.execute();
        }
    }

    @Override
    public void getUsersProfiles(Collection<String> ids, ApiCallback<Collection<User>> apiCallback) {
        getUsersProfiles(ids, false, apiCallback);
    }

    @Override
    public void getUsersProfiles(final Collection<String> ids, final boolean loadFromServer, final ApiCallback<Collection<User>> apiCallback) {
        // A null id is rejected on the caller thread, before any background work starts.
        if (ids.contains(null)) {
            throw new IllegalArgumentException("list of IDs contains null value");
        }

        new ApiAsyncTask<Void, Void, ApiResult<Collection<User>>>() {
            ApiResult<Collection<User>> res;

            @Override
            protected ApiResult<Collection<User>> doInBackground2(Void... params) {
                ApiResult<List<UserModel>> result = getUsersByIdsSameThread(ids, loadFromServer);
                List<UserModel> users = result.result;
                if (users != null) {
                    Collection<User> resUsers = new ArrayList<User>(users.size());
                    for (UserModel user : users) {
                        resUsers.add(userDbToGuiModel(user));
                    }
                    res = ApiResult.newInstance(resUsers, result.serverResponseCode, result.serverResponseMessage);
                } else {
                    res = ApiResult.newInstance(null, result.serverResponseCode, result.serverResponseMessage);
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Collection<User>> result) {
                // The callback is optional here.
                if (apiCallback != null) apiCallback.callback(result);
            }
        }.execute();
    }


    @Override
    public void deleteUser(final ApiCallback<Boolean> apiCallback) {
        FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Block users", "Delete profile"));
        new ApiAsyncTask<Void, Void, Boolean>() {
            boolean res = false;

            private boolean delete() {
                return new Object() {
                    boolean res = false;

                    boolean delete() {

                        final CountDownLatch latch = new CountDownLatch(1);
                        serverApi.deleteUser(new ServerApiCallback<Boolean>() {
                            @Override
                            public void callback(ServerApiResult<Boolean> result) {
                                // A null server result leaves res false, so the deletion counts as
                                // failed.
                                if (result.result != null) {
                                    res = result.result;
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
                }.delete();
            }

            @Override
            protected Boolean doInBackground2(Void... params) {
                res = delete();
                // Preferences and the database are wiped only when the server confirmed the
                // deletion.
                if (res) {
                    Prefs.deleteKey("PREFS_CIRCLES_LOADED");
                    Prefs.setProfileActivated(false);
                    Prefs.deleteKey("LAST_RECEIVED_MESSAGE_ID");
                    Prefs.deleteKey("LAST_SEARCH_SEX");
                    Prefs.deleteKey("LAST_SEARCH_AGE_F");
                    Prefs.deleteKey("LAST_SEARCH_AGE_L");
                    Prefs.deleteKey("LAST_SEARCH_ONLINE");
                    Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_LATITUDE");
                    Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_LONGTITUDE");
                    Prefs.deleteKey("LAST_SEARCH_LATITUDE");
                    Prefs.deleteKey("LAST_SEARCH_LONGTITUDE");
                    Prefs.deleteKey("LAST_SEARCH_TIME_FROM_SERVER");
                    Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_TIME_FROM_SERVER");
                    Prefs.clearArray("interests_filter_array");

                    clearDb(true);
                }
                return res;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    /**
     * Pass false when the caller already holds a transaction.
     */
    private void clearDb(boolean inTransaction) {
        LogHelper.i("api", "clear DB");
        if (inTransaction) {
            App.database.beginTransaction();
        }
        String[] tables = Database.getBuilder("ralvavio.db").getTables();
        // user data tables are kept, their relation flags are reset below
        Set<String> dontDelete = new HashSet<>();
        // Table names are compared in the SQL naming form produced by CamelNotationHelper.
        dontDelete.add(CamelNotationHelper.toSQLName(UserModel.class.getSimpleName()));
        dontDelete.add(CamelNotationHelper.toSQLName(PhotoModel.class.getSimpleName()));
        dontDelete.add(CamelNotationHelper.toSQLName(InterestModel.class.getSimpleName()));
        dontDelete.add(CamelNotationHelper.toSQLName(UserInterestModel.class.getSimpleName()));

        for (String t : tables) {
            if (!dontDelete.contains(t)) {
                App.database.execute("DELETE FROM " + t);
            }
        }
        // Every kept user loses its favorite and ban flags, and mutual is reset to -1.
        ContentValues values = new ContentValues();
        values.put("favorite", false);
        values.put("ban", false);
        values.put("mutual", -1);
        App.database.update(CamelNotationHelper.toSQLName(UserModel.class.getSimpleName()), values, null, null);
        if (inTransaction) {
            App.database.setTransactionSuccessful();
            App.database.endTransaction();
        }
        // Cleared last so no cached User with the old flags is served afterwards.
        mMemCache.clear();
    }

    @Override
    public void removeMutual(final String userId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.removeMutual(userId, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

                        if (result.result != null && result.result) {
                            UserModel user = UserModel.findById(userId);
                            try {
                                // A missing local user is created so the reset mutual value is
                                // still stored.
                                if (user == null) {
                                    user = App.activeRecordBase.newEntity(UserModel.class);
                                    user.id = userId;
                                }
                                user.mutual = -1;
                                user.save();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                            latch.countDown();
                            // The cached User is dropped so the next read rebuilds it with the new
                            // mutual value.
                            mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
                            sendBroadcastUsersChanged(user);
                        } else {
                            latch.countDown();
                        }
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
}

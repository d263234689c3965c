package ru.ralvavio.iam.api;
import android.database.Cursor;
import android.text.TextUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.CircleModel;
import ru.ralvavio.iam.dbmodels.CircleUserModel;
import ru.ralvavio.iam.dbmodels.GiftCatalogModel;
import ru.ralvavio.iam.dbmodels.GiftModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.GiftsChangedEvent;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Gift;
import ru.ralvavio.iam.models.GiftCatalog;
import ru.ralvavio.iam.models.GiftUser;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;
import ru.ralvavio.iam.serverapi.ServerHelper;

/**
 * One shared instance, so mMemCache and mDbLock are shared by every caller of this API.
 */
@Singleton
public class ApiImpl implements Api {
    @Inject
    private ServerApi serverApi;

    private final MemCache mMemCache = new MemCache(500);

    private Object mDbLock = new Object();

    @Override
    public void updateUserCircles(final String userId, final Collection<String> circlesNames, final ApiCallback<Boolean> apiCallback) {
        // The local update and the server update run as two separate tasks. The callback gets this
        // task's result, which is true on every path, without waiting for the server.
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // Without a network connection, the local circle tables are left unchanged.
                if (ServerHelper.hasNetworkConnection()) {
                    // This lock keeps two circle updates made through this instance from
                    // interleaving their delete and insert steps.
                    synchronized (mDbLock) {
                        App.database.beginTransaction();
                        try {
                            UserModel user = UserModel.findById(userId);
                            if (user == null) {
                                user = App.activeRecordBase.newEntity(UserModel.class);
                                user.id = userId;
                                user.save();
                            }

                            String where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("user_id"));
                            List<CircleUserModel> list = App.activeRecordBase.find(CircleUserModel.class, where, new String[]{user.getID() + ""});

                            // This map starts with every circle the user belongs to now, keyed by
                            // circle id. Circles the user keeps are removed from it below. What is
                            // left is the set of circles the user is leaving. For example, old
                            // links {1:A, 2:B} and new names [B, C] leave {1:A}. The TreeMap keeps
                            // the broadcast in ascending id order.
                            Map<Long, String> changedCircles = new TreeMap<Long, String>();
                            for (CircleUserModel item : list) {
                                CircleModel circle = App.activeRecordBase.findByID(CircleModel.class, item.circle_id);
                                // Links that point to a circle row that no longer exists are not
                                // reported.
                                if (circle != null) {
                                    changedCircles.put(item.circle_id, circle.name);
                                }
                            }

                            // All of the user's links are dropped and rebuilt from circlesNames.
                            // The new list replaces the old one rather than being merged into it.
                            App.activeRecordBase.delete(CircleUserModel.class, where, new String[]{user.getID() + ""});
                            for (String circleName : circlesNames) {
                                CircleModel circle = CircleModel.findByName(circleName);
                                if (circle == null) {
                                    circle = App.activeRecordBase.newEntity(CircleModel.class);
                                    circle.name = circleName;
                                    circle.save();

                                    // A new circle row makes the cached circle list stale.
                                    mMemCache.remove("KEY_CIRCLES_LIST");
                                }
                                changedCircles.remove(circle.getID());

                                CircleUserModel circleUser = App.activeRecordBase.newEntity(CircleUserModel.class);
                                circleUser.circle_id = circle.getID();
                                circleUser.user_id = user.getID();
                                circleUser.save();
                            }

                            List<String> changedCirclesNames = new ArrayList<String>();
                            for (Map.Entry<Long, String> entry : changedCircles.entrySet()) {
                                changedCirclesNames.add(entry.getValue());
                            }
                            // Only circles the user left are broadcast. Circles the user newly
                            // joined are not included.
                            sendBroadcastCirclesUpdated(changedCirclesNames);

                            App.database.setTransactionSuccessful();
                        } catch (ActiveRecordException e) {
                            e.printStackTrace();
                        } finally {
                            App.database.endTransaction();
                        }
                    }
                }
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();

        // This task blocks its worker thread until the server callback fires. The task has no
        // onPostExecute, so its result is not delivered anywhere. If the wait is interrupted, res
        // may still be null.
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.updateUserCircles(userId, circlesNames, new ServerApiCallback<Boolean>() {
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
        }.execute();
    }

    /******* Gifts *******/

    private List<String> getGiftsGroups() {
        // Returns one row per distinct group name, read from the first column.
        String sql = String.format(Locale.US, "SELECT DISTINCT %s FROM %s ORDER BY _id;",
                CamelNotationHelper.toSQLName("giftGroup"),
                CamelNotationHelper.toSQLName(GiftCatalogModel.class.getSimpleName()));

        Cursor cursor = App.database.rawQuery(sql);

        List<String> res = new ArrayList<String>();
        while (cursor.moveToNext()) {
            res.add(cursor.getString(0));
        }
        cursor.close();

        return res;
    }

    /**
     * Blocks the calling thread until the server answers, so it must not run on the main thread. A
     * null result leaves the stored catalog and the timestamp untouched.
     */
    private void loadGiftsCatalogFromServer() {
        final CountDownLatch latch = new CountDownLatch(1);
        serverApi.loadGiftsCatalog(new ServerApiCallback<List<GiftCatalog>>() {
            @Override
            public void callback(ServerApiResult<List<GiftCatalog>> result) {
                if (result.result != null) {
                    App.database.beginTransaction();
                    try {
                        // Deleting and reinserting inside one transaction means a failed load
                        // rolls back to the previous catalog rather than leaving it partly filled.
                        App.activeRecordBase.delete(GiftCatalogModel.class, null, null);
                        for (GiftCatalog g : result.result) {
                            GiftCatalogModel gift = App.activeRecordBase.newEntity(GiftCatalogModel.class);
                            JsonHelper.copyFields(g, gift);
                            gift.save();
                        }
                        App.database.setTransactionSuccessful();

                        // This is written only after every row saved without an exception, so the
                        // timestamp reflects a complete replacement.
                        Prefs.addLongProperty("PREFS_LAST_TIME_GIFTS_CATALOG_LOADED_FROM_SERVER", System.currentTimeMillis());
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    } finally {
                        App.database.endTransaction();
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
    }

    @Override
    public void getGiftsGroups(final ApiCallback<List<String>> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<List<String>>>() {
            @Override
            protected ApiResult<List<String>> doInBackground2(Void... params) {
                long lastUpdateTime = Prefs.getLongProperty("PREFS_LAST_TIME_GIFTS_CATALOG_LOADED_FROM_SERVER");
                if (System.currentTimeMillis() - lastUpdateTime  > -600000L) {
                    loadGiftsCatalogFromServer();
                }
                return ApiResult.newInstance(getGiftsGroups());
            }

            @Override
            protected void onPostExecute(ApiResult<List<String>> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    /**
     * Returns null if the query throws. Rows are ordered by _id.
     */
    private List<GiftCatalogModel> getGiftsInGroup(String groupName) {
        List<GiftCatalogModel> list = null;
        try {
            list = App.activeRecordBase.find(GiftCatalogModel.class, false, CamelNotationHelper.toSQLName("giftGroup") + "=?", new String[]{groupName}, null, null, "_id", null);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void getGiftsInGroup(final String groupName, final ApiCallback<List<GiftCatalogModel>> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<List<GiftCatalogModel>>>() {
            @Override
            protected ApiResult<List<GiftCatalogModel>> doInBackground2(Void... params) {
                long lastUpdateTime = Prefs.getLongProperty("PREFS_LAST_TIME_GIFTS_CATALOG_LOADED_FROM_SERVER");
                if (System.currentTimeMillis() - lastUpdateTime  > -600000L) {
                    loadGiftsCatalogFromServer();
                }
                return ApiResult.newInstance(getGiftsInGroup(groupName));
            }

            @Override
            protected void onPostExecute(ApiResult<List<GiftCatalogModel>> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void getGift(final String giftId, final ApiCallback<GiftCatalogModel> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<GiftCatalogModel>>() {
            @Override
            protected ApiResult<GiftCatalogModel> doInBackground2(Void... params) {
                ApiResult result;
                try {
                    // Only the first row with a matching id is used. Both no match and a query
                    // error give a null result.
                    List<GiftCatalogModel> list = App.activeRecordBase.findByColumn(GiftCatalogModel.class, CamelNotationHelper.toSQLName("id"), giftId);
                    if (!list.isEmpty()) {
                        result = ApiResult.newInstance(list.get(0));
                    } else {
                        result = ApiResult.newInstance(null);
                    }
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                    result = ApiResult.newInstance(null);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResult<GiftCatalogModel> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    private void sendBroadcastGiftsChaged(Collection<String> usersIds) {
        for (String userId : usersIds) {
            EventBus.getDefault().post(new GiftsChangedEvent(userId));
        }
    }

    /**
     * Blocks until the server answers. Stored gifts for these recipients are replaced only when
     * the server returns a non-null list.
     */
    private void loadGifts(final Collection<String> usersIds) {
        final CountDownLatch latch = new CountDownLatch(1);
        serverApi.getGifts(usersIds, new ServerApiCallback<List<Gift>>() {
            @Override
            public void callback(ServerApiResult<List<Gift>> result) {
                if (result.result != null) {
                    List<Gift> list = result.result;

                    UserProfileSaver userProfileSaver = new UserProfileSaver();

                    App.database.beginTransaction();
                    try {
                        List<String> ids = new ArrayList<String>();
                        // One "?" per user id, so the placeholders match usersIds.toArray. For
                        // example, three ids give "toUser IN (?,?,?)" with three arguments.
                        for (int i = usersIds.size(); i > 0; i--) {
                            ids.add("?");
                        }
                        String where = CamelNotationHelper.toSQLName("toUser") + " IN (" + TextUtils.join(",", ids) + ")";
                        App.activeRecordBase.delete(GiftModel.class, where, usersIds.toArray(new String[0]));

                        for (Gift g : list) {
                            GiftModel gift = App.activeRecordBase.newEntity(GiftModel.class);
                            JsonHelper.copyFields(g, gift);

                            // Uses insert, since rows for these recipients were just deleted.
                            gift.insert();

                            if (g.user != null) {
                                // Sender profiles are saved in the same transaction. Their change
                                // broadcast and server refresh wait until after it ends.
                                userProfileSaver.saveUserProfileToDB(g.user, null, false);
                            }
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    } finally {
                        App.database.setTransactionSuccessful();
                        App.database.endTransaction();
                    }

                    // Runs after endTransaction, so listeners notified here see the committed gift
                    // rows.
                    userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();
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

    @Override
    public void getUserGifts(final String userId, final boolean loadFromServerIfFirstPage, final int offset, final int limit, final ApiCallback<UserGiftsResult> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<UserGiftsResult>>() {
            @Override
            protected ApiResult<UserGiftsResult> doInBackground2(Void... params) {
                // Only the first page refreshes from the server. Later pages read whatever the
                // first page stored, so paging stays consistent.
                if (offset == 0 && loadFromServerIfFirstPage) {
                    loadGifts(Arrays.asList(userId));
                }

                ApiResult result;
                try {
                    // Newest first. The SQLite limit "offset, count" skips offset rows, so offset
                    // 20 and limit 10 give "20, 10", which returns rows 21 to 30.
                    List<GiftModel> gifts = App.activeRecordBase.find(GiftModel.class, false, CamelNotationHelper.toSQLName("toUser") + "=?", new String[]{userId}, null, null, CamelNotationHelper.toSQLName("creation_date") + " DESC", String.format(Locale.US, "%d, %d", offset, limit));
                    List<String> ids = new ArrayList<String>();
                    for (GiftModel g : gifts) {
                        ids.add(g.fromUser);
                    }
                    // Senders are fetched in one batch. The list can be null, in which case every
                    // lg.user stays unset.
                    List<UserModel> users = getUsersByIdsSameThread(ids, false).result;

                    ProfileModel profile = ProfileModel.getProfile();

                    List<GiftUser> res = new ArrayList<GiftUser>();
                    for (GiftModel g : gifts) {
                        GiftUser lg = new GiftUser();
                        lg.gift = g;
                        // True when the current profile is either the sender or the recipient.
                        lg.myGift = profile.id.equals(g.fromUser) || profile.id.equals(g.toUser);
                        if (users != null) {
                            for (UserModel user : users) {
                                if (g.fromUser.equals(user.id)) {
                                    lg.user = userDbToGuiModel(user);
                                    break;
                                }
                            }
                        }
                        res.add(lg);
                    }

                    UserGiftsResult r = new UserGiftsResult();
                    r.gifts = res;
                    // Counts all stored gifts for the user, not just this page, so paging can tell
                    // when it has reached the end.
                    r.totalGiftsCount = getGiftsCount(userId);

                    result = ApiResult.newInstance(r);
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                    result = ApiResult.newInstance(null);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResult<UserGiftsResult> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void getLatestGifts(final String userId, final int count, final ApiCallback<UserGiftsResult> apiCallback) {
        // The latest gifts are the first page, so this also triggers a server refresh.
        getUserGifts(userId, true, 0, count, apiCallback);
    }

    private int getGiftsCount(String userId) {
        String where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("toUser"));
        int i = 0;
        try {
            // COUNT returns a single row. A null cursor or a query exception both give 0.
            Cursor cursor = App.database.query(CamelNotationHelper.toSQLName(GiftModel.class.getSimpleName()), new String[] {"COUNT(_id)"}, where, new String[]{userId});
            if (cursor == null) {
                i = 0;
            } else {
                cursor.moveToFirst();
                i = cursor.getInt(0);
                cursor.close();
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return i;
    }

    @Override
    public void getGiftsCount(final String userId, final ApiCallback<Integer> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Integer>>() {
            @Override
            protected ApiResult<Integer> doInBackground2(Void... params) {
                return ApiResult.newInstance(getGiftsCount(userId));
            }

            @Override
            protected void onPostExecute(ApiResult<Integer> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void getUserGift(final String toId, final String fromId, final ApiCallback<GiftViewResult> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<GiftViewResult>>() {
            Profile profile;

            @Override
            protected ApiResult<GiftViewResult> doInBackground2(Void... params) {
                GiftViewResult res = new GiftViewResult();

                final CountDownLatch latch = new CountDownLatch(1);
                // The latch lets this work whether the callback runs inline or later on another
                // thread.
                getMyProfileSameThread(false, new ApiCallback<Profile>() {
                    @Override
                    public void callback(ApiResult<Profile> result) {
                        profile = result.result;
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The own profile's avatar and sex are used only when it has an avatar URL.
                String profileAvatar = UserHelper.getAvatarUrl(profile);
                if (profileAvatar != null) {
                    if (profile.id.equals(toId)) {
                        res.toAvatar = profileAvatar;
                        res.toSex = profile.sex;
                    }
                    if (profile.id.equals(fromId)) {
                        res.fromAvatar = profileAvatar;
                        res.fromSex = profile.sex;
                    }
                }

                // The own profile was handled above, so only the other party's ids are looked up.
                List<String> ids = new ArrayList<String>();
                if (!profile.id.equals(toId)) {
                    ids.add(toId);
                }
                if (!profile.id.equals(fromId)) {
                    ids.add(fromId);
                }

                List<UserModel> users = getUsersByIdsSameThread(ids, false).result;
                if (users != null) {
                    // Values from the user table overwrite any set from the own profile for the
                    // same id.
                    for (UserModel user : users) {
                        if (user.id.equals(toId)) {
                            res.toAvatar = UserHelper.getAvatarUrl(userDbToGuiModel(user));
                            res.toSex = user.sex;
                        }
                        if (user.id.equals(fromId)) {
                            res.fromAvatar = UserHelper.getAvatarUrl(userDbToGuiModel(user));
                            res.fromSex = user.sex;
                        }
                    }
                }

                return ApiResult.newInstance(res);
            }

            @Override
            protected void onPostExecute(ApiResult<GiftViewResult> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void makeGiftsPrivate(final List<String> giftsIds, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.makeGiftsPrivate(giftsIds, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        // On a null server result, local rows are left unchanged and the server's
                        // code and message are passed on.
                        if (result.result == null) {
                            res = ApiResult.newInstance(null, result.jsonCode, result.message);
                        } else {
                            // A set, so each recipient gets one GiftsChangedEvent however many of
                            // their gifts changed.
                            Set<String> users = new HashSet<String>();
                            App.database.beginTransaction();
                            try {
                                // Each id marks both the gift row and the message row whose uid
                                // equals that id as private. Ids that match nothing are skipped.
                                for (String id : giftsIds) {
                                    List<GiftModel> list = App.activeRecordBase.findByColumn(GiftModel.class, CamelNotationHelper.toSQLName("id"), id);
                                    if (!list.isEmpty()) {
                                        GiftModel g = list.get(0);
                                        g.privateGift = 1;
                                        g.save();

                                        users.add(g.toUser);
                                    }

                                    List<MessageModel> messages = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), id);
                                    if (!messages.isEmpty()) {
                                        MessageModel m = messages.get(0);
                                        m.privateGift = 1;
                                        m.save();
                                    }
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.setTransactionSuccessful();
                                App.database.endTransaction();
                            }
                            // Sent after endTransaction so listeners reload rows that are already
                            // stored.
                            sendBroadcastGiftsChaged(users);

                            res = ApiResult.newInstance(true, result.jsonCode, result.message);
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

}

package ru.ralvavio.iam.api;
import android.database.Cursor;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.InterestModel;
import ru.ralvavio.iam.dbmodels.InterestsUserModel;
import ru.ralvavio.iam.dbmodels.MediaFile;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MyInterestModel;
import ru.ralvavio.iam.dbmodels.MyPhotoModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.TopInterestModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.MediaStorage;
import ru.ralvavio.iam.models.Interest;
import ru.ralvavio.iam.models.LastChatMessage;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

/**
 * Api backed by the local ActiveRecord database and ServerApi. Public methods do their work in an
 * ApiAsyncTask and hand the result to the callback from onPostExecute.
 */
@Singleton
public class ApiImpl implements Api {

    @Inject
    private ServerApi serverApi;

    private final MemCache mMemCache = new MemCache(500);

    @Override
    public int getNewMessagesCount() {
        // A cached value is returned without touching the database. Being a singleton, this cache
        // is shared by every caller.
        Integer newMessagesCount = (Integer) mMemCache.get(MemCacheKeys.getNewMessagesCountKey());
        if (newMessagesCount == null) {
            newMessagesCount = getNewMessagesCountInternal();
            mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), newMessagesCount);
        }
        return newMessagesCount;
    }

    private int getNewMessagesCountInternal() {
        // is_new is stored as text and matched against the string "true".
        String where = String.format(Locale.US,
                "%s = ?", CamelNotationHelper.toSQLName("is_new"));
        int count = 0;
        try {
            final Cursor cursor = App.database.query(
                    CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()),
                    new String[] {"COUNT(_id) AS messages_count"},
                    where, new String[]{"true"});
            if (cursor != null) {
                // A COUNT query returns exactly one row, so the first row holds the count. On an
                // exception or a null cursor the result is 0.
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return count;
    }

    private List<LastChatMessage> getLastMessages() {
        List<LastChatMessage> res = null;
        try {
            ProfileModel profile = ProfileModel.getProfile();
            String table = CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName());
            String from_id = CamelNotationHelper.toSQLName("from_id");
            String to_id = CamelNotationHelper.toSQLName("to_id");
            String date_create = CamelNotationHelper.toSQLName("date_create");
            String chatMessage = CamelNotationHelper.toSQLName("chatMessage");
            // Self-join keeps a message only when no other message with the same from_id and to_id
            // has a later date_create. Each sending direction of a conversation therefore yields
            // its newest chat message, so one conversation can give two rows. Newest _id comes
            // first.
            String query =
                "SELECT t1.* FROM " + table + " AS t1 " +
                "LEFT OUTER JOIN " + table + " AS t2 " +
                String.format(Locale.US,"ON (t1.%s = t2.%s AND t1.%s = t2.%s AND t1.%s < t2.%s) ", from_id, from_id, to_id, to_id, date_create, date_create) +
                String.format(Locale.US,"WHERE (t2.%s IS NULL) AND (t1.%s = \"true\") ", from_id, chatMessage) +
                "ORDER BY _id DESC";
            List<MessageModel> messages = App.activeRecordBase.rawQuery(MessageModel.class, query);
            res = new ArrayList<LastChatMessage>();
            // Holds partners already listed. With the _id DESC order, the first row seen per
            // partner wins, so of the two directions the later-inserted one is shown.
            Set<String> users = new HashSet<String>();
            int index = 0;
            for (MessageModel message : messages) {
                LastChatMessage cm = new LastChatMessage();
                String userId;
                // profile.id identifies the local user, so for a message it sent the partner is
                // to_id.
                if (message.from_id.equals(profile.id)) {
                    userId = message.to_id;
                } else {
                    userId = message.from_id;
                }
                // Skips partners already listed and messages whose to_id contains from_id as a
                // substring, which covers a message addressed to its own sender.
                if (!users.contains(userId) && !message.to_id.contains(message.from_id)) {
                    UserModel user = UserModel.findById(userId);
                    // A partner missing from the local user table is left out and not marked as
                    // seen, so later rows with that partner are tried again.
                    if (user != null) {
                        LogHelper.i("api", user.toString());
                        users.add(userId);
                        cm.id = message.getID();
                        cm.message = message.body;
                        cm.timestamp = message.date_create;
                        cm.type = message.type;
                        cm.user = userDbToGuiModel(user);
                        cm.delivery_status = message.delivery_status;
                        if (profile.id.equals(message.from_id)) {
                            cm.myMessage = true;
                        } else {
                            cm.myMessage = false;
                        }
                        cm.newMessagesCount = getNewMessagesCount(userId);
                        if (cm.newMessagesCount > 0) {
                            // Chats with unread messages are inserted at the front in the order
                            // met, and the rest are appended. Example: A(0 new), B(2), C(0), D(1)
                            // gives B, D, A, C.
                            res.add(index, cm);
                            index += 1;
                        } else {
                            res.add(cm);
                        }
                    }
                }
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    @Override
    public void getLastMessages(final ApiCallback<List<LastChatMessage>> apiCallback) {
        new ApiAsyncTask<Void, Void, List<LastChatMessage>>() {
            @Override
            protected List<LastChatMessage> doInBackground2(Void... params) {
                return getLastMessages();
            }

            @Override
            protected void onPostExecute(List<LastChatMessage> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void setAvatar(final String uri, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // The server call reports through a callback. The latch blocks this task body
                // until it fires, and awaiting after countDown makes the callback's write to res
                // visible here. The callback must reach countDown on every path, because await has
                // no timeout. If the wait is interrupted, res is returned as it stands and may be
                // null.
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.setAvatar(uri, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        if ((res.result != null) && (res.result)) {
                            App.database.beginTransaction();
                            try {
                                List<MyPhotoModel> photos = getMyPhotos();
                                int position = 1;
                                boolean found = false;
                                for (MyPhotoModel photo : photos) {
                                    String url;
                                    if (photo.fileNameOnServer != null) {
                                        url = AppUtils.getUrlFileName(photo.fileNameOnServer);
                                    } else {
                                        url = AppUtils.getUrlFileName(photo.image);
                                    }
                                    // The chosen photo is matched by its server file name when
                                    // known, otherwise by its local image name.
                                    if (uri.equals(url)) {
                                        found = true;
                                        // The avatar gets position 0 and the others are renumbered
                                        // from 1 in list order. Example: photos a, b, c with b
                                        // chosen give b=0, a=1, c=2.
                                        photo.position = 0;
                                    } else {
                                        photo.position = position;
                                        position += 1;
                                    }
                                }
                                // Without a match nothing is saved, so stored positions stay as
                                // they were.
                                if (found) {
                                    for (MyPhotoModel photo : photos) {
                                        photo.save();
                                    }
                                }
                                App.database.setTransactionSuccessful();
                                // Cleared only after the reorder succeeds, so the next profile
                                // read reflects the new order.
                                mMemCache.remove(MemCacheKeys.getKey(Profile.class));
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }
                            // Sent even when saving the photos threw.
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

    @Override
    public void deleteChatMessages(final List<Long> ids, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground2(Void... params) {
                try {
                    App.database.beginTransaction();
                    try {
                        for (long id : ids) {
                            MessageModel msg = App.activeRecordBase.findByID(MessageModel.class, id);
                            if (msg != null) {
                                // The server media file is removed only when pre is null. A local
                                // copy at localMediaUri is deleted separately.
                                if (msg.src != null && msg.pre == null) {
                                    MediaStorage.deleteFile(msg.src);
                                }
                                if (msg.localMediaUri != null) {
                                    new File(msg.localMediaUri).delete();
                                }
                                // Files deleted above are not restored if the transaction does not
                                // complete.
                                msg.delete();
                            }
                        }
                        App.database.setTransactionSuccessful();
                    } finally {
                        App.database.endTransaction();
                    }
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                }
                // Always reports true; a database error is only printed.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void addInterests(final Collection<String> interests, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.addInterests(interests, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        // Any non-null result, false included, triggers the local update, unlike
                        // setAvatar and removeInterests, which need true.
                        if (res.result != null) {
                            App.database.beginTransaction();
                            try {
                                addInterestsToMyProfile(interests, true);
                                App.database.setTransactionSuccessful();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }
                            // Runs after the transaction whatever its outcome.
                            mMemCache.remove(MemCacheKeys.getKey(Profile.class));
                            InterestsHelper.addInterestToFilter(interests);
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

    @Override
    public void removeInterests(final String interest, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.removeInterests(interest, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        if ((res.result != null) && res.result) {
                            List<Long> ids = new ArrayList<>();
                            try {
                                List<InterestModel> list =
                                        App.activeRecordBase.findByColumn(InterestModel.class, CamelNotationHelper.toSQLName("value"), interest);
                                if (!list.isEmpty()) {
                                    // Only the first interest row with this value is used.
                                    ids.add(list.get(0).getID());
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                            try {
                                App.activeRecordBase.delete(MyInterestModel.class,
                                        CamelNotationHelper.toSQLName("interest_id") + " IN (" + TextUtils.join(",", ids) + ")", null);
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                            mMemCache.remove(MemCacheKeys.getKey(Profile.class));
                            // Удаляем интерес из фильтра поиска людей
                            InterestsHelper.delInterestFromFilter(interest);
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

    @Override
    public void getInterestsUsers(final Collection<String> interests,
                                  final int page,
                                  final boolean lastPageFromServer,
                                  final ApiCallback<PaginatedSearchResult<User>> callback) {
        // Analytics events are logged on every call, whether or not the search succeeds.
        FlurryAgent.logEvent("Search interest", AppUtils.getFlurryMap("Interests", TextUtils.join(",", interests)));
        FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Search interests"));
        new ApiAsyncTask<Void, Void, PaginatedSearchResult<User>>() {
            boolean noConnection = false;
            PaginatedSearchResult<User> methodResult;
            @Override
            protected PaginatedSearchResult<User> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.searchInterestsUsers(interests, page,
                        new ServerApiCallback<Collection<UserProfile>>() {
                    @Override
                    public void callback(ServerApiResult<Collection<UserProfile>> result) {
                        ActiveRecordBase activeRecordBase = App.activeRecordBase;
                        if (result.result != null) {
                            // удаляем по возможности кеш
                            try {
                                // Page size is 30. The row at offset page*30 is the first cached
                                // entry of the requested page. It and every row with a higher _id
                                // are deleted before the fresh page is appended, so earlier pages
                                // stay. Example: page 2 reads "60, 1", the 61st cached row. This
                                // relies on cached rows having been inserted in page order with
                                // rising _id.
                                List<InterestsUserModel> cusers =
                                    App.activeRecordBase.find(InterestsUserModel.class,
                                        false, null, null, null, null, "_id",
                                        String.format(Locale.US, "%d, %d", page * 30, 1));
                                if (!cusers.isEmpty()) {
                                    App.activeRecordBase.delete(InterestsUserModel.class,
                                        "_id >= " + cusers.get(0).getID(), null);
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }

                            List<User> resUsers = new ArrayList<User>(result.result.size());
                            UserProfileSaver userProfileSaver = new UserProfileSaver();
                            App.database.beginTransaction();
                            try {
                                for (UserProfile up : result.result) {
                                    UserModel user = userProfileSaver.saveUserProfileToDB(up, null, false);
                                    if (user != null) {
                                        User u = userDbToGuiModel(user);
                                        // Each listed user carries its own unread count.
                                        u.newMessagesCount = getNewMessagesCount(user.id);
                                        resUsers.add(u);

                                        // Сохраним id пользователей для поиска по интересам в кеш.
                                        InterestsUserModel cu =
                                                App.activeRecordBase.newEntity(InterestsUserModel.class);
                                        // Only the user's row id is cached; a page read from the
                                        // cache is rebuilt from UserModel rows.
                                        cu.user_id = user.getID();
                                        cu.save();
                                    }
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.setTransactionSuccessful();
                                App.database.endTransaction();
                            }
                            userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();
                            InterestsHelper.saveInterestsFilterChecksumm(interests);

                            PaginatedSearchResult<User> res = new PaginatedSearchResult<User>();
                            res.page = page;
                            res.items = resUsers;
                            res.pageFromServer = true;
                            methodResult = res;
                        } else {
                            // After a server failure the cache is used, unless the caller reports
                            // that the previous page came from the server and this is not the
                            // first page. In that case the result stays null.
                            if (!lastPageFromServer || (page <= 0)) {
                                methodResult = getInterestsUsersFromDb(page);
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
                return methodResult;
            }

            @Override
            protected void onPostExecute(PaginatedSearchResult<User> result) {
                callback.callback(ApiResult.newInstance(result, noConnection ? -2 : 200));
            }
        }.execute();
    }

    private PaginatedSearchResult<User> getInterestsUsersFromDb(int page) {
        PaginatedSearchResult<User> methodResult = null;

        try {
            List<UserModel> users = new ArrayList<UserModel>();
            // LIMIT "offset, count" with page 1 reads cached rows 31 to 60 in _id order. Missing
            // or banned users are dropped, so a page can hold fewer than 30 items.
            List<InterestsUserModel> cusers =
                    App.activeRecordBase.find(InterestsUserModel.class,
                            false, null, null, null, null, "_id",
                            String.format(Locale.US, "%d, %d",
                                    page * 30, 30));
            for (InterestsUserModel cu : cusers) {
                UserModel user =
                        App.activeRecordBase.findByID(UserModel.class, cu.user_id);
                if ((user != null) && !user.ban) {
                    users.add(user);
                }
            }
            // A page with no usable users yields null rather than an empty result.
            if (!users.isEmpty()) {
                List<User> resUsers = new ArrayList<User>(users.size());
                for (UserModel user : users) {
                    User u = userDbToGuiModel(user);
                    u.newMessagesCount = getNewMessagesCount(user.id);
                    resUsers.add(u);
                }
                PaginatedSearchResult<User> res = new PaginatedSearchResult<User>();
                res.page = page;
                res.items = resUsers;
                res.pageFromServer = false;
                methodResult = res;
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return methodResult;
    }

    @Override
    public void getInterestsUsersFromDb(final Collection<String> interests,
                                        final int page,
                                        final boolean forceFromServer,
                                        final ApiCallback<PaginatedSearchResult<User>> apiCallback) {
        if (forceFromServer) {
            // Passing false means a server failure always falls back to the cached pages.
            getInterestsUsers(interests, page, false, apiCallback);
        } else {
            new ApiAsyncTask<Void, Void, PaginatedSearchResult<User>>() {
                @Override
                protected PaginatedSearchResult<User> doInBackground2(Void... params) {
                    return getInterestsUsersFromDb(page);
                }

                @Override
                protected void onPostExecute(PaginatedSearchResult<User> result) {
                    apiCallback.callback(ApiResult.newInstance(result));
                }
            }.execute();
        }
    }

    private Collection<Interest> getTopInterests() {
        // The anonymous object gives the server callback a field res it can assign, which a
        // captured local variable would not allow. load() blocks on the latch, so it is only
        // called from a task body.
        return new Object() {
            Collection<Interest> res;
            public Collection<Interest> load() {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.getTopInterests(new ServerApiCallback<Collection<Interest>>() {
                    @Override
                    public void callback(ServerApiResult<Collection<Interest>> result) {
                        res = result.result;
                        // On success the stored top list is replaced as a whole inside one
                        // transaction. On failure the last stored list is returned instead.
                        if (res != null) {
                            App.database.beginTransaction();
                            try {
                                App.activeRecordBase.delete(TopInterestModel.class, null, null);
                                for (Interest ti : res) {
                                    TopInterestModel tim =
                                            App.activeRecordBase.newEntity(TopInterestModel.class);
                                    JsonHelper.copyFields(ti, tim);
                                    tim.save();
                                }
                                App.database.setTransactionSuccessful();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }
                        } else {
                            try {
                                List<TopInterestModel> list = App.activeRecordBase.findAll(TopInterestModel.class);
                                res = new ArrayList<Interest>(list.size());
                                for (TopInterestModel tim : list) {
                                    Interest ti = new Interest();
                                    JsonHelper.copyFields(tim, ti);
                                    res.add(ti);
                                }
                            } catch (ActiveRecordException e) {
                                // If reading the stored list fails, res may be null or only partly
                                // filled.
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
        }.load();
    }

    @Override
    public void getTopInterests(final ApiCallback<Collection<Interest>> apiCallback) {
        new ApiAsyncTask<Void, Void, Collection<Interest>>() {
            @Override
            protected Collection<Interest> doInBackground2(Void... params) {
                return getTopInterests();
            }

            @Override
            protected void onPostExecute(Collection<Interest> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void getUserInterests(final ApiCallback<List<String>> apiCallback) {
        new ApiAsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground2(Void... params) {
                List<String> list = null;
                try {
                    List<MyInterestModel> interests = App.activeRecordBase.findAll(MyInterestModel.class);
                    list = new ArrayList<String>(interests.size());
                    for (MyInterestModel mi : interests) {
                        InterestModel interest =
                                App.activeRecordBase.findByID(InterestModel.class, mi.interest_id);
                        list.add(interest.value);
                    }
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void saveMediaImage(final InputStream file, final String extension, final ApiCallback<MediaFile> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<MediaFile>>() {

            ApiResult<MediaFile> res;

            @Override
            protected ApiResult<MediaFile> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.saveMediaImage(file, extension, new ServerApiCallback<MediaFile>() {
                    @Override
                    public void callback(ServerApiResult<MediaFile> result) {
                        // The image is only uploaded; nothing is written to the local database.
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
            protected void onPostExecute(ApiResult<MediaFile> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }
}

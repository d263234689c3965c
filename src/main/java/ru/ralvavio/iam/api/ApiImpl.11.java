package ru.ralvavio.iam.api;
import android.text.TextUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.Interest;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

@Singleton
public class ApiImpl implements Api {

    @Inject
    private ServerApi serverApi;

    /**
     * volatile so that reads from any thread see the latest write.
     */
    private volatile long mLastTimeMessagesUpdated = 0l;

    /**
     * Turns one server feed page into GUI items and caches it in FeedModel rows, all in one DB
     * transaction. A null inputList means the server gave no data, so the page comes from the
     * local cache instead. userId null selects the general feed. A non-null userId selects that
     * user's personal wall. counts is the server's total; it is adjusted here for skipped and
     * merged local items.
     */
    private ApiResult<PaginatedSearchResult<FeedItem>> processFeedsFromServer(String userId,
                                                                              int page,
                                                                              boolean lastPageFromServer,
                                                                              List<FeedItemJSON> inputList,
                                                                              int counts,
                                                                              boolean preview,
                                                                              boolean inCircles) {

        final boolean personalWall = userId != null;

        // A page number is only trusted when the previous page also came from the server.
        // Otherwise the request is treated as page 0, which wipes and reloads the cache. For
        // example, page 3 with lastPageFromServer false gives serverPage 0.
        int serverPage = ((lastPageFromServer) ? page : 0);

        ApiResult<PaginatedSearchResult<FeedItem>> methodResult = null;

        try {
            ProfileModel profile = ProfileModel.getProfile();

            List<FeedItem> resList = null;
            if (inputList != null) {

                App.database.beginTransaction();

                resList = new ArrayList<>();
                UserProfileSaver userProfileSaver = new UserProfileSaver();
                try {
                    //Удаление старых записей
                    if (serverPage == 0) {
                        // The current user's own wall is never wiped here. Its rows are matched
                        // against server items below, and some may be local feeds not yet
                        // uploaded.
                        if (!TextUtils.equals(profile.id, userId)) {
                            if (personalWall) {
                                // Boolean columns are compared with the string "true", so the same
                                // convention must be used when writing them.
                                App.activeRecordBase.delete(FeedModel.class, CamelNotationHelper.toSQLName("user_id") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?", new String[]{userId, "true"});
                            } else {
                                if (inCircles) {
                                    // General feed rows are split by inCircles. Personal wall rows
                                    // are excluded, so a general refresh leaves the walls alone.
                                    App.activeRecordBase.delete(FeedModel.class, CamelNotationHelper.toSQLName("personalWall") + " != ? AND " + CamelNotationHelper.toSQLName("inCircles") + " = ?", new String[]{"true", "true"});
                                } else {
                                    App.activeRecordBase.delete(FeedModel.class, CamelNotationHelper.toSQLName("personalWall") + " != ? AND " + CamelNotationHelper.toSQLName("inCircles") + " != ?", new String[]{"true", "true"});
                                }

                            }
                        }
                    }

                    List<FeedModel> feedsExists = null;
                    // On the own wall, all own wall rows are loaded, newest first. Matched ones
                    // are removed as server items arrive.
                    if (TextUtils.equals(profile.id, userId)) {
                        //вытаскиваем из базы наши фиды для синхронизации с сервером
                        List<FeedModel> feedModels = App.activeRecordBase.find(FeedModel.class, false,
                                CamelNotationHelper.toSQLName("user_id") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?",
                                new String[]{profile.id, "true"},
                                null, null, CamelNotationHelper.toSQLName("date_create") + " DESC", null);
                        feedsExists = feedModels;
                    } else if (userId == null) {
                        //вытаскиваем из базы наши фиды для синхронизации с сервером
                        List<FeedModel> feedModels = App.activeRecordBase.find(FeedModel.class, false,
                                CamelNotationHelper.toSQLName("user_id") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ? AND " + CamelNotationHelper.toSQLName("uploadedToServer") + " != ?",
                                new String[]{profile.id, "true", "true"},
                                null, null, CamelNotationHelper.toSQLName("date_create") + " DESC", null);
                        feedsExists = feedModels;
                    }

                    for (FeedItemJSON f : inputList) {
                        UserModel user = null;
                        if (f.user != null) {
                            user = userProfileSaver.saveUserProfileToDB(f.user, null, false);
                        }

                        // Items with no user, or with a banned user, are dropped and never cached.
                        if (user == null) continue;
                        if (user.ban) continue;

                        FeedModel feedExists = null;
                        // Only on the own wall is a server item matched to a local row by mid.
                        // Matched rows are taken out of feedsExists, so after the loop it holds
                        // only rows the server did not return.
                        if (TextUtils.equals(userId, profile.id)) {//есть ли такой фид уже, чтоб не упоминался
                            feedExists = removeFeedFromList(feedsExists, f.mid);
                            // A server item the user deleted locally is hidden, and the total
                            // drops by one.
                            if (feedExists != null && feedExists.deleted) {
                                counts--;
                                continue;
                            }
                        }
                        // f.user is non-null here, because user is only set when f.user is
                        // present.
                        f.isMe = profile.id.equals(f.user.id);

                        // Only server items with no local row are written. A matched local row
                        // keeps its own state.
                        if (feedExists == null) {//не нашли наш фид из базы, пришел с сервера
                            FeedModel feed = App.activeRecordBase.newEntity(FeedModel.class);
                            if (f.user != null) {
                                feed.user_id = f.user.id;
                            }
                            // likes are skipped by the reflective copy because they arrive as an
                            // object and are flattened into likesCount and a string below.
                            ArrayList<String> exceptFields = new ArrayList<>();
                            exceptFields.add("likesCount");
                            exceptFields.add("likes");

                            JsonHelper.copyFields(f, feed, exceptFields);
                            // List data is stored as a string and turned back into a list on read
                            // for "new_interest" feeds.
                            if (f.data instanceof ArrayList) {
                                feed.data = SQLHelper.listToString((ArrayList) f.data);
                            }
                            if (f != null && f.fdata != null) {
                                feed.fdata_text = f.fdata.text;
                                feed.fdata_photo = f.fdata.photo;
                            }
                            if (f.likes != null) {
                                feed.likesCount = f.likes.count;
                                feed.likes = SQLHelper.arrayToString(f.likes.users);
                            }
                            // These flags decide which of the delete and find queries will match
                            // this row later.
                            feed.personalWall = personalWall;//какой стене принадлежит фид
                            feed.inCircles = inCircles;
                            // Marked as uploaded so the local merge below skips it.
                            feed.uploadedToServer = true;

                            //////save comments///////////
                            if (f.comments != null) {
                                feed.commentsCount = f.comments.count;

                                if (f.comments.commentItems != null)
                                    saveCommentsToDb(f.mid,
                                            "feed",
                                            f.user.id,
                                            f.comments.commentItems,
                                            preview);
                            }

                            feed.save();
                        }

                        FeedItem item = new FeedItem();
                        item.user = userDbToGuiModel(user);

                        // user is skipped because item.user is built from the stored UserModel,
                        // which honours ban.
                        ArrayList<String> exceptFields = new ArrayList<>();
                        exceptFields.add("user");
                        exceptFields.add("likesCount");
                        exceptFields.add("likes");

                        JsonHelper.copyFields(f, item, exceptFields);
                        if (f.fdata != null) {
                            item.fdata_photo = f.fdata.photo;
                            item.fdata_text = f.fdata.text;
                        }

                        if (f.likes != null) {
                            item.likesCount = f.likes.count;
                            item.likes = SQLHelper.arrayToString(f.likes.users);
                        }

                        if (f.comments != null)
                            item.commentsCount = f.comments.count;

                        // Comments are read back from the DB, so server comments saved just above
                        // are included.
                        item.comments = getComments(f.mid, "feed", f.user.id, preview);
                        resList.add(item);
                    }

                    //на первой странице добавляем локальные фиды, ещё не загруженные на сервер
                    if ((TextUtils.equals(userId, profile.id) || userId == null) && page == 0) {
                        // feedsExists is non-null here, because the same userId condition loaded
                        // it above.
                        for (FeedModel fm : feedsExists) {
                            if (fm.deleted || fm.uploadedToServer) continue;// фиды, помеченные удалёнными или уже загруженные на сервер, пропускаем

                            FeedItem item = new FeedItem();
                            JsonHelper.copyFields(fm, item);
                            item.comments = getComments(fm.mid, "feed", fm.user_id, preview);
                            UserModel um = UserModel.findById(fm.user_id);
                            if (um == null) continue;
                            if (um.ban) continue;

                            item.user = userDbToGuiModel(um);
                            item.isMe = profile.id.equals(item.user.id);
                            int i = 0;
                            // Insertion keeps resList sorted by date_create, newest first. For
                            // example, with dates [50, 40, 30], an item dated 45 lands at index 1.
                            while (i < resList.size()) {
                                if (item.date_create < resList.get(i).date_create)
                                    i++;
                                else break;
                            }
                            resList.add(i, item);
                            // Each merged local item raises the reported total by one.
                            counts++;
                        }
                    }

                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                } finally {
                    App.database.setTransactionSuccessful();
                    App.database.endTransaction();
                }
                // Sent only after the transaction has ended, so listeners can read the saved
                // profiles.
                userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();

                // Records that the first page came from the server. The cache fallback below sets
                // it back to false.
                Prefs.addBooleanProperty(
                        "LAST_FEED_PAGE_FROM_SERVER",
                        true);

                PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<>();
                res.page = serverPage;
                res.items = resList;
                res.totalCount = counts;
                methodResult = ApiResult.newInstance(res);

            } else if (lastPageFromServer && page > 0) {//добавление следующих страниц после уже загруженных с сервера
                methodResult = ApiResult.newInstance(null);
            } else {
                // Later pages with no server data give an empty list with the requested page
                // number and no total.
                if (page > 0) {

                    PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<>();
                    res.page = page;
                    res.items = new ArrayList<>();
                    methodResult = ApiResult.newInstance(res);
                } else {//взятие фидов с локальной базы, сервер не отвечат
                    Prefs.addBooleanProperty(
                            "LAST_FEED_PAGE_FROM_SERVER",
                            false);
                    try {
                        List<FeedModel> feedModels;
                        if (personalWall) {
                            feedModels = App.activeRecordBase.find(
                                    FeedModel.class,
                                    false,
                                    CamelNotationHelper.toSQLName("user_id") + "=? AND " +
                                            CamelNotationHelper.toSQLName("deleted") + " != ? AND " +
                                            CamelNotationHelper.toSQLName("personalWall") + "=?",
                                    new String[]{userId, "true", "true"},
                                    null,
                                    null,
                                    CamelNotationHelper.toSQLName("date_create") + " DESC",
                                    null);
                        } else {
                            if (inCircles) {
                                feedModels = App.activeRecordBase.find(
                                        FeedModel.class,
                                        false,
                                        CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                                                CamelNotationHelper.toSQLName("personalWall") + "!=? AND " +
                                                CamelNotationHelper.toSQLName("inCircles") + "=?",
                                        new String[]{"true", "true", "true"},
                                        null,
                                        null,
                                        CamelNotationHelper.toSQLName("date_create") + " DESC",
                                        null);
                            } else {
                                feedModels = App.activeRecordBase.find(
                                        FeedModel.class,
                                        false,
                                        CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                                                CamelNotationHelper.toSQLName("personalWall") + "!=? AND " +
                                                CamelNotationHelper.toSQLName("inCircles") + "!=?",
                                        new String[]{"true", "true", "true"},
                                        null,
                                        null,
                                        CamelNotationHelper.toSQLName("date_create") + " DESC",
                                        null);
                            }

                        }
                        List<FeedItem> feeds = new ArrayList<>(feedModels.size());
                        for (FeedModel fm : feedModels) {
                            FeedItem feed = new FeedItem();
                            JsonHelper.copyFields(fm, feed);

                            // Only "new_interest" feeds store list data. Every other type keeps
                            // data as stored.
                            if (fm.type.equals("new_interest") == true) {
                                feed.data = SQLHelper.stringToList(fm.data);
                            }

                            feed.comments = getComments(fm.mid, "feed", fm.user_id, preview);
                            UserModel um = UserModel.findById(fm.user_id);
                            if (um == null) continue;
                            if (um.ban) continue;

                            feed.user = userDbToGuiModel(um);
                            feed.isMe = profile.id.equals(feed.user.id);
                            feeds.add(feed);
                        }

                        // An empty cache gives a null payload instead of an empty page.
                        if (feeds.isEmpty()) {
                            methodResult = ApiResult.newInstance(null);
                            return methodResult;
                        }

                        PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<>();
                        res.page = page;
                        res.items = feeds;
                        res.totalCount = feeds.size();

                        methodResult = ApiResult.newInstance(res);
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Throwable undeclared$) {
            // Rethrows any Throwable unchanged, including checked ones, without wrapping.
            throw rethrow$(undeclared$);
        }
        return methodResult;
    }

    /**
     * Reads one page of the current user's own wall from the cache only, newest first. Returns
     * null when the page is empty.
     */
    private PaginatedSearchResult<FeedItem> loadWallFeedListFromDB(int page) {
        final int pageSize = 30;

        PaginatedSearchResult<FeedItem> methodResult = null;
        ProfileModel profile = ProfileModel.getProfile();
        try {
            List<FeedModel> feedModels;
            List<FeedItem> feeds = new ArrayList<>();
            feedModels = App.activeRecordBase.find(
                    FeedModel.class,
                    false,
                    CamelNotationHelper.toSQLName("user_id") + "=? AND " +
                            CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                            CamelNotationHelper.toSQLName("personalWall") + "=?",
                    new String[]{profile.id, "true", "true"},
                    null,
                    null,
                    CamelNotationHelper.toSQLName("date_create") + " DESC",
                    String.format(Locale.US, "%d, %d", page * pageSize, pageSize));

            List<FeedModel> feedModels2 = App.activeRecordBase.find(
                    FeedModel.class,
                    false,
                    CamelNotationHelper.toSQLName("user_id") + "=? AND " +
                            CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                            CamelNotationHelper.toSQLName("personalWall") + "=?",
                    new String[]{profile.id, "true", "true"},
                    null,
                    null,
                    CamelNotationHelper.toSQLName("date_create") + " DESC",
                    String.format(Locale.US, "%d, %d", page * pageSize, pageSize));
            feedModels2.toString();

            for (FeedModel mo : feedModels) {
                FeedItem feed = new FeedItem();
                JsonHelper.copyFields(mo, feed);

                // Rows without user_id are still returned, with no user and no comments.
                if (mo.user_id == null) {
                    feed.user = null;
                    feed.isMe = false;
                } else {
                    List<UserModel> users = App.activeRecordBase.findByColumn(UserModel.class, CamelNotationHelper.toSQLName("id"), mo.user_id);
                    if (users.isEmpty() == false) {
                        // A banned or missing author leaves feed.user null, but the row is still
                        // listed.
                        if (users.get(0).ban == false)
                            feed.user = userDbToGuiModel(users.get(0));
                    }
                    if (feed.user != null) {
                        feed.isMe = feed.user.id.equals(profile.id);
                    } else {
                        feed.isMe = false;
                    }
                    feed.comments = getComments(mo.mid, "feed", mo.user_id, false);
                }

                feeds.add(feed);
            }
            // An empty page yields null, and the caller wraps it in ApiResult.
            if (!feeds.isEmpty()) {
                PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<FeedItem>();
                res.page = page;
                res.items = feeds;
                res.totalCount = feeds.size();
                res.pageFromServer = false;

                methodResult = res;
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return methodResult;
    }

    @Override
    public void loadWallFeedListFromDB(final String userId,
                                       final int page,
                                       final boolean preview,
                                       final ApiCallback<PaginatedSearchResult<FeedItem>> apiCallback) {


        // The DB read runs in doInBackground2, and the callback is delivered in onPostExecute.
        new ApiAsyncTask<Void, Void, ApiResult<PaginatedSearchResult<FeedItem>>>() {
            @Override
            protected ApiResult<PaginatedSearchResult<FeedItem>> doInBackground2(final Void... params) {
                final ApiResult<PaginatedSearchResult<FeedItem>> methodResult = ApiResult.newInstance(loadWallFeedListFromDB(page));
                return methodResult;
            }

            @Override
            protected void onPostExecute(final ApiResult<PaginatedSearchResult<FeedItem>> result) {
                apiCallback.callback(result);
            }
        }.execute(new Void[0]);
    }

    /**
     * Same as the wall version, but over general feed rows split by inCircles. Returns null when
     * the page is empty.
     */
    private PaginatedSearchResult<FeedItem> loadFeedListFromDB(int page, boolean inCircles) {
        final int pageSize = 30;

        PaginatedSearchResult<FeedItem> methodResult = null;
        ProfileModel profile = ProfileModel.getProfile();
        try {
            List<FeedModel> feedModels;
            List<FeedItem> feeds = new ArrayList<>();
            if (inCircles) {
                feedModels = App.activeRecordBase.find(
                        FeedModel.class,
                        false,
                        CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                                CamelNotationHelper.toSQLName("personalWall") + "!=? AND " +
                                CamelNotationHelper.toSQLName("inCircles") + "=?",
                        new String[]{"true", "true", "true"},
                        null,
                        null,
                        CamelNotationHelper.toSQLName("date_create") + " DESC",
                        String.format(Locale.US, "%d, %d", page * pageSize, pageSize));
            } else {
                feedModels = App.activeRecordBase.find(
                        FeedModel.class,
                        false,
                        CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                                CamelNotationHelper.toSQLName("personalWall") + "!=? AND " +
                                CamelNotationHelper.toSQLName("inCircles") + "!=?",
                        new String[]{"true", "true", "true"},
                        null,
                        null,
                        CamelNotationHelper.toSQLName("date_create") + " DESC",
                        String.format(Locale.US, "%d, %d", page * pageSize, pageSize));
            }
            for (FeedModel mo : feedModels) {
                FeedItem feed = new FeedItem();
                JsonHelper.copyFields(mo, feed);

                if (mo.user_id == null) {
                    feed.user = null;
                    feed.isMe = false;
                } else {
                    List<UserModel> users = App.activeRecordBase.findByColumn(UserModel.class, CamelNotationHelper.toSQLName("id"), mo.user_id);
                    if (users.isEmpty() == false) {
                        // For a banned author, both user and isMe keep their FeedItem defaults.
                        if (users.get(0).ban == false) {
                            feed.user = userDbToGuiModel(users.get(0));
                            feed.isMe = feed.user.id.equals(profile.id);
                        }
                    }
                    feed.comments = getComments(mo.mid, "feed", mo.user_id, false);
                }

                feeds.add(feed);
            }
            if (!feeds.isEmpty()) {
                PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<FeedItem>();
                res.page = page;
                res.items = feeds;
                res.totalCount = feeds.size();
                res.pageFromServer = false;

                methodResult = res;
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return methodResult;
    }

    @Override
    public void loadFeedListFromDB(final int page,
                                   final boolean preview,
                                   final boolean inCircles,
                                   final ApiCallback<PaginatedSearchResult<FeedItem>> apiCallback) {


        new ApiAsyncTask<Void, Void, ApiResult<PaginatedSearchResult<FeedItem>>>() {
            @Override
            protected ApiResult<PaginatedSearchResult<FeedItem>> doInBackground2(final Void... params) {
                final ApiResult<PaginatedSearchResult<FeedItem>> methodResult = ApiResult.newInstance(loadFeedListFromDB(page, inCircles));
                return methodResult;
            }

            @Override
            protected void onPostExecute(final ApiResult<PaginatedSearchResult<FeedItem>> result) {
                apiCallback.callback(result);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void addImageUp(final InputStream file, final String source, final ApiCallback<String> apiCallback) {

        // res is written on the server callback thread and read after await. The CountDownLatch
        // makes that write visible here.
        new ApiAsyncTask<Void, Void, ApiResult<String>>() {
            ApiResult<String> res;

            @Override
            protected ApiResult<String> doInBackground2(final Void... params) {
                // Blocks this background thread until the server callback fires exactly once. If
                // the callback never comes, the task never finishes.
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.addImageUp(file, source, new ServerApiCallback<String>() {
                    @Override
                    public void callback(final ServerApiResult<String> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        if (result.result != null) {
                            LogHelper.i("- TAG -", "wall photo uploaded:" + result.result);
                        } else {
                            LogHelper.i("- TAG -", "wall photo upload filed");
                        }
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (final InterruptedException e) {
                    // After an interrupt, whatever res holds, possibly null, is handed to the
                    // callback.
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(final ApiResult<String> result) {
                // apiCallback is called with no null check, so callers must pass one.
                apiCallback.callback(result);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void getSuggestedInterests(final String interest, final ApiCallback<List<Interest>> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<List<Interest>>>() {
            ApiResult<List<Interest>> res;

            @Override
            protected ApiResult<List<Interest>> doInBackground2(final Void... params) {
                // Same blocking pattern as addImageUp. A null apiCallback is allowed here.
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.getSuggestedInterests(interest, new ServerApiCallback<List<Interest>>() {
                    @Override
                    public void callback(final ServerApiResult<List<Interest>> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(final ApiResult<List<Interest>> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public long getLastTimeMessagesUpdated() {
        return mLastTimeMessagesUpdated;
    }

}

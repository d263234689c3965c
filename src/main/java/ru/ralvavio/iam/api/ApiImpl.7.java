package ru.ralvavio.iam.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.ChatModel;
import ru.ralvavio.iam.dbmodels.CommentModel;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.FeedCommentsChangedEvent;
import ru.ralvavio.iam.events.MessagesReadEvent;
import ru.ralvavio.iam.helpers.FileHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.MediaStorage;
import ru.ralvavio.iam.helpers.Notifications;
import ru.ralvavio.iam.helpers.Tuple2;
import ru.ralvavio.iam.models.User;

@Singleton
public class ApiImpl implements Api {
    // ========================================================================
    // Fields
    // ========================================================================

    private static final String TAG = "-TAG- " + ApiImpl.class.getName();
    /**
     * The cache is shared by every call because the class is a Guice singleton. Per-user entries
     * are removed when that user's messages are marked read.
     */
    private final MemCache mMemCache = new MemCache(500);

    // ========================================================================
    // Public methods
    // ========================================================================

    @Override
    public void addComplainFeedMessage(final String userId, final String messageId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // endTransaction sits outside the try, so it runs after an ActiveRecordException
                // too. setTransactionSuccessful is reached only when save() did not throw, so the
                // message is either committed or rolled back as a whole.
                App.database.beginTransaction();
                try {
                    ProfileModel profile = ProfileModel.getProfile();
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.uid = UUID.randomUUID().toString();
                    message.type = "complain_feed";
                    message.user_id = profile.id;
                    // to_id is set again below, to userId.
                    message.to_id = "";
                    message.message_id = messageId;
                    message.from_id = profile.id;
                    message.to_id = userId;
                    message.delivery_status = 0;
                    LogHelper.i("-TAG-", "--- compain feed = " + message.toString());
                    message.save();

                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                }
                App.database.endTransaction();
                // The result is true whether the save committed or rolled back.
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                // This runs after the transaction has ended, so the row saved with delivery_status
                // 0 is already stored when sendMessages is called.
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void addImageMessage(String userId, String fileNameInMediaStorage, ApiCallback<MessageModel> apiCallback) {
        try {
            MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
            message.type = "image";
            message.src = fileNameInMediaStorage;
            // Only the size is read here. The file stays in media storage under this name.
            message.bytes = MediaStorage.getFileSize(fileNameInMediaStorage);
            message.mediaStoredInMediaStorage = true;

            addChatMessage(userId, message, apiCallback);
        } catch (ActiveRecordException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void addLocationMessage(
            String userId,
            String location,
            ApiCallback<MessageModel> apiCallback
    ) {
        try {
            MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
            message.type = "location";
            message.point = location;
            addChatMessage(userId, message, apiCallback);
        } catch (ActiveRecordException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void addGiftMessage(
            String userId,
            String giftId,
            String url,
            String comment,
            boolean privateGift,
            ApiCallback<MessageModel> apiCallback
    ) {
        try {
            MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
            message.type = "gift";
            message.gift_id = giftId;
            message.url = url;
            message.comment = comment;
            // The flag is stored as 1 or 0.
            message.privateGift = privateGift ? 1 : 0;
            addChatMessage(userId, message, apiCallback);
        } catch (ActiveRecordException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void addContactMessage(String userId, String contactId, ApiCallback<MessageModel> apiCallback) {
        try {
            MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
            message.type = "contact";
            message.user_id = contactId;
            addChatMessage(userId, message, apiCallback);
        } catch (ActiveRecordException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void addAudioMessage(
            final String userId,
            final String tempFileName,
            final ApiCallback<MessageModel> apiCallback
    ) {
        new ApiAsyncTask<Void, Void, MessageModel>() {
            @Override
            protected MessageModel doInBackground2(Void... params) {
                try {
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.type = "audio";
                    MediaPlayer player = new MediaPlayer();
                    // The file keeps the temp file's extension under a fresh unique name in the
                    // audio dir, so rec.3gp becomes <audio dir>/<unique>.3gp.
                    String filePath = FileHelper.getResourceDir("audio") + "/" + FileHelper.getUniqueFileName() + "." + FileHelper.getExtension(tempFileName);
                    // When the move fails, nothing is stored and the callback receives a null
                    // result.
                    if (FileHelper.rename(tempFileName, filePath)) {
                        message.src = filePath;
                        player.setDataSource(filePath);
                        player.prepare();
                        // getDuration is in milliseconds and integer division truncates to whole
                        // seconds, so 2500 ms gives 2.
                        message.duration = player.getDuration() / 1000;
                        player.release();
                        // The size is measured after the move, from the new path.
                        message.bytes = new File(filePath).length();
                        message.mediaStoredInMediaStorage = true;
                        LogHelper.i("api", "message = " + message);

                        // This already runs on a background thread, so the same-thread variant is
                        // used rather than addChatMessage.
                        return addChatMessageSameThread(userId, message);
                    }
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(MessageModel result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void addCommentMessage(
            final String userId,
            final String text,
            final String mid,
            final ApiCallback<Boolean> apiCallback
    ) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                App.database.beginTransaction();
                int commentsCount = 0;
                try {
                    ProfileModel profile = ProfileModel.getProfile();
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.type = "add_comment";
                    message.uid = UUID.randomUUID().toString();
                    message.object_id = mid;
                    message.object_type = "feed";
                    message.from_id = profile.id;
                    message.to_id = userId;
                    message.text = text;
                    message.delivery_status = 0;

                    message.save();

                    CommentModel comment = App.activeRecordBase.newEntity(CommentModel.class);
                    // comment.mid is the outbound message uid. removeCommentMessage later receives
                    // this value as mid, marks the comment deleted by it and finds its feed
                    // through it.
                    comment.mid = message.uid; // Даже в этом случае mid берем из сообщения
                    comment.object_id = mid;
                    comment.object_type = "feed";
                    comment.user_id = profile.id;
                    // Seconds since the epoch, the same unit as date_create elsewhere.
                    comment.date_create = System.currentTimeMillis() / 1000;

                    comment.text = message.text;
                    comment.save();

                    // Every feed row with this mid is incremented. commentsCount ends up holding
                    // the last row's new value, and stays 0 when no row matches.
                    List<FeedModel> list = App.activeRecordBase.findByColumn(FeedModel.class, CamelNotationHelper.toSQLName("mid"), mid);
                    for (FeedModel feed : list) {
                        feed.commentsCount += 1;
                        commentsCount = feed.commentsCount;
                        feed.save();
                    }

                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                }
                App.database.endTransaction();
                // This is posted after endTransaction, so getComments reads the committed state.
                // It is posted from the background thread.
                EventBus.getDefault().post(new FeedCommentsChangedEvent(getComments(mid, "feed", userId, true), mid, commentsCount));
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void removeCommentMessage(
            final String userId,
            final String mid,
            final ApiCallback<Boolean> apiCallback
    ) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                App.database.beginTransaction();
                int commentsCount = 0;
                String feedId = null;
                try {
                    ProfileModel profile = ProfileModel.getProfile();
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.type = "remove_comment";
                    message.uid = UUID.randomUUID().toString();
                    message.from_id = profile.id;
                    message.to_id = userId;
                    message.message_id = mid;
                    message.delivery_status = 0;

                    message.save();

                    ContentValues values = new ContentValues();
                    // The flag is stored as the text "true".
                    values.put(CamelNotationHelper.toSQLName("deleted"), "true");
                    // The comment rows are only flagged, not removed, so the lookup below can
                    // still read their object_id to find the feed.
                    App.database.update(CamelNotationHelper.toSQLName(CommentModel.class.getSimpleName()), values, CamelNotationHelper.toSQLName("mid") + "=?", new String[]{mid});

                    List<CommentModel> list1 = App.activeRecordBase.findByColumn(CommentModel.class, CamelNotationHelper.toSQLName("mid"), mid);
                    // feedId comes from the first comment with this mid. It stays null when there
                    // is none, and then no event is posted below.
                    if (!list1.isEmpty()) feedId = list1.get(0).object_id;

                    List<FeedModel> list = App.activeRecordBase.findByColumn(FeedModel.class, CamelNotationHelper.toSQLName("mid"), feedId);
                    for (FeedModel feed : list) {
                        // Mirrors the increment in addCommentMessage. commentsCount holds the last
                        // matched row's value.
                        feed.commentsCount -= 1;
                        commentsCount = feed.commentsCount;
                        feed.save();
                    }

                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                }
                App.database.endTransaction();
                if (feedId != null)
                    EventBus.getDefault().post(new FeedCommentsChangedEvent(getComments(feedId, "feed", userId, true), feedId, commentsCount));
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void addComplainCommentMessage(final String messageId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                App.database.beginTransaction();
                try {
                    ProfileModel profile = ProfileModel.getProfile();
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.uid = UUID.randomUUID().toString();
                    message.type = "complain_comment";
                    message.message_id = messageId;
                    message.from_id = profile.id;
                    // Of these complaint messages, only this one sets date_create, in seconds.
                    message.date_create = System.currentTimeMillis() / 1000;
                    message.delivery_status = 0;
                    message.save();

                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                }
                App.database.endTransaction();
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void getChatsList(final String userId, final ApiCallback<List<User>> apiCallback) {
        new ApiAsyncTask<Void, Void, List<User>>() {
            // The callback writes res from inside getChatsListSameThread. The latch holds this
            // background thread until that happens, so res is set before it is returned. If the
            // wait is interrupted, res may still be null.
            List<User> res;
            CountDownLatch latch = new CountDownLatch(1);

            @Override
            protected List<User> doInBackground2(Void... params) {
                getChatsListSameThread(userId, new ApiCallback<List<User>>() {
                    @Override
                    public void callback(ApiResult<List<User>> result) {
                        res = result.result;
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
            protected void onPostExecute(List<User> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void getChatsList(ApiCallback<List<User>> apiCallback) {
        // A null userId returns only the recent chats, with no requested user put in front.
        getChatsList(null, apiCallback);
    }

    @Override
    public void getChatMessages(final String userId, final ApiCallback<List<Tuple2<MessageModel, User>>> apiCallback) {
        new ApiAsyncTask<Void, Void, List<Tuple2<MessageModel, User>>>() {
            @Override
            protected List<Tuple2<MessageModel, User>> doInBackground2(Void... params) {
                List<MessageModel> messages = getChatMessages(userId);
                List<Tuple2<MessageModel, User>> res = null;
                // A failed query gives a null list, so the callback receives a null result.
                if (messages != null) {
                    res = new ArrayList<>();
                    List<String> ids = new ArrayList<>();
                    // Contact users are collected first so they are fetched in one batch lookup.
                    for (MessageModel message : messages)
                        if (message.type.equals("contact"))
                            ids.add(message.user_id);
                    List<UserModel> users = null;
                    if (!ids.isEmpty()) {
                        users = getUsersByIdsSameThread(ids, false).result;
                        if (users == null)
                            users = Collections.emptyList();
                    }
                    for (MessageModel message : messages) {
                        if (message.type.equals("contact")) {
                            UserModel user = findUserInList(message.user_id, users);
                            res.add(Tuple2.newInstance(message, userDbToGuiModel(user)));
                        } else {
                            LogHelper.i(TAG, "---------- comment API = " + message.comment);
                            res.add(Tuple2.newInstance(message, null));
                        }
                    }
                }
                return res;
            }

            @Override
            protected void onPostExecute(List<Tuple2<MessageModel, User>> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void deleteChat(final String userId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void... params) {
                deleteChats(Arrays.asList(userId));
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void deleteChats(final Collection<String> usersIds, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void... params) {
                deleteChats(usersIds);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void markUserMessagesRead(final String userId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void... params) {
                markUsersMessagesRead(Arrays.asList(userId), true);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (apiCallback != null)
                    apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void markUsersMessagesRead(
            final Collection<String> usersIds,
            final ApiCallback<Boolean> apiCallback
    ) {
        new ApiAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void... params) {
                markUsersMessagesRead(usersIds, true);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (apiCallback != null)
                    apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    // ========================================================================
    // Private methods
    // ========================================================================

    private List<User> getChatsListSameThread() {
        List<User> list;
        try {
            // The newest five chats by lastDateActivity. "0, 5" is offset 0 with a limit of 5
            // rows.
            List<ChatModel> chats = App.activeRecordBase.find(ChatModel.class, false, null, null, null, null,
                    CamelNotationHelper.toSQLName("lastDateActivity") + " DESC",
                    String.format(Locale.US, "0, %d", 5));
            list = new ArrayList<>(chats.size());
            for (ChatModel chat : chats) {
                // Chats whose user is not in the local users table are skipped, so the list can
                // hold fewer than five entries.
                UserModel um = UserModel.findById(chat.user_id);
                if (um != null) {
                    User user = userDbToGuiModel(um);
                    list.add(user);
                }
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
            // A query failure yields null rather than an empty list.
            list = null;
        }
        return list;
    }

    private void getChatsListSameThread(final String userId, final ApiCallback<List<User>> apiCallback) {
        final List<User> list = getChatsListSameThread();
        if (userId == null) {
            apiCallback.callback(ApiResult.newInstance(list));
        } else {
            getUserProfileSameThread(userId, new ApiCallback<User>() {
                @Override
                public void callback(ApiResult<User> result) {
                    if (result.result != null && !list.contains(result.result)) {
                        // The requested user goes first, the list stays limited to 5 chats
                        list.add(0, result.result);
                        // With five chats already present, adding the requested user makes six.
                        // The last one, which has the oldest activity, is dropped.
                        if (list.size() > 5)
                            list.remove(list.size() - 1);
                        // The requested user is registered as chat activity only when messages
                        // with them already exist.
                        if (!getChatMessages(userId).isEmpty()) {
                            LogHelper.i("api", "adding user to chats list in getChatsListSameThread");
                            registerChatActivity(Arrays.asList(userId), true);
                        }
                    }
                    apiCallback.callback(ApiResult.newInstance(list));
                }
            });
        }
    }

    private List<MessageModel> getChatMessages(String userId) {
        List<MessageModel> list = null;
        // This matches messages in both directions with this user. chatMessage is compared as the
        // text "true", and rows come back in _id order.
        String where = String.format(Locale.US, "(%s = ? OR %s = ?) AND %s = \"true\"",
                CamelNotationHelper.toSQLName("from_id"), CamelNotationHelper.toSQLName("to_id"),
                CamelNotationHelper.toSQLName("chatMessage"));
        try {
            list = App.activeRecordBase.find(MessageModel.class, false, where, new String[]{userId, userId}, null, null,
                    "_id", null);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void deleteChats(Collection<String> usersIds) {
        // An empty collection issues no statement at all, so no empty IN () list is ever built.
        if (!usersIds.isEmpty()) {
            String ids = "";
            for (String id : usersIds)
                ids = ids + ",\"" + String.valueOf(id).replace("\"", "\"\"") + "\"";
            ids = ids.substring(1);
            App.database.execute("DELETE FROM " + CamelNotationHelper.toSQLName(ChatModel.class.getSimpleName())
                    + " WHERE " + CamelNotationHelper.toSQLName("user_id") + " IN (" + ids + ")");
        }
    }

    // Keeps only the latest 100 chat messages with the given user
    private void deleteUserMessagesIfMoreThenShouldBe(String userId) {
        String where = String.format(Locale.US, "(%s = ? OR %s = ?) AND (%s = \"true\")",
                CamelNotationHelper.toSQLName("from_id"), CamelNotationHelper.toSQLName("to_id"),
                CamelNotationHelper.toSQLName("chatMessage"));
        try {
            // Sorted by date_create ascending, so index 0 is always the oldest message.
            List<MessageModel> list = App.activeRecordBase.find(MessageModel.class, false, where,
                    new String[]{userId, userId}, null, null, CamelNotationHelper.toSQLName("date_create"), null);
            // With 130 messages, the 30 oldest are deleted one at a time and 100 remain.
            while (list.size() > 100) {
                list.get(0).delete();
                list.remove(0);
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
    }

    private void markUsersMessagesRead(Collection<String> usersIds, boolean read) {
        ContentValues values = new ContentValues();
        // is_new is the inverse of read, so passing true clears the unread flag.
        values.put(CamelNotationHelper.toSQLName("is_new"), !read);
        for (String userId : usersIds) {
            // Only messages sent by that user are touched. Messages sent to them keep their flag.
            String where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("from_id"));
            App.database.update(CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()), values, where,
                    new String[]{userId});
            // The cached entry for this user is dropped so a stale copy is not served after the
            // update.
            mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
        }
        // The total is recomputed once, after all users are updated, and cached under its own key.
        int newMessagesCount = getNewMessagesCountInternal();
        mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), newMessagesCount);
        // The notification is cancelled only when no unread messages remain at all.
        if (newMessagesCount == 0)
            Notifications.cancelNewMessagesNotification();
        // One event is posted per user, and each carries the same overall total.
        for (String userId : usersIds)
            EventBus.getDefault().post(new MessagesReadEvent(userId, newMessagesCount));
    }

    private int getNewMessagesCount(String userId) {
        int res;
        // A null userId gives 0 with a warning and runs no query.
        if (userId == null) {
            LogHelper.w("api", "getNewMessagesCount invoked with userId == null");
            res = 0;
        } else {
            String where = String.format(Locale.US, "%s = ? AND %s = ?", CamelNotationHelper.toSQLName("from_id"),
                    CamelNotationHelper.toSQLName("is_new"));
            try {
                Cursor cursor = App.database.query(
                        CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()),
                        new String[]{"COUNT(_id) AS messages_count"},
                        where,
                        new String[]{userId, "true"});
                // A null cursor counts as 0. Otherwise COUNT yields exactly one row, so
                // moveToFirst lands on it.
                if (cursor == null) {
                    res = 0;
                } else {
                    cursor.moveToFirst();
                    res = cursor.getInt(0);
                    cursor.close();
                }
            } catch (ActiveRecordException e) {
                e.printStackTrace();
                res = 0;
            }
        }
        return res;
    }
}

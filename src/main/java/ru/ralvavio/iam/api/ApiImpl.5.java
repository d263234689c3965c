package ru.ralvavio.iam.api;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MyPhotoModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.WallUpdatedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Notifications;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.models.FeedCommentNotificationRestMessage;
import ru.ralvavio.iam.models.FeedLikeNotificationRestMessage;
import ru.ralvavio.iam.models.GiftRestMessage;
import ru.ralvavio.iam.models.InfoRestMessage;
import ru.ralvavio.iam.models.MyProfileRestMessage;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.ProfilePhotoLikeNotificationRestMessage;
import ru.ralvavio.iam.models.RestMessage;
import ru.ralvavio.iam.models.UpdateCirclesRestMessage;
import ru.ralvavio.iam.models.UpdateProfileRestMessage;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.models.UserProfilePhoto;
import ru.ralvavio.iam.models.UserProfileRestMessage;
import ru.ralvavio.iam.models.WallRestMessage;

@Singleton
public class ApiImpl implements Api {

    private String chatCurrentUser;

    private final MemCache mMemCache = new MemCache(500);

    // ============================================== сообщения =====================================

    private volatile long mLastTimeMessagesUpdated = 0L;

    /*
       возвращает количество полученных посланий
     */
    private int proccessMessages(List<RestMessage> messages, boolean updateLastId) {

        final ProfileModel profile = ProfileModel.getProfile();

        // Per-call state lives in this anonymous object so the helper methods can share it. It is
        // run once through proccess() right away.
        return new Object() {

            private boolean loadMyProfile = false;

            UserProfileSaver userProfileSaver = new UserProfileSaver();


            List<String> circlesToUpdate = new ArrayList<String>();
            int newMessagesCount = 0;

            // Only these types go through the chat path. Any other type is handled by
            // processIfNotMessage alone or ignored. None of them overlaps a type handled there, so
            // each message takes one path.
            boolean knownMessageType(String type) {
                if (type == null)
                    return false;
                if (type.equals("text") || type.equals("image") || type.equals("location") || type.equals("delivery_notification")
                        || type.equals("gift") || type.equals("system") || type.equals("contact") || type.equals("chat_error")
                        || type.equals("audio"))
                    return true;
                return false;
            }

            void processIfNotMessage(RestMessage restMessage) {
                if (restMessage.type.equals("public_profile")) {
                    UserProfileRestMessage profileRestMessage = (UserProfileRestMessage) restMessage;
                    if (profileRestMessage.profile == null)
                        return;
                    try {
                        userProfileSaver.saveUserProfileToDB(profileRestMessage.profile, null, false);
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (restMessage.type.equals("private_profile")) {
                    MyProfileRestMessage profileRestMessage = (MyProfileRestMessage) restMessage;
                    if (profileRestMessage.profile == null)
                        return;
                    // Our own profile is saved to the database, then cached, and only then
                    // broadcast, so listeners read the new copy.
                    Profile prof = jsonProfileToProfile(profileRestMessage.profile);
                    if (prof != null) {
                        saveProfileToDbSameThread(prof);
                        mMemCache.put(MemCacheKeys.getKey(Profile.class), prof);
                        sendBroadcastMyProfileChanged();
                    }
                    return;
                }
                if (restMessage.type.equals("update_profile")) {

                    UpdateProfileRestMessage updateProfileRestMessage = (UpdateProfileRestMessage) restMessage;

                    if (updateProfileRestMessage.users == null)
                        return;

                    for (UpdateProfileRestMessage.UpdateProfileMessageData userVersion : updateProfileRestMessage.users) {
                        if (userVersion.userId == null || userVersion.version == null)
                            continue;
                        // Our own id in update_profile is not saved as a user row. Instead our own
                        // profile is reloaded once after the batch, however many entries name us.
                        if (TextUtils.equals(profile.id, userVersion.userId)) {
                            loadMyProfile = true;
                            continue;
                        }
                        try {
                            // Only the id and version are known from this message.
                            UserProfile user = new UserProfile();
                            user.id = userVersion.userId;
                            user.version = userVersion.version;
                            userProfileSaver.saveUserProfileToDB(user, null, false);
                        } catch (ActiveRecordException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                // Circle ids from every update_circle message in the batch are collected and
                // handed to sHandler in one message at the end.
                if (restMessage.type.equals("update_circle")) {
                    UpdateCirclesRestMessage updateCirclesRestMessage = (UpdateCirclesRestMessage) restMessage;
                    if (updateCirclesRestMessage.circles == null)
                        return;
                    circlesToUpdate.addAll(updateCirclesRestMessage.circles);
                    return;
                }
                if (restMessage.type.equals("info")) {
                    InfoRestMessage infoRestMessage = (InfoRestMessage) restMessage;
                    Notifications.showInfoNotification(infoRestMessage.text);
                    return;
                }
                if (restMessage.type.equals("profile_photo_like_notification")) {
                    ProfilePhotoLikeNotificationRestMessage likeRestMessage = (ProfilePhotoLikeNotificationRestMessage) restMessage;
                    // событие пришло без получателя, отправителя или информации о фотографии - игнорируем
                    if (!TextUtils.equals(restMessage.to_id, profile.id) || restMessage.from_id == null || likeRestMessage.photo == null)
                        return;
                    try {
                        // найдем нашу фотографию, для которой это событие пришло
                        List<MyPhotoModel> photos = getMyPhotos();
                        for (MyPhotoModel dbPhoto : photos) {
                            // Photos are matched on the file-name part of the stored image URL.
                            // Only the first match is handled.
                            if (dbPhoto.image != null && TextUtils.equals(AppUtils.getUrlFileName(dbPhoto.image), likeRestMessage.photo.file)) {
                                // Like fields are overwritten only when likes are present, but the
                                // photo is saved either way.
                                if (likeRestMessage.photo.likes != null) {
                                    dbPhoto.likesCount = likeRestMessage.photo.likes.count;
                                    dbPhoto.likes = SQLHelper.arrayToString(likeRestMessage.photo.likes.users);
                                }
                                dbPhoto.save();

                                // The sender's profile is loaded on this thread. Without it, the
                                // notification is skipped.
                                User user = getUserProfileSameThread(restMessage.from_id).result;
                                if (user != null) {
                                    UserProfilePhoto photo = new UserProfilePhoto();
                                    photo.likes = likeRestMessage.photo.likes;
                                    photo.src = dbPhoto.src;
                                    photo.url = dbPhoto.image;

                                    Notifications.showPhotoLikeNotification(photo, user, dbPhoto.notificationId, profile.id);
                                }
                                break;
                            }
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }

                    return;
                }
                if (restMessage.type.equals("feed_like_notification")) {
                    FeedLikeNotificationRestMessage likeRestMessage = (FeedLikeNotificationRestMessage) restMessage;
                    // событие пришло без получателя, отправителя или информации о посте - игнорируем
                    if (!TextUtils.equals(restMessage.to_id, profile.id) || restMessage.from_id == null || likeRestMessage.feed == null)
                        return;
                    try {
                        // найдем наш пост, для которого это событие пришло
                        List<FeedModel> feeds = App.activeRecordBase.find(FeedModel.class,
                                CamelNotationHelper.toSQLName("mid") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?",
                                new String[]{likeRestMessage.feed.mid, "true"});
                        // Only the first post on the personal wall with this mid is handled.
                        for (FeedModel dbFeedItem : feeds) {
                            if (likeRestMessage.feed.likes != null) {
                                dbFeedItem.likesCount = likeRestMessage.feed.likes.count;
                                dbFeedItem.likes = SQLHelper.arrayToString(likeRestMessage.feed.likes.users);
                            }
                            dbFeedItem.save();

                            User user = getUserProfileSameThread(restMessage.from_id).result;
                            if (user != null)
                                Notifications.showFeedLikeNotification(dbFeedItem, user);

                            break;
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }

                    return;
                }
                if (restMessage.type.equals("comment_notification") || restMessage.type.equals("comment_reply_notification")) {
                    FeedCommentNotificationRestMessage commentRestMessage = (FeedCommentNotificationRestMessage) restMessage;
                    // событие пришло без получателя, отправителя или информации о посте - игнорируем
                    if (!TextUtils.equals(restMessage.to_id, profile.id) || restMessage.from_id == null || commentRestMessage.feed == null || commentRestMessage.feed.mid == null)
                        return;
                    try {
                        // найдем наш пост, для которого это событие пришло
                        List<FeedModel> feeds = App.activeRecordBase.find(FeedModel.class,
                                CamelNotationHelper.toSQLName("mid") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?",
                                new String[]{commentRestMessage.feed.mid, "true"});
                        // Only the first matching post gets a notification.
                        for (FeedModel dbFeedItem : feeds) {
                            User user = getUserProfileSameThread(restMessage.from_id).result;
                            if (user != null)
                                Notifications.showFeedCommentNotification(dbFeedItem, user);

                            break;
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }

                    return;
                }

                if (restMessage.type.equals("update_feed")) {
                    WallRestMessage wallRestMessage = (WallRestMessage) restMessage;
                    try {
                        List<FeedModel> list = App.activeRecordBase.find(FeedModel.class,
                                CamelNotationHelper.toSQLName("mid") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?",
                                new String[]{wallRestMessage.mid, "true"});
                        // WallUpdatedEvent is posted only when this mid is not yet on the personal
                        // wall. Posts that are already stored raise no event.
                        if (list.isEmpty())
                            EventBus.getDefault().post(new WallUpdatedEvent());
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (restMessage.type.equals("delete_my_feed")) {
                    WallRestMessage wallRestMessage = (WallRestMessage) restMessage;
                    // This deletes straight from the table named after FeedModel, inside the open
                    // transaction.
                    App.database.delete(CamelNotationHelper.toSQLName(FeedModel.class.getSimpleName()), CamelNotationHelper.toSQLName("mid") + " = ?",
                            new String[]{wallRestMessage.mid});
                    return;
                }
            }

            int proccess() {
                // The timestamp is set when processing starts, even for an empty list.
                mLastTimeMessagesUpdated = System.currentTimeMillis();
                // The transaction spans the message loop and the error-message deletions. Events,
                // notifications and network loads all run after endTransaction.
                App.database.beginTransaction();

                final Set<String> users = new HashSet<String>();
                final Set<String> fromUsers = new HashSet<String>();
                // Starting from the stored cursor means a batch without any uid writes the same
                // value back.
                String lastMessageId = Prefs.getStringProperty("LAST_RECEIVED_MESSAGE_ID");
                Set<String> usersForGifts = new HashSet<String>();

                // список uid'ов сообщений, которые после обработки нужно удалить, т.к. сервер сообщил об ошибке
                List<String> uidsToDelete = new LinkedList<String>();

                for (RestMessage restMessage : messages) {
                    if (restMessage.uid != null)
                        lastMessageId = restMessage.uid;
                    processIfNotMessage(restMessage);
                    if (knownMessageType(restMessage.type)) {

                        // The notification names our sent message through message_id. That message
                        // gets status 2 (delivered), and a delivered gift triggers a gift reload
                        // for its recipient.
                        if (restMessage.type.equals("delivery_notification")) {
                            try {
                                LogHelper.i("- TAG -", "Message delivered:" + restMessage.message_id);
                                List<MessageModel> list = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), restMessage.message_id);
                                if (!list.isEmpty()) {
                                    MessageModel m = list.get(0);
                                    m.delivery_status = 2;
                                    m.save();
                                    sendBroadcastMessageStatusChanged(m.getID(), m.delivery_status);

                                    // The gifts collected here are loaded and broadcast once per
                                    // batch, after the transaction.
                                    if (m.type.equals("gift"))
                                        usersForGifts.add(m.to_id);
                                    LogHelper.i("api", "delivered " + restMessage.message_id + " " + m.body);
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // иногда приходят битые сообщения от сервера, где from_id == to_id
                            if (restMessage.from_id.equals(restMessage.to_id)) {
                                LogHelper.e("api", "server response from_id == to_id == " + restMessage.from_id);
                                // lastMessageId has already passed this message, so it is not
                                // fetched again.
                                continue;
                            }

                            if (restMessage.type.equals("gift"))
                                usersForGifts.add(restMessage.to_id);

                            try {
                                List<MessageModel> list;

                                list = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), restMessage.uid);
                                // A message already stored under this uid is updated in place. It
                                // adds no user, no notification and no count, so refetched batches
                                // stay silent.
                                if (!list.isEmpty()) {
                                    MessageModel m = list.get(0);
                                    // Status only moves from 0 to 1 here. A message already marked
                                    // 2 (delivered) is not set back.
                                    if (m.delivery_status == 0) {
                                        m.delivery_status = 1; // Отправлено, но не доставлено (на момент получения сообщения)
                                        sendBroadcastMessageStatusChanged(m.getID(), m.delivery_status);
                                    }
                                    JsonHelper.copyFields(restMessage, m);
                                    if (restMessage.type.equals("gift"))
                                        giftRestToModel((GiftRestMessage) restMessage, m);
                                    m.save();
                                } else if (TextUtils.equals(restMessage.from_id, profile.id) || TextUtils.equals(restMessage.to_id, profile.id)) {

                                    // flag for skipping error messages that were already recived
                                    boolean repeatedError = false;

                                    // если получили сообщение об ошибке чата и этой ошибки у нас в таблице message нет
                                    // то сохраним ее,
                                    // если же ошибка у нас уже есть - прекратим обрабатывать такое сообщение
                                    if ("chat_error".equals((restMessage.type))) {
                                        // ищем уже обработанное сообщение с такой же ошибкой по message_id
                                        String where = CamelNotationHelper.toSQLName("type") + "=\"chat_error\"";
                                        where += " AND " + CamelNotationHelper.toSQLName("message_id") + "=?";
                                        List<MessageModel> errors = App.activeRecordBase.find(MessageModel.class, where,
                                                new String[]{String.valueOf(restMessage.message_id)});

                                        // если у нас уже есть такая ошибка - прекратим обрабатывать остальное
                                        if (!errors.isEmpty())
                                            repeatedError = true;
                                    }

                                    if (!repeatedError) {
                                        // Incoming messages add the sender to both users and
                                        // fromUsers. Outgoing ones add the recipient to users
                                        // only, so they get the profile check and trimming but no
                                        // notification.
                                        if (!restMessage.from_id.equals(profile.id)) {
                                            if (!restMessage.from_id.isEmpty()) {
                                                users.add(restMessage.from_id);
                                                fromUsers.add(restMessage.from_id);
                                            }
                                            users.add(restMessage.from_id);
                                            fromUsers.add(restMessage.from_id);

                                            // отдельно отслеживаем входящие сообщения от teamboat
                                            if (TextUtils.equals(restMessage.from_id, "5059a0a3242c9ae85a000197"))
                                                FlurryAgent.logEvent("Chat teamboat", AppUtils.getFlurryMap("Resieve a message", AppUtils.getFlurryGender(profile.sex)));
                                        } else {
                                            if (!restMessage.to_id.isEmpty())
                                                users.add(restMessage.to_id);
                                        }

                                        MessageModel dbMessage = App.activeRecordBase.newEntity(MessageModel.class);

                                        dbMessage.chatMessage = true;
                                        JsonHelper.copyFields(restMessage, dbMessage);
                                        if (restMessage.type.equals("gift"))
                                            giftRestToModel((GiftRestMessage) restMessage, dbMessage);
                                        if (!restMessage.from_id.equals(profile.id))
                                            dbMessage.is_new = true;
                                        else
                                            dbMessage.is_new = false;

                                        // Outgoing messages take their status from is_read: read
                                        // means 2, otherwise 1. Incoming ones keep whatever
                                        // copyFields set.
                                        if (restMessage.from_id.equals(profile.id))
                                            if (restMessage.is_read)
                                                dbMessage.delivery_status = 2; // Доставлено
                                            else
                                                dbMessage.delivery_status = 1; // Отправлено, но не доставлено (на момент получения сообщения)

                                        dbMessage.save();
                                        // Counts only newly inserted rows, chat_error rows
                                        // included. This is the method's return value.
                                        newMessagesCount++;

                                        // A new chat_error row is kept, and it marks this error as
                                        // seen for later batches. The message it refers to (uid
                                        // equal to its message_id) is deleted after the loop.
                                        if ("chat_error".equals((restMessage.type)) && restMessage.message_id != null) {
                                            uidsToDelete.add(restMessage.message_id);
                                        }
                                    }
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }


                // удаление полученных сообщений об ошибке, если они есть
                for (String uid : uidsToDelete) {
                    // Only the first row with this uid is deleted.
                    try {
                        List<MessageModel> messagesWithId = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), uid);
                        if (!messagesWithId.isEmpty()) {
                            messagesWithId.get(0).delete();
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }
                }


                App.database.setTransactionSuccessful();

                App.database.endTransaction();


                // The read cursor moves here only when the batch stored no chat message from or to
                // another user. Otherwise it moves only after every such user's profile has loaded
                // (see below). That way messages are fetched again while a sender's profile is
                // still missing.
                if (users.isEmpty() && updateLastId) {
                    Prefs.addStringProperty("LAST_RECEIVED_MESSAGE_ID", lastMessageId);
                }


                // The new-message count is cached twice: here, and again after messages of unknown
                // users are deleted, so the final value leaves those out.
                mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), getNewMessagesCountInternal());

                List<UserModel> dbsUsers = getUsersByIdsSameThread(users, false).result;
                List<UserModel> dbUsers = new ArrayList<>();
                if (dbsUsers != null) {
                    boolean allLoaded = true;
                    for (UserModel user : dbsUsers) {
                        if (user.m_notLoadedProfile)
                            allLoaded = false;
                        else
                            dbUsers.add(user);
                    }
                    // If any user still has m_notLoadedProfile set, the cursor stays put and the
                    // batch comes back on the next fetch. Messages already stored are then found
                    // by uid and updated, not inserted twice.
                    if (allLoaded && updateLastId) {

                        Prefs.addStringProperty("LAST_RECEIVED_MESSAGE_ID", lastMessageId);
                    }
                } else {
                    for (String id : users) {
                        UserModel user = UserModel.findById(id);
                        if (user != null) dbUsers.add(user);
                    }
                    // если не смогли получить список из сервера то мы не двигаем курсор
                }

                for (UserModel user : dbUsers) {
                    // The cached User entry is dropped so the next read reflects the new messages.
                    mMemCache.remove(MemCacheKeys.getKey(User.class, user.id));
                    int messageNumber = getNewMessagesCount(user.id);
                    EventBus.getDefault().post(new MessagesArrivedEvent(user.id, messageNumber));
                    // Old messages are trimmed after the arrival event has been posted.
                    deleteUserMessagesIfMoreThenShouldBe(user.id);
                }

                if (!usersForGifts.isEmpty()) {
                    LogHelper.i("api", "load gifts " + usersForGifts);
                    loadGifts(usersForGifts);
                    sendBroadcastGiftsChaged(usersForGifts);
                }

                List<String> ids = new ArrayList<>();
                for (UserModel user : dbUsers) {
                    ids.add(user.id);
                }
                // Chat activity is registered only for users whose profiles loaded.
                registerChatActivity(ids, true);

                for (String id : users) {
                    boolean inDb = false;
                    for (UserModel u : dbUsers) {
                        if (u.id.equals(id)) {
                            inDb = true;
                            break;
                        }
                    }
                    // Users whose profile could not be loaded, or is still marked not loaded, lose
                    // all their messages in both directions. They are also dropped from fromUsers,
                    // so they never cause a notification.
                    if (!inDb) {
                        fromUsers.remove(id);
                        // мы не смогли получить данные о пользователе - удаляем его сообщения
                        String where = String.format(Locale.US, "%s = ? OR %s = ?", CamelNotationHelper.toSQLName("from_id"), CamelNotationHelper.toSQLName("to_id"));
                        try {
                            App.activeRecordBase.delete(MessageModel.class, where, new String[]{id, id});
                        } catch (ActiveRecordException e) {
                            e.printStackTrace();
                        }
                    }
                }

                mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), getNewMessagesCountInternal());

                if (!fromUsers.isEmpty()) {
                    LogHelper.i("api", "before sending notification chatCurrentUser = [" + chatCurrentUser + "]");
                    // With the latest-messages screen open, only a sound plays. Otherwise the
                    // notification is skipped only when a single user sent messages and that
                    // user's chat is open. For example, fromUsers {A} with chatCurrentUser A gives
                    // nothing, while {A, B} always notifies.
                    if ("CHAT_LATEST_MESSAGES".equals(chatCurrentUser))
                        Notifications.makeSound();
                    else {
                        // HashSet order is arbitrary, so this element only matters when the set
                        // holds one id.
                        String userId = fromUsers.toArray()[0].toString();
                        if (fromUsers.size() > 1 || !userId.equals(chatCurrentUser))
                            Notifications.updateNewMessagesNotification();
                    }
                }

                // Broadcasts and profile loads for senders collected by userProfileSaver run after
                // the transaction has ended.
                userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();

                if (!circlesToUpdate.isEmpty()) {
                    sHandler.obtainMessage(2, circlesToUpdate).sendToTarget();
                }
                if (loadMyProfile) {
                    getMyProfileSameThread(true, null);
                }

                return newMessagesCount;
            }
        }.proccess();
    }

}

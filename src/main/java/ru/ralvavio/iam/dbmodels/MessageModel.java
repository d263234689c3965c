/*
 * ActiveRecord row, also Serializable, for one message of any kind. The type field decides which
 * of the many optional fields are meaningful, ranging from text and media to likes, comments,
 * gifts and profile updates. Consts holds the string values for type and the int values for
 * delivery_status.
 */
package ru.ralvavio.iam.dbmodels;

import java.io.Serializable;

import org.torvebex.activerecord.ActiveRecordBase;

public class MessageModel extends ActiveRecordBase implements Serializable {

    public static class Consts {
        /**
         * Values compared against the type field. Several differ from their constant names, e.g.
         * TYPE_DELETE_COMMENT is "remove_comment", TYPE_UPDATE_CIRCLES is "update_circle" and
         * TYPE_DELETE_MY_FEED is "delete_my_feed", so always match through these constants.
         */
        public static final String TYPE_GIFT = "gift";
        public static final String TYPE_CHAT_ERROR = "chat_error";
        public static final String TYPE_COMMAND = "command";
        public static final String TYPE_DELETE_COMMENT = "remove_comment";
        public static final String TYPE_ADD_COMMENT = "add_comment";
        public static final String TYPE_ADD_FEED = "add_feed";
        public static final String TYPE_AUDIO = "audio";
        public static final String TYPE_VIDEO = "video";
        public static final String TYPE_IMAGE = "image";
        public static final String TYPE_TEXT = "text";
        public static final String TYPE_CONTACT = "contact";
        public static final String TYPE_LOCATION = "location";
        public static final String TYPE_PRIVATE_PROFILE = "private_profile";
        public static final String TYPE_PUBLIC_PROFILE = "public_profile";
        public static final String TYPE_INFO = "info";
        public static final String TYPE_UPDATE_PROFILE = "update_profile";
        public static final String TYPE_UPDATE_FEED = "update_feed";
        public static final String TYPE_DELETE_FEED = "delete_feed";
        public static final String TYPE_DELETE_MY_FEED = "delete_my_feed";
        public static final String TYPE_UPDATE_CIRCLES = "update_circle";
        public static final String TYPE_SYSTEM = "system";
        public static final String TYPE_LIKE = "like";
        public static final String TYPE_UNLIKE = "unlike";
        public static final String TYPE_COMMENT_NOTIFICATION = "comment_notification";
        public static final String TYPE_COMMENT_REPLY_NOTIFICATION = "comment_reply_notification";
        public static final String TYPE_FEED_LIKE_NOTIFICATION = "feed_like_notification";
        public static final String TYPE_PROFILE_PHOTO_LIKE_NOTIFICATION = "profile_photo_like_notification";
        public static final String TYPE_COMPLAIN_FEED = "complain_feed";
        public static final String TYPE_COMPLAIN_COMMENT = "complain_comment";
        public static final String TYPE_DELIVERY_NOTIFICATION = "delivery_notification";

        /**
         * Values for delivery_status. A new row's int field starts at 0, which is
         * DELIVERY_STATUS_NOT_SENT, so an unset status reads as not sent.
         */
        public static final int DELIVERY_STATUS_NOT_SENT = 0;
        public static final int DELIVERY_STATUS_SENT = 1;
        public static final int DELIVERY_STATUS_DELIVERIED = 2;
    }

    public String from_id;
    public String user_id;
    public String to_id;
    public String message_id;
    public String uid;
    public String type;
    /**
     * A boxed Long, so unlike the primitive fields it can be null when unset.
     */
    public Long bytes;
    public String url;
    public String src;
    public String text;
    public String avatar;
    public String body;
    public String pre;
    public int duration;
    public String phone;
    public String point;
    /**
     * Explicitly 0, which is also the Java default for a long field.
     */
    public long date_create = 0;
    public boolean is_new;
    public String error;
    public String localMediaUri;
    public boolean chatMessage;
    public boolean mediaStoredInMediaStorage;
    public String like_type;
    public String object_type;
    public String object_id;
    public String comment;
    public String social;

    public boolean mediaViewed;
    /**
     * Holds one of the DELIVERY_STATUS_ constants from Consts.
     */
    public int delivery_status;

    public String gift_id;
    /**
     * Stored as an int, like GiftModel.privateGift, rather than a boolean.
     */
    public int privateGift;
}

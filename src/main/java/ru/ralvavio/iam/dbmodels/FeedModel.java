/*
 * ActiveRecord row for a feed entry, holding author, text and photo data, like and comment
 * counters, state flags, distance and a creation date.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class FeedModel extends ActiveRecordBase {

    public boolean uploadedToServer;
    public String mid;
    public String user_id;
    public String type;
    public String id;
    public String fdata_text;
    public String fdata_photo;
    public String data;
    /**
     * likes is kept as a String beside the separate numeric likesCount; the two are stored
     * independently.
     */
    public String likes;
    public int likesCount;
    public boolean deleted;
    public boolean inCircles;
    public int commentsCount;
    public boolean personalWall;
    public long distance;
    public long date_create;

    /**
     * String values for the type field. Some constant names differ from their values, e.g.
     * STATUS_CHANGED is "status_change" and USER_PROFESSION is "profession_change", so compare
     * against the constants, not names derived from them.
     */
    public static class Consts {
        public static final class Type {
            public static final String WALL = "wall";
            public static final String USER_FIGURE = "user_figure";
            public static final String NEW_PHOTO = "new_photo";
            public static final String NEW_INTEREST = "new_interest";
            public static final String SET_AVATAR = "set_avatar";
            public static final String STATUS_CHANGED = "status_change";
            public static final String USER_PROFESSION = "profession_change";
            public static final String USER_ABOUT = "about_change";
            public static final String USER_INTRO = "user_intro";
        }
    }
}

/*
 * Maps keys for UI elements to drawable, style and colour resources, choosing among four colour
 * variants by the integer theme read from preferences. The key constants index a static table
 * filled once when the class loads. Every key holds four drawable IDs ordered red, blue, green,
 * yellow, so a theme value of 1 to 4 selects the entry at theme minus one. getDrawableResId reads
 * that table, while getThemeResId, getUserNotesButtonActive and getThemeColor pick their resources
 * with their own branches on the same theme value. Every method calls getCurrentTheme on each call
 * rather than keeping the value, so a theme change applies to the next lookup.
 */
package ru.ralvavio.iam.helpers;

import android.content.Context;
import android.util.SparseArray;

import ru.ralvavio.iam.R;

/**
 * Holds no instance state; every member is static.
 */
public class ThemeHelper {
    /**
     * Keys into resourcesList. The numbers only need to be distinct, because SparseArray finds
     * entries by value, not by declaration order. Adding a key needs a matching put in the static
     * block, or getDrawableResId throws for it.
     */
    public static final int SIGNING_SEX_FEMALE_ON = 0;
    public static final int SIGNING_SEX_MALE_ON = 1;
    public static final int DASHBOARD_FRIENDS_LIST_BUTTON = 2;
    public static final int DASHBOARD_NEARBY_LIST_BUTTON = 3;
    public static final int DASHBOARD_CIRCLE_LIST_BUTTON = 4;
    /**
     * These two keys take 11 and 12 although they are declared among the dashboard keys, so the
     * values do not follow declaration order. A new key must take a number not already used, such
     * as 40, or its put would replace an existing entry.
     */
    public static final int DASHBOARD_INTERESTS_LIST_BUTTON = 11;
    public static final int DASHBOARD_SYSTEM_LIST_BUTTON = 12;
    public static final int CIRCLES_CHECK_BOX = 5;
    public static final int CIRCLES_ICON = 6;
    public static final int CIRCLES_ADD = 7;
    public static final int ENTER_AUTH_CODE_ICON = 8;
    public static final int SOCIAL_NETWORKS_DIALOG_ICON = 9;
    public static final int INTERESTS_ICON = 10;
    public static final int INTEREST_FILTER_CHECKBOX = 13;
    public static final int RETRY_SEND_MESSAGE_BUTTON = 14;
    public static final int SHARE_DIALOD_LOCAL = 15;
    public static final int SHARE_DIALOD_OTHER = 16;
    public static final int MESSAGE_STOP_PLAYBACK_BTN = 17;
    public static final int MESSAGE_PLAYBACK_BTN = 18;
    public static final int CHAT_TEXT_BALLON_SINGLE_LINE = 19;
    public static final int CHAT_TEXT_BALLON_MULTIPLE_LINES = 20;
    public static final int PROFILE_ADD_PHOTO_BTN = 21;
    public static final int LIKE_PHOTO_BTN_ACTIVE = 22;
    public static final int LIKE_PHOTO_MORE_USERS_BTN = 23;
    public static final int EVENTS_TYPE_NEW_INTERESTS = 24;
    public static final int EVENTS_TYPE_NEW_PHOTO = 25;
    public static final int EVENTS_TYPE_WALL = 26;
    public static final int EVENTS_TYPE_STATUS_CHANGED = 27;
    public static final int EVENTS_TYPE_USER_ABOUT = 28;
    public static final int EVENTS_TYPE_USER_INTRO = 29;
    public static final int EVENTS_TYPE_USER_PROFESSION = 30;
    public static final int LIKE_BTN_ACTIVE = 31;
    /**
     * The *_FILTER keys 32 to 38 get their own entries, and most of them reuse the same icon
     * drawables as the matching event-type keys 24 to 30.
     */
    public static final int EVENTS_TYPE_NEW_INTERESTS_FILTER = 32;
    public static final int EVENTS_TYPE_NEW_PHOTO_FILTER = 33;
    public static final int EVENTS_TYPE_WALL_FILTER = 34;
    public static final int EVENTS_TYPE_STATUS_CHANGED_FILTER = 35;
    public static final int EVENTS_TYPE_USER_ABOUT_FILTER = 36;
    public static final int EVENTS_TYPE_USER_INTRO_FILTER = 37;
    public static final int EVENTS_TYPE_USER_PROFESSION_FILTER = 38;
    public static final int SHARE_FRIEND_BUTTON = 39;

    /**
     * Table from key to resources, where each value is a four-element array indexed by theme minus
     * one: 0 red, 1 blue, 2 green, 3 yellow, going by the resource names. It is filled only in the
     * static initializer below and read only by getDrawableResId, so the code here does not change
     * it after class loading.
     */
    private static SparseArray<int[]> resourcesList = new SparseArray<int[]>();

    static {
        // Each put must list exactly four IDs in the order red, blue, green, yellow. A shorter
        // array would make getDrawableResId throw ArrayIndexOutOfBoundsException for the higher
        // themes, and a different order would show the wrong colour.
        resourcesList.put(SIGNING_SEX_FEMALE_ON, new int[]{R.drawable.signin_sex_female_on_red,
                R.drawable.signin_sex_female_on_blue,
                R.drawable.signin_sex_female_on_green,
                R.drawable.signin_sex_female_on_yellow});

        resourcesList.put(SIGNING_SEX_MALE_ON, new int[]{R.drawable.signin_sex_male_on_red,
                R.drawable.signin_sex_male_on_blue,
                R.drawable.signin_sex_male_on_green,
                R.drawable.signin_sex_male_on_yellow});

        resourcesList.put(DASHBOARD_FRIENDS_LIST_BUTTON, new int[]{R.drawable.dashboard_friends_list_button_red,
                R.drawable.dashboard_friends_list_button_blue,
                R.drawable.dashboard_friends_list_button_green,
                R.drawable.dashboard_friends_list_button_yellow});

        resourcesList.put(DASHBOARD_NEARBY_LIST_BUTTON, new int[]{R.drawable.dashboard_nearby_list_button_red,
                R.drawable.dashboard_nearby_list_button_blue,
                R.drawable.dashboard_nearby_list_button_green,
                R.drawable.dashboard_nearby_list_button_yellow});

        resourcesList.put(DASHBOARD_CIRCLE_LIST_BUTTON, new int[]{R.drawable.dashboard_circle_list_button_red,
                R.drawable.dashboard_circle_list_button_blue,
                R.drawable.dashboard_circle_list_button_green,
                R.drawable.dashboard_circle_list_button_yellow});

        resourcesList.put(CIRCLES_CHECK_BOX, new int[]{R.drawable.circles_check_on_red,
                R.drawable.circles_check_on_blue,
                R.drawable.circles_check_on_green,
                R.drawable.circles_check_on_yellow});

        resourcesList.put(CIRCLES_ICON, new int[]{R.drawable.circles_icon_red,
                R.drawable.circles_icon_blue,
                R.drawable.circles_icon_green,
                R.drawable.circles_icon_yellow});

        resourcesList.put(CIRCLES_ADD, new int[]{R.drawable.circles_add_red,
                R.drawable.circles_add_blue,
                R.drawable.circles_add_green,
                R.drawable.circles_add_yellow});

        resourcesList.put(ENTER_AUTH_CODE_ICON, new int[]{R.drawable.first_auth_dialog_code_title_red,
                R.drawable.first_auth_dialog_code_title_blue,
                R.drawable.first_auth_dialog_code_title_green,
                R.drawable.first_auth_dialog_code_title_yellow});

        resourcesList.put(SOCIAL_NETWORKS_DIALOG_ICON, new int[]{R.drawable.first_auth_dialog_social_title_red,
                R.drawable.first_auth_dialog_social_title_blue,
                R.drawable.first_auth_dialog_social_title_green,
                R.drawable.first_auth_dialog_social_title_yellow});

        resourcesList.put(INTERESTS_ICON, new int[]{R.drawable.interests_icon_red,
                R.drawable.interests_icon_blue,
                R.drawable.interests_icon_green,
                R.drawable.interests_icon_yellow});

        resourcesList.put(DASHBOARD_INTERESTS_LIST_BUTTON, new int[]{R.drawable.dashboard_interests_list_button_red,
                R.drawable.dashboard_interests_list_button_blue,
                R.drawable.dashboard_interests_list_button_green,
                R.drawable.dashboard_interests_list_button_yellow});

        resourcesList.put(DASHBOARD_SYSTEM_LIST_BUTTON, new int[]{R.drawable.dashboard_system_list_button_red,
                R.drawable.dashboard_system_list_button_blue,
                R.drawable.dashboard_system_list_button_green,
                R.drawable.dashboard_system_list_button_yellow});

        resourcesList.put(INTEREST_FILTER_CHECKBOX, new int[]{R.drawable.interests_filter_checkbox_red,
                R.drawable.interests_filter_checkbox_blue,
                R.drawable.interests_filter_checkbox_green,
                R.drawable.interests_filter_checkbox_yellow});

        resourcesList.put(RETRY_SEND_MESSAGE_BUTTON, new int[]{R.drawable.retry_send_message_button_red,
                R.drawable.retry_send_message_button_blue,
                R.drawable.retry_send_message_button_green,
                R.drawable.retry_send_message_button_yellow});

        resourcesList.put(SHARE_DIALOD_LOCAL, new int[]{R.drawable.share_dialog_local_red,
                R.drawable.share_dialog_local_blue,
                R.drawable.share_dialog_local_green,
                R.drawable.share_dialog_local_yellow});

        resourcesList.put(SHARE_DIALOD_OTHER, new int[]{R.drawable.share_dialog_other_red,
                R.drawable.share_dialog_other_blue,
                R.drawable.share_dialog_other_green,
                R.drawable.share_dialog_other_yellow});

        resourcesList.put(MESSAGE_STOP_PLAYBACK_BTN, new int[]{R.drawable.message_stop_playback_btn_red,
                R.drawable.message_stop_playback_btn_blue,
                R.drawable.message_stop_playback_btn_green,
                R.drawable.message_stop_playback_btn_yellow});

        resourcesList.put(MESSAGE_PLAYBACK_BTN, new int[]{R.drawable.message_playback_btn_red,
                R.drawable.message_playback_btn_blue,
                R.drawable.message_playback_btn_green,
                R.drawable.message_playback_btn_yellow});

        resourcesList.put(CHAT_TEXT_BALLON_SINGLE_LINE, new int[]{R.drawable.chat_text_ballon_single_line_red,
                R.drawable.chat_text_ballon_single_line_blue,
                R.drawable.chat_text_ballon_single_line_green,
                R.drawable.chat_text_ballon_single_line_yellow});

        resourcesList.put(CHAT_TEXT_BALLON_MULTIPLE_LINES, new int[]{R.drawable.chat_text_ballon_multiple_lines_red,
                R.drawable.chat_text_ballon_multiple_lines_blue,
                R.drawable.chat_text_ballon_multiple_lines_green,
                R.drawable.chat_text_ballon_multiple_lines_yellow});

        resourcesList.put(PROFILE_ADD_PHOTO_BTN, new int[]{R.drawable.profile_add_photo_btn_red,
                R.drawable.profile_add_photo_btn_blue,
                R.drawable.profile_add_photo_btn_green,
                R.drawable.profile_add_photo_btn_yellow});

        resourcesList.put(LIKE_PHOTO_BTN_ACTIVE, new int[]{R.drawable.like_photo_btn_active_red,
                R.drawable.like_photo_btn_active_blue,
                R.drawable.like_photo_btn_active_green,
                R.drawable.like_photo_btn_active_yellow});

        resourcesList.put(LIKE_PHOTO_MORE_USERS_BTN, new int[]{R.drawable.like_photo_more_users_btn_red,
                R.drawable.like_photo_more_users_btn_blue,
                R.drawable.like_photo_more_users_btn_green,
                R.drawable.like_photo_more_users_btn_yellow});

        // LIKE_BTN_ACTIVE (31) is registered here among the keys in the 20s; the order of the puts
        // does not matter because entries are found by key.
        resourcesList.put(LIKE_BTN_ACTIVE, new int[]{R.drawable.likes_button_liked_bg_red,
                R.drawable.likes_button_liked_bg_blue,
                R.drawable.likes_button_liked_bg_green,
                R.drawable.likes_button_liked_bg_yellow});

        resourcesList.put(EVENTS_TYPE_NEW_INTERESTS, new int[]{R.drawable.events_ic_new_interest_red,
                R.drawable.events_ic_new_interest_blue,
                R.drawable.events_ic_new_interest_green,
                R.drawable.events_ic_new_interest_yellow});

        resourcesList.put(EVENTS_TYPE_NEW_PHOTO, new int[]{R.drawable.events_ic_new_photo_red,
                R.drawable.events_ic_new_photo_blue,
                R.drawable.events_ic_new_photo_green,
                R.drawable.events_ic_new_photo_yellow});

        resourcesList.put(EVENTS_TYPE_WALL, new int[]{R.drawable.events_ic_wall_red,
                R.drawable.events_ic_wall_blue,
                R.drawable.events_ic_wall_green,
                R.drawable.events_ic_wall_yellow});

        resourcesList.put(EVENTS_TYPE_STATUS_CHANGED, new int[]{R.drawable.events_ic_status_change_red,
                R.drawable.events_ic_status_change_blue,
                R.drawable.events_ic_status_change_green,
                R.drawable.events_ic_status_change_yellow});

        resourcesList.put(EVENTS_TYPE_USER_ABOUT, new int[]{R.drawable.events_ic_user_about_red,
                R.drawable.events_ic_user_about_blue,
                R.drawable.events_ic_user_about_green,
                R.drawable.events_ic_user_about_yellow});

        resourcesList.put(EVENTS_TYPE_USER_INTRO, new int[]{R.drawable.events_ic_user_intro_red,
                R.drawable.events_ic_user_intro_blue,
                R.drawable.events_ic_user_intro_green,
                R.drawable.events_ic_user_intro_yellow});

        resourcesList.put(EVENTS_TYPE_USER_PROFESSION, new int[]{R.drawable.events_ic_user_profession_red,
                R.drawable.events_ic_user_profession_blue,
                R.drawable.events_ic_user_profession_green,
                R.drawable.events_ic_user_profession_yellow});

        // These filter entries point at the same drawables as the event-type entries above, so a
        // filter icon and its event icon change colour together.
        resourcesList.put(EVENTS_TYPE_NEW_INTERESTS_FILTER, new int[]{R.drawable.events_ic_new_interest_red,
                R.drawable.events_ic_new_interest_blue,
                R.drawable.events_ic_new_interest_green,
                R.drawable.events_ic_new_interest_yellow});

        resourcesList.put(EVENTS_TYPE_NEW_PHOTO_FILTER, new int[]{R.drawable.events_ic_new_photo_red,
                R.drawable.events_ic_new_photo_blue,
                R.drawable.events_ic_new_photo_green,
                R.drawable.events_ic_new_photo_yellow});

        // Unlike the other filter keys, the wall filter uses the events_ic_new_wall set rather
        // than the events_ic_wall set used by EVENTS_TYPE_WALL.
        resourcesList.put(EVENTS_TYPE_WALL_FILTER, new int[]{R.drawable.events_ic_new_wall_red,
                R.drawable.events_ic_new_wall_blue,
                R.drawable.events_ic_new_wall_green,
                R.drawable.events_ic_new_wall_yellow});

        resourcesList.put(EVENTS_TYPE_STATUS_CHANGED_FILTER, new int[]{R.drawable.events_ic_status_change_red,
                R.drawable.events_ic_status_change_blue,
                R.drawable.events_ic_status_change_green,
                R.drawable.events_ic_status_change_yellow});

        resourcesList.put(EVENTS_TYPE_USER_ABOUT_FILTER, new int[]{R.drawable.events_ic_user_about_red,
                R.drawable.events_ic_user_about_blue,
                R.drawable.events_ic_user_about_green,
                R.drawable.events_ic_user_about_yellow});

        resourcesList.put(EVENTS_TYPE_USER_INTRO_FILTER, new int[]{R.drawable.events_ic_user_intro_red,
                R.drawable.events_ic_user_intro_blue,
                R.drawable.events_ic_user_intro_green,
                R.drawable.events_ic_user_intro_yellow});

        resourcesList.put(EVENTS_TYPE_USER_PROFESSION_FILTER, new int[]{R.drawable.events_ic_user_profession_red,
                R.drawable.events_ic_user_profession_blue,
                R.drawable.events_ic_user_profession_green,
                R.drawable.events_ic_user_profession_yellow});
        
        // SHARE_FRIEND_BUTTON (39) is the highest key in use, and with it every constant declared
        // above has an entry in the table.
        resourcesList.put(SHARE_FRIEND_BUTTON,new int[]{R.drawable.share_friends_bt_bg_red,
                R.drawable.share_friends_bt_bg_blue,
                R.drawable.share_friends_bt_bg_green,
                R.drawable.share_friends_bt_bg_yellow});
    }

    /**
     * Returns the drawable ID for a key in the current colour theme. For example, key CIRCLES_ICON
     * with theme 3 reads the array at index 2 and returns circles_icon_green.
     */
    public static int getDrawableResId(final int key) {
        // SparseArray.get returns null for a key that was never put, and that null is the only
        // check that the key is valid.
        final int[] array = resourcesList.get(key);

        if (array == null) {
            // An unknown key fails at once with an IllegalArgumentException instead of returning a
            // default drawable, so callers must pass one of the constants above.
            throw new IllegalArgumentException("key is invalid");
        }

        int theme = getCurrentTheme();

        // Fall back to the first theme when the stored value is out of range
        if (theme < 1 || theme > 4) {
            theme = 1;
        }

        // Subtracting one turns the 1-based theme into the 0-based array index. After the range
        // check the index is always 0 to 3, so stored values of 0 and 7 both yield the red entry.
        return array[theme - 1];
    }

    /**
     * Reads the stored theme under the "current_color_theme" key on each call. The methods here
     * treat 1 to 4 as red, blue, green and yellow; what comes back for a missing key depends on
     * Prefs.
     */
    public static int getCurrentTheme() {
        return Prefs.getIntProperty("current_color_theme");
    }

    /**
     * Returns a style ID in the colour of the current theme. With dialogMode false it comes from
     * the full-screen Theme_* or Theme_Dark_* family; with dialogMode true it comes from the
     * Theme_iAmDialog_Light_* family.
     */
    public static int getThemeResId(final boolean darkTheme, final boolean dialogMode) {
        int theme = getCurrentTheme();

        int id = R.style.Theme_iAmDialog_Light_Red;

        // This first block sets the red style for the chosen mode. That style stays as the result
        // when the theme is outside 1 to 4 and no switch case below matches.
        if (dialogMode) {
            if (darkTheme) {
                id = R.style.Theme_iAmDialog_Light_Red;
            } else {
                id = R.style.Theme_iAmDialog_Light_Red;
            }
        } else {
            if (darkTheme) {
                id = R.style.Theme_Dark_Red;
            } else {
                id = R.style.Theme_Red;
            }
        }

        if (!dialogMode) {
            // Example: dialogMode false, darkTheme true and theme 2 give Theme_Dark_Blue. Theme 5
            // matches no case and returns Theme_Dark_Red from the block above.
            switch (theme) {
                case 1:
                    // In full-screen mode darkTheme chooses between the Theme_Dark_* and Theme_*
                    // variants of the same colour.
                    if (darkTheme) {
                        id = R.style.Theme_Dark_Red;
                    } else {
                        id = R.style.Theme_Red;
                    }
                    break;
                case 2:
                    if (darkTheme) {
                        id = R.style.Theme_Dark_Blue;
                    } else {
                        id = R.style.Theme_Blue;
                    }
                    break;
                case 3:
                    if (darkTheme) {
                        id = R.style.Theme_Dark_Green;
                    } else {
                        id = R.style.Theme_Green;
                    }
                    break;
                case 4:
                    if (darkTheme) {
                        id = R.style.Theme_Dark_Yellow;
                    } else {
                        id = R.style.Theme_Yellow;
                    }
                    break;
            }
        } else {
            // In dialog mode each case assigns the same light dialog style for both darkTheme
            // values, so the result depends only on the theme.
            switch (theme) {
                case 1:
                    if (darkTheme) {
                        id = R.style.Theme_iAmDialog_Light_Red;
                    } else {
                        id = R.style.Theme_iAmDialog_Light_Red;
                    }
                    break;
                case 2:
                    if (darkTheme) {
                        id = R.style.Theme_iAmDialog_Light_Blue;
                    } else {
                        id = R.style.Theme_iAmDialog_Light_Blue;
                    }
                    break;
                case 3:
                    if (darkTheme) {
                        id = R.style.Theme_iAmDialog_Light_Green;
                    } else {
                        id = R.style.Theme_iAmDialog_Light_Green;
                    }
                    break;
                case 4:
                    if (darkTheme) {
                        id = R.style.Theme_iAmDialog_Light_Yellow;
                    } else {
                        id = R.style.Theme_iAmDialog_Light_Yellow;
                    }
                    break;
            }
        }

        return id;
    }

    /**
     * Returns the active user-notes button drawable for the current theme. Theme 1 and any value
     * outside 1 to 4 give red, because the starting value is kept when no check matches. The
     * checks are separate ifs rather than else-ifs, but at most one can match because theme holds
     * a single value.
     */
    public static int getUserNotesButtonActive() {
        int theme = getCurrentTheme();
        int id = R.drawable.user_notes_imagebutton_active_red;

        if (theme == 1) {
            id = R.drawable.user_notes_imagebutton_active_red;
        }

        if (theme == 2) {
            id = R.drawable.user_notes_imagebutton_active_blue;
        }

        if (theme == 3) {
            id = R.drawable.user_notes_imagebutton_active_green;
        }

        if (theme == 4) {
            id = R.drawable.user_notes_imagebutton_active_yellow;
        }

        return id;
    }

    /**
     * Resolves the skin colour for the current theme through the context's resources. Unlike the
     * other methods here, it returns the colour value itself rather than a resource ID. The
     * context is dereferenced, so it must not be null, and any theme outside 1 to 4 gives the red
     * skin colour.
     */
    public static int getThemeColor(final Context context) {
        int theme = getCurrentTheme();
        int color = R.color.skin_red;

        switch (theme) {
            case 1:
                color = R.color.skin_red;
                break;
            case 2:
                color = R.color.skin_blue;
                break;
            case 3:
                color = R.color.skin_green;
                break;
            case 4:
                color = R.color.skin_yellow;
                break;
        }

        return context.getResources().getColor(color);
    }
}

package ru.ralvavio.iam;

/**
 * Groups app-wide constants: keys for stored settings, limits for profile fields, unit-conversion
 * factors, distance tables for radii, photo settings and small nested groups of codes. Only
 * DEFAULT_FEED_RADIUS_KEY is derived from another member, the meter table's length; every other
 * member is a literal.
 */
public class Consts {
	public static final String TEAM_BOT_ID = "5059a0a3242c9ae85a000197";
	public static final String PREFS_LATITUDE = "loc_latitude";
	public static final String PREFS_LONGTITUDE = "loc_longitude";
	public static final String PREFS_CLIENT_ID = "client_id";
	public static final int MAX_EVENTS_IN_PROFILE = 1;
	public static final int USER_NOTE_MAX_LENGTH = 200;
	public static final int USER_AGE_MIN = 16;
	public static final int USER_AGE_MAX = 99;
	public static final int USER_MAX_PHOTOS=10;
	/**
	 * Weight runs from 39 to 150 kg and height from 139 to 220 cm; in imperial terms 150 kg is
	 * about 330.7 lb (150 / 0.4536) and 220 cm about 7.22 ft (220 / 30.48).
	 */
	public static final int MIN_WEIGHT_KG = 39;
	public static final int MAX_WEIGHT_KG = 150;
	public static final int MIN_HEIGHT_CM = 139;
	public static final int MAX_HEIGHT_CM = 220;

	public static final int UNITS_METRIC = 1;
	public static final int UNITS_IMPERIAL = 2;

	public static final String RALVAVIO_EMAIL = "support@app.example";

	public static final int FRAGMENT_TITLE_MAX_LENGHT = 20;

	/**
	 * These factors are boxed Double, so each arithmetic use unboxes them; 6 ft 2 in gives 6 ×
	 * 30.48 + 2 × 2.54 = 187.96 cm.
	 */
	public static final Double ONE_FEET_IN_CM = 30.48;

	public static final Double ONE_INCH_IN_CM = 2.54;

	/**
	 * Multiplying pounds by this gives kilograms: 150 lb × 0.4536 = 68.04 kg.
	 */
	public static final Double ONE_LB_IN_KG = 0.4536;	

	public static final String UNITS_PREFS_KEY = "UNITS_KEY";

	public static final String PREFS_SEARCH_AGE_MIN = "searchAge_f";

	public static final String PREFS_SEARCH_AGE_MAX = "searchAge_l";

	public static final String PREFS_SEARCH_SEX = "searchSex";

	public static final int COMMENTS_NUMBER_IN_FEED_PREVIEW = 3;

	public static final String PREFS_CIRCLES_LOADED = "PREFS_CIRCLES_LOADED";
	public static final String PREFS_PROFILE_ACTIVATED="profile_is_activated";

	public static final String Prefs_LICENSE_ACCEPTED = "license_agreement_accept";

	/**
	 * Both factors turn feet or yards into meters, for example 100 yd × 0.9144 = 91.44 m.
	 */
	public static final Double ONE_FEET_IN_METERS = 0.3048;
	public static final Double ONE_YARD_IN_METERS = 0.9144;

	public static final Double ONE_INCH_IN_FEET = 12.0;

	/**
	 * Both feed tables have seven entries, so any index from 0 to 6 is valid for either unit
	 * system.
	 */
	public static final int[] FEED_DISTANCES_METERS = {1000,10000,25000,50000,100000,500000,1000000};
	public static final int[] FEED_DISTANCES_YARDS = {6000,12000,23000,46000,92000,458000,915000};

	public static final String PREFS_FEED_RADIUS_KEY = "PREFS_FEED_RADIUS_KEY";
	/**
	 * Evaluates to 6, the last index, which selects 1000000 in the meter table and 915000 in the
	 * yard table; adding or removing meter entries moves this default.
	 */
	public static final int DEFAULT_FEED_RADIUS_KEY=FEED_DISTANCES_METERS.length-1;

	public static final int PHOTO_CHAT_IMAGE_SIZE = 1280;
	public static final int PHOTO_CHAT_IMAGE_QUALITY = 60;

	public static final int MAX_FEED_RADIUS_KM=1000;
	public static final int MAX_FEED_RADIUS_MILES=600;
	public static final String PHOTO_SOURCE_CAMERA = "cam", 			
			PHOTO_SOURCE_GALLERY = "gal", 
			PHOTO_SOURCE_FACEBOOK="fb";

	public static final String PREFS_COLOR_THEME = "current_color_theme";

	public static final String PREFS_SEARCH_ONLINE = "searchOnline",
			PREFS_FEED_RADIUS_VALUE = "PREFS_FEED_RADIUS_VALUE",
			PREFS_INTERESTS_FILTER = "interests_filter_array",
			PREFS_FEED_FILTER_FOR_SERVER_REQUEST = "PREFS_FEED_FILTER_FOR_SERVER_REQUEST";
	/**
	 * Theme codes run from 0 to 4 with no gaps, and the default theme is 0.
	 */
	public static final int COLOR_THEME_DEFAULT = 0,
			COLOR_THEME_RED = 1,
			COLOR_THEME_BLUE =2,
			COLOR_THEME_GREEN =3,
			COLOR_THEME_YELLOW =4;

	public static final String BROADCAST_EXTRA_ENTITY_ID = "BROADCAST_EXTRA_ENTITY_ID";

	public static final String PREFS_FEED_NOTIFICATIONS_IDS = "PREFS_FEED_NOTIFICATIONS_IDS";

	public static final String PREFS_MY_WALL = "PREFS_MY_WALL";

	public static final String PREFS_ONLINE_STATUS = "PREFS_ONLINE_STATUS";

	public static final String PREFS_NOTES_IN_PLACES = "PREFS_NOTES_IN_PLACES";

	public static final String PREFS_MESSAGES = "PREFS_MESSAGES";

	public static final String PREFS_NOTIFICATIONS = "PREFS_NOTIFICATIONS", 
			PREFS_NOTIFICATIONS_SOUND = "PREFS_NOTIFICATIONS_SOUND",
			PREFS_NOTIFICATIONS_SOUND_TYPE = "PREFS_NOTIFICATIONS_SOUND_TYPE",
			PREFS_NOTIFICATIONS_VIBRO = "PREFS_NOTIFICATIONS_VIBRO";

	/**
	 * Prefixed with the package name, the usual form for an intent action string, unlike the plain
	 * keys around it.
	 */
	public static final String BROADCAST_ACTION_FEED_LIKE_NOTIFICATION_DISMISSED = "ru.ralvavio.iam.BROADCAST_ACTION_FEED_LIKE_NOTIFICATION_DISMISSED";

	public static final String PREFS_SHARE_USER_ID = "PREFS_SHARE_USER_ID";

	public static final String PREFS_DEV_NODE = "PREFS_DEV_NODE";
	public static final String PREFS_DEV_NODE_SET = "PREFS_DEV_NODE_SET";

	public static final String PREFS_FLY_MODE_LATITUDE = "PREFS_FLY_MODE_LATITUDE",
			PREFS_FLY_MODE_LONGTITUDE = "PREFS_FLY_MODE_LONGTITUDE",
			PREFS_FLY_MODE_ZOOM_LEVEL = "PREFS_FLY_MODE_ZOOM_LEVEL",
			PREFS_FLY_MODE_LOCATION_NAME = "PREFS_FLY_MODE_LOCATION_NAME";
	public static final String PREFS_SOCIAL_NETWORK_IN_LAST_WALL_POST = "PREFS_SOCIAL_NETWORK_IN_LAST_WALL_POST";

	public static final String PREFS_LAST_TIME_SHARE_DIALOG_SHOWED = "PREFS_LAST_TIME_SHARE_DIALOG_SHOWED";
	public static final String PREFS_NEXT_TIME_TO_SHOW_SHARE_DIALOG = "PREFS_NEXT_TIME_TO_SHOW_SHARE_DIALOG";
	
	public static final String PREFS_FIRST_RUN_APP="PREFS_FIRST_RUN_APP";

	public static final String PREFS_LAST_CONNECTION_STATE="PREFS_LAST_CONNECTION_STATE";

	/**
	 * Each of these tables has sixteen entries, so one index fits both the meter and the yard
	 * table.
	 */
	public static final long[] DISTANCES_METERS = new long[] {25,50,100,500,1000,3000,5000,10000,15000,25000,50000,100000,500000,1000000,3000000,5000000};
	public static final long[] DISTANCES_YARDS = new long[] {23,46,92,458,915,1609,4828,8047,16093,24140,40234,80467,160934,241401,482803,804672};

	public static final String PREFS_LAST_TIME_GIFTS_CATALOG_LOADED_FROM_SERVER = "PREFS_LAST_TIME_GIFTS_CATALOG_LOADED_FROM_SERVER";

	public static final String PREFS_LAST_ID_OF_INFO_NOTIFICATION="PREFS_LAST_ID_OF_INFO_NOTIFICATION";
	public static final Double METERS_IN_ONE_MILE = 1853.25;
	public static final String PREFS_LAST_TIME_VOTE_DIALOG_SHOWED ="PREFS_LAST_TIME_VOTE_DIALOG_SHOWED";
	public static final int WALL_FEEDS_LIMIT = 3;
	/**
	 * Nested classes group related codes, reached as Consts.Analytics.MALE, Consts.LikeTypes.FEED
	 * and so on.
	 */
	public static class Analytics{
		public static final String MALE = "Male";
		public static final String FEMALE = "Female";
	}
	/**
	 * Like types are strings, so each value is the literal type name rather than a numeric code.
	 */
	public static class LikeTypes{
		public static final String PHOTO = "profile_photo";
		public static final String FEED = "feed";
	}

	/**
	 * Declared final, unlike the other nested groups, so it cannot be subclassed; the two modes
	 * are 0 and 1.
	 */
	public final static class VisibilityModes{
		public static final int VISIBLE_TO_ALL = 0;
		public static final int INVISIBLE_TO_ALL = 1;
	}
	/**
	 * Nested two levels deep, so a value is reached as Consts.UserConsts.Mutuality.MUTUAL.
	 */
	public static class UserConsts{
		public static class Mutuality{
			public static final int MY = 0;
			public static final int MUTUAL = 1;
		}
	}
}

/*
 * Sets up process-wide state when the Android process starts and exposes it through static fields
 * and accessors. onCreate runs in a fixed order: forced class loading, storage and logging,
 * analytics, the image cache, network limits and the SSL factory, two background services,
 * preference-backed helpers and default preferences. It then starts a background task that creates
 * directories and opens the ActiveRecord database into the static database and activeRecordBase
 * fields. Foreground state is debounced through one shared Runnable on a static Handler. A nested
 * factory pairs bitmap allocation with reflective calls into the Dalvik runtime's
 * external-allocation tracking.
 */
package ru.ralvavio.iam;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.seppius.i18n.plurals.PluralResources;
import com.testflightapp.lib.TestFlight;

import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;
import org.torvebex.activerecord.Database;
import org.torvebex.activerecord.DatabaseBuilder;

import ru.ralvavio.iam.api.IamSSLSocketFactory;
import ru.ralvavio.iam.dbmodels.ChatModel;
import ru.ralvavio.iam.dbmodels.CircleModel;
import ru.ralvavio.iam.dbmodels.CircleUserModel;
import ru.ralvavio.iam.dbmodels.CloseUserModel;
import ru.ralvavio.iam.dbmodels.CommentModel;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.FlyNearbyUserModel;
import ru.ralvavio.iam.dbmodels.GiftCatalogModel;
import ru.ralvavio.iam.dbmodels.GiftModel;
import ru.ralvavio.iam.dbmodels.InterestModel;
import ru.ralvavio.iam.dbmodels.InterestsUserModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MyInterestModel;
import ru.ralvavio.iam.dbmodels.MyLikeModel;
import ru.ralvavio.iam.dbmodels.MyPhotoModel;
import ru.ralvavio.iam.dbmodels.MySocialProfileModel;
import ru.ralvavio.iam.dbmodels.NodeModel;
import ru.ralvavio.iam.dbmodels.PhotoModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.TopInterestModel;
import ru.ralvavio.iam.dbmodels.UserInterestModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.AppVisibilityChangedEvent;
import ru.ralvavio.iam.helpers.FileHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageCache;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.MediaStorage;
import ru.ralvavio.iam.helpers.MessageHelper;
import ru.ralvavio.iam.helpers.Notifications;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.serverapi.ServerHelper;
import ru.ralvavio.iam.services.DataUpdateService;
import ru.ralvavio.iam.services.GPSLoggerService;

public class App extends Application {
    public static final boolean FILE_LOGGING = false;
    public static final String TAG = "bmphack";
    /**
     * Written by the background task started in onCreate and volatile so other threads see it once
     * set; null until that task runs, and it stays null if createInstance throws
     * ActiveRecordException.
     */
    public static volatile Database database;
    public static volatile ActiveRecordBase activeRecordBase;
    public static PluralResources pluralResources;
    /**
     * Assigned in onCreate; onLowMemory dereferences it without a null check.
     */
    public static ImageCache ic;
    public static final String APP_VERSION = "2.54";

    public static final boolean DEBUG = false;

    //Database fields
    private static final int DATABASE_VERSION = 50;
    public static final String DATABASE_NAME = "ralvavio.db";


    // foreground
    private static boolean mInForeground = false;

    /**
     * Starts true; setAppInitialized is the only writer.
     */
    private static boolean mAppInitialized = true;

    /**
     * onCreate only ever writes false here; setSouldUpdateApplication is the only path that can
     * make it true.
     */
    private static boolean sShouldUpdateApplication = false;

    /**
     * Bound to the looper of the thread that initializes App, so the foreground runnable always
     * runs on that thread.
     */
    private static final Handler sHandler = new Handler();

    /**
     * Built once at class load; if the reflective lookup fails, its tracking methods just return
     * false.
     */
    public static final VMRuntimeHack runtime = new VMRuntimeHack();
    private static App instance;

    /**
     * Looks up dalvik.system.VMRuntime and its trackExternalAllocation and trackExternalFree
     * methods by reflection, so byte counts can be reported to the runtime. Where that class or
     * those methods don't exist, all three fields end up null and both tracking calls become
     * no-ops that return false.
     */
    public static class VMRuntimeHack {
        private Object runtime = null;
        private Method trackAllocation = null;
        private Method trackFree = null;

        public VMRuntimeHack() {
            boolean success = false;
            try {
                Class<?> cl = Class.forName("dalvik.system.VMRuntime");
                Method getRt = cl.getMethod("getRuntime", new Class[0]);
                runtime = getRt.invoke(null, new Object[0]);
                trackAllocation = cl.getMethod("trackExternalAllocation", new Class[]{
                                long.class
                        }
                );
                trackFree = cl.getMethod("trackExternalFree", new Class[]{
                                long.class
                        }
                );
                success = true;
            } catch (ClassNotFoundException e) {
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            // Any caught exception skips setting success, and partial lookups are cleared, so the
            // tracking methods only need to test runtime for null.
            if (!success) {
                Log.i("-TAG-", "VMRuntime hack does not work!");
                runtime = null;
                trackAllocation = null;
                trackFree = null;
            } else {
                Log.i("-TAG-", "VMRuntime hack works!");
            }
        }

        /**
         * Invokes trackExternalAllocation with size in bytes. Returns the runtime's boolean
         * answer, true when the result isn't a Boolean, and false when the hack is unavailable or
         * one of the caught reflection exceptions is thrown.
         */
        public boolean trackAlloc(long size) {
            if (runtime == null) {
                return false;
            }

            try {
                Object res = trackAllocation.invoke(runtime, new Object[]{
                                Long.valueOf(size)
                        }
                );
                if (res instanceof Boolean) {
                    return ((Boolean) res).booleanValue();
                } else {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            } catch (InvocationTargetException e) {
                return false;
            }
        }

        /**
         * Same flow and return rules as trackAlloc, but through trackExternalFree.
         */
        public boolean trackFree(long size) {
            if (runtime == null) {
                return false;
            }

            try {
                Object res = trackFree.invoke(runtime, new Object[]{
                                Long.valueOf(size)
                        }
                );
                if (res instanceof Boolean) {
                    return ((Boolean) res).booleanValue();
                } else {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            } catch (InvocationTargetException e) {
                return false;
            }
        }
    }


    /**
     * Creates RGB_565 bitmaps and remembers each one so freeAll can recycle them all. When useHack
     * is set, it also reports each bitmap to App.runtime when it is created and again when it is
     * released.
     */
    static class BitmapFactory {
        private Set<Bitmap> allocatedBitmaps = new HashSet<Bitmap>();
        private Set<Bitmap> hackedBitmaps = new HashSet<Bitmap>();
        private final boolean useHack;

        public BitmapFactory(boolean useHack) {
            this.useHack = useHack;
        }

        public Bitmap alloc(int dx, int dy) {
            Bitmap bmp = Bitmap.createBitmap(dx, dy, Bitmap.Config.RGB_565);
            if (useHack) {
                // Reports ten times the bitmap's byte size as freed; a 100x100 RGB_565 bitmap
                // typically has 200 row bytes, so this passes 10 * 200 * 100 = 200000.
                App.runtime.trackFree(10 * bmp.getRowBytes() * bmp.getHeight());
                // Only bitmaps in this set get the matching trackAlloc call in free.
                hackedBitmaps.add(bmp);
            }
            allocatedBitmaps.add(bmp);
            return bmp;
        }

        public void free(Bitmap bmp) {
            bmp.recycle();
            if (hackedBitmaps.contains(bmp)) {
                // Reports the single byte size back as allocated: 20000 for the 100x100 example,
                // against the 200000 that alloc reported as freed.
                App.runtime.trackAlloc(bmp.getRowBytes() * bmp.getHeight());
                hackedBitmaps.remove(bmp);
            }
            allocatedBitmaps.remove(bmp);
        }

        public void freeAll() {
            // Iterates over a copy because free removes each bitmap from allocatedBitmaps; looping
            // over the set itself would throw ConcurrentModificationException.
            for (Bitmap bmp : new LinkedList<Bitmap>(allocatedBitmaps)) {
                free(bmp);
            }
        }

    }

    /**
     * The framework creates one Application object per process, so getContext returns it from here
     * on and returns null before this runs.
     */
    public App() {
        instance = this;
    }

    public static App getContext() {
        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {


        // Class.forName initializes each listed class, so their static initializers run on the
        // main thread at startup rather than on whichever thread first touches them.
        loadClasses();

        // Media storage sits in a media folder under the app's private files directory.
        MediaStorage.init(getApplicationContext().getFilesDir().getAbsolutePath() + "/media");
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        LogHelper.init(getApplicationContext());
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogLevel(2);
        //file cache [[[
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this);

        // Set memory cache to 10% of available memory
        cacheParams.memoryCacheEnabled = true;

        cacheParams.setMemCacheSizePercent(this, .1f);
        // Built from the parameters above; onLowMemory later clears its memory part.
        ic = new ImageCache(cacheParams);
        // ]]] file cache
        super.onCreate();
        TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
        // If construction throws, the exception is only printed and pluralResources stays null.
        try {
            pluralResources = new PluralResources(getResources());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        EasyTracker.getInstance().setContext(this);

        // Caps how many network requests AQuery runs at once at 25.
        AbstractAjaxCallback.setNetworkLimit(25);

        // When the custom factory comes back null, both AQuery and ImageHelper keep their default
        // SSL handling.
        SSLSocketFactory sf = IamSSLSocketFactory.getInstance();
        if (sf != null) {
            AbstractAjaxCallback.setSSF(sf);
            ImageHelper.setSSF(sf);
        }

        BitmapAjaxCallback.setCacheLimit(40);

        // Both services are started on every process start; starting a service that is already
        // running just delivers another start intent to it.
        Intent startServiceIntent = new Intent(this, GPSLoggerService.class);
        startService(startServiceIntent);
        startService(new Intent(this, DataUpdateService.class));

        // Prefs is initialized here because the preference reads and writes below depend on it.
        Prefs.init(this);
        FontsHelper.init(this);
        Notifications.init(this);

        MessageHelper.init(this);

        // Sets analytics custom dimension 1 for users whose profile is not activated.
        if (!Prefs.getBooleanProperty("profile_is_activated")) {
            EasyTracker.getTracker().setCustomDimension(1, "no-profile-user");
        }

        // Defaults are written only when neither key exists; the value is the meter distance at
        // the default index of FEED_DISTANCES_METERS, so the key and the value agree.
        if (!Prefs.containsKey("PREFS_FEED_RADIUS_KEY")
                && !Prefs.containsKey("PREFS_FEED_RADIUS_VALUE")) {
            Prefs.addIntProperty("PREFS_FEED_RADIUS_KEY", Consts.DEFAULT_FEED_RADIUS_KEY);
            Prefs.addIntProperty("PREFS_FEED_RADIUS_VALUE", Consts.FEED_DISTANCES_METERS[Consts.DEFAULT_FEED_RADIUS_KEY]);
        }

        // If an upgrade was flagged and the running version no longer equals the version stored
        // alongside the flag, the stored flag is cleared and the in-memory flag is set to false.
        boolean update = Prefs.getBooleanProperty("UPGRADE_APPLICATION");
        if (update) {
            if (!ServerHelper.getVersion(this).equals(Prefs.getStringProperty("CURRENT_APPLICATION_VERSION"))) {
                Prefs.addBooleanProperty("UPGRADE_APPLICATION", false);
                setSouldUpdateApplication(false);
            }

        }

        // Directory creation and database setup run off the main thread; code that reads database
        // or activeRecordBase soon after startup can still find null.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {

                FileHelper.mkDirs();
                //initialize db

                initDB();
                return null;
            }


        }.execute();
    }


    /**
     * Forces loading of a fixed list of classes; a class that can't be found is only logged, and
     * the rest still load.
     */
    private void loadClasses() {
        String[] classes = new String[]{"ru.ralvavio.iam.helpers.AsyncTask", "android.os.AsyncTask", "ru.ralvavio.iam.helpers.ImageHelper"};
        for (String c : classes) {
            try {
                Class.forName(c);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Registers every model class and its secondary indexes, attaches the migration listener, then
     * installs the builder before createInstance, so the database is opened with this schema.
     */
    private void initDB() {
        DatabaseBuilder databaseBuilder = new DatabaseBuilder(DATABASE_NAME);
        databaseBuilder.addClass(ProfileModel.class);
        databaseBuilder.addClass(NodeModel.class);
        databaseBuilder.addClass(MessageModel.class);

        databaseBuilder.addIndex(new DatabaseBuilder.Index(MessageModel.class, "IDX_MESSAGE_MODEL_UID", "uid"));
        databaseBuilder.addIndex(new DatabaseBuilder.Index(MessageModel.class, "IDX_MESSAGE_MODEL_FROMID", "from_id"));
        databaseBuilder.addIndex(new DatabaseBuilder.Index(MessageModel.class, "IDX_MESSAGE_MODEL_TOID", "to_id"));

        databaseBuilder.addClass(UserModel.class);
        databaseBuilder.addIndex(new DatabaseBuilder.Index(UserModel.class, "IDX_USER_MODEL_ID", "id"));
        databaseBuilder.addIndex(new DatabaseBuilder.Index(UserModel.class, "IDX_USER_MODEL_FAVORITE", "favorite"));
        databaseBuilder.addIndex(new DatabaseBuilder.Index(UserModel.class, "IDX_USER_MODEL_MUTUAL", "mutual"));
        databaseBuilder.addIndex(new DatabaseBuilder.Index(UserModel.class, "IDX_MY_LIKE_MODEL", "object"));


        databaseBuilder.addClass(InterestModel.class);
        databaseBuilder.addClass(PhotoModel.class);
        databaseBuilder.addClass(UserInterestModel.class);
        databaseBuilder.addClass(MyPhotoModel.class);
        databaseBuilder.addClass(MyInterestModel.class);
        databaseBuilder.addClass(MySocialProfileModel.class);
        databaseBuilder.addClass(ChatModel.class);
        databaseBuilder.addIndex(new DatabaseBuilder.Index(ChatModel.class, "IDX_CHAT_MODEL_USERID", "user_id"));
        databaseBuilder.addClass(TopInterestModel.class);
        databaseBuilder.addClass(CloseUserModel.class);
        databaseBuilder.addIndex(new DatabaseBuilder.Index(CloseUserModel.class, "IDX_CLOSE_USER_MODEL_USERID", "user_id"));

        databaseBuilder.addClass(FeedModel.class);
        databaseBuilder.addIndex(new DatabaseBuilder.Index(FeedModel.class, "IDX_UID", "uid"));
        databaseBuilder.addIndex(new DatabaseBuilder.Index(FeedModel.class, "IDX_MID", "mid"));
        databaseBuilder.addIndex(new DatabaseBuilder.Index(FeedModel.class, "IDX_USER_ID", "user_id"));

        databaseBuilder.addClass(FlyNearbyUserModel.class);

        databaseBuilder.addClass(CircleModel.class);
        databaseBuilder.addClass(CircleUserModel.class);
        databaseBuilder.addClass(InterestsUserModel.class);

        databaseBuilder.addClass(GiftCatalogModel.class);
        databaseBuilder.addClass(GiftModel.class);

        databaseBuilder.addClass(MyLikeModel.class);

        databaseBuilder.addClass(CommentModel.class);
        databaseBuilder.addIndex(new DatabaseBuilder.Index(CommentModel.class, "IDX_COMMENT_MODEL_USER_ID", "user_id"));
        databaseBuilder.addIndex(new DatabaseBuilder.Index(CommentModel.class, "IDX_COMMENT_MODEL_MID", "mid"));


        databaseBuilder.setSchemaEventsListener(new DatabaseBuilder.SchemaEventsListener() {

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                LogHelper.i("-TAG-", "onUpgrade " + oldVersion + " -> " + newVersion);
                // Upgrades from below 33 mark every existing message row as a chat message; the
                // null where clause matches all rows.
                if (oldVersion < 33) {
                    ContentValues values = new ContentValues();
                    values.put(CamelNotationHelper.toSQLName("chatMessage"), "true");
                    db.update(CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()), values, null, null);
                }
                // Upgrades from below 34 give each my-photo row its own notification id, counting
                // up from 1010 in cursor order, so three rows get 1010, 1011 and 1012. An upgrade
                // from 32 runs both this block and the one above.
                if (oldVersion < 34) {
                    LogHelper.i("-TAG-", "onUpgrade notification ids");
                    final String table = CamelNotationHelper.toSQLName(MyPhotoModel.class.getSimpleName());
                    Cursor cursor = db.query(table, null, null, null, null, null, null);
                    int idIndex = cursor.getColumnIndex("_id");
                    Integer notificationId = 1010;
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idIndex);
                        ContentValues values = new ContentValues();
                        values.put(CamelNotationHelper.toSQLName("notificationId"), notificationId);
                        db.update(table, values, "_id = " + id, null);
                        LogHelper.i("-TAG-", "new notification id " + id + "  " + notificationId);
                        notificationId++;
                    }
                    cursor.close();
                }
            }

            // No extra work on fresh creation; the version checks above apply only when upgrading.
            @Override
            public void onCreate(SQLiteDatabase db) {

            }
        });
        Database.setBuilder(databaseBuilder);
        try {
            // If open throws, database is already assigned but activeRecordBase stays null; the
            // exception is only printed.
            database = Database.createInstance(this, DATABASE_NAME, DATABASE_VERSION);
            database.open();
            activeRecordBase = ActiveRecordBase.createInstance(database);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        BitmapAjaxCallback.clearCache();
        ic.clearMemCache();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    public static boolean inForeground() {
        return mInForeground;
    }

    /**
     * Applies the last requested visibility and posts AppVisibilityChangedEvent only when that
     * request differs from the current state.
     */
    private static class ForegroundRunnable implements Runnable {

        public boolean inForeground;

        @Override
        public void run() {
            if (mInForeground != inForeground) {
                mInForeground = inForeground;
                EventBus.getDefault().post(new AppVisibilityChangedEvent());
            }
        }
    }

    private static ForegroundRunnable sForegroundRunnable = new ForegroundRunnable();

    /**
     * Debounces visibility changes: each call overwrites the one pending request and restarts a
     * one-second delay. For example, if the app is in the foreground and gets false then true
     * within a second, only true is applied, nothing changes, and no event is posted.
     */
    public static void setInForeground(boolean inForeground) {
        sForegroundRunnable.inForeground = inForeground;
        sHandler.removeCallbacks(sForegroundRunnable);
        sHandler.postDelayed(sForegroundRunnable, 1000);
    }

    public static boolean appInitialized() {
        return mAppInitialized;
    }

    public static void setAppInitialized(boolean value) {
        LogHelper.d("-TAG-", "setAppInitialized " + value);
        mAppInitialized = value;
    }

    public static boolean shouldUpdateApplication() {
        return sShouldUpdateApplication;
    }

    /**
     * Changes only the in-memory flag; the persisted UPGRADE_APPLICATION preference is written
     * separately in onCreate.
     */
    public static void setSouldUpdateApplication(boolean value) {
        sShouldUpdateApplication = value;
    }
}

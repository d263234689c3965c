package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import backend.BackendServer;
import roboguice.RoboGuice;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.Profile;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowEnvironment;

import ru.ralvavio.iam.helpers.FileHelper;

/**
 * What the tests share: one backend replacement for the run, the app pointed at it, waits on the
 * app's own threads, and other users on clients of their own.
 */
public final class AppHarness {

    private static BackendServer server;

    public static synchronized BackendServer server() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("iam.master", server.getMasterAddress());
        }
        return server;
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** App.onCreate opens the database on AsyncTask's serial executor: waits until that is done. */
    public static void waitForDatabase() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
    }

    /** Waits for the next activity the app starts, checks its class and starts it as Android would. */
    public static <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** The intent of the next activity the app starts, left for the test to answer. */
    public static Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Delivers the result of the finished activity (started by next()) to the caller that started
     * it for one, as Android does: the caller, paused meanwhile, gets the result and resumes.
     */
    public static void returnResult(Activity caller, Activity finished) throws Exception {
        idleUntil(finished::isFinishing);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(caller);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        android.callActivityOnResume(caller);
    }

    /** Chooses the entry at the index in the AppMenuActivity the caller opened, and returns the choice. */
    public static void appMenu(Activity caller, int index) throws Exception {
        AppMenuActivity menu = next(AppMenuActivity.class);
        shadowOf((ListView) menu.findViewById(R.id.listView)).performItemClick(index);
        returnResult(caller, menu);
    }

    /** What the app's polling service does on each tick: sends its queue and takes in what came. */
    public static void pollMessages() throws Exception {
        AppHarness.<Integer>await(cb -> api().sendMessages(cb));
    }

    /** Starts the app from its launcher; SplashActivity registers the client and gives way to expected. */
    public static <T extends Activity> T launch(Class<T> expected) throws Exception {
        server();
        waitForDatabase();
        // FileHelper keeps the first test's external storage: the same device for all tests.
        ShadowEnvironment.setExternalStorageDirectory(new File(FileHelper.APP_PUBLIC_DIR).getParentFile().toPath());
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(expected);
    }

    /** Starts the app as a new user does: the licence accepted on its screen, then the first sign-in screen. */
    public static FirstAuthActivity acceptLicence() throws Exception {
        launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        return next(FirstAuthActivity.class);
    }

    /** The shown view under root whose text is exactly this one, or null. */
    public static View withText(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The profile pages of the given users as a face on the Dashboard opens them, once the first one shows its name. */
    public static OneUserActivity profile(String name, String... ids) throws Exception {
        OneUserActivity a = Robolectric.buildActivity(OneUserActivity.class, new Intent(RuntimeEnvironment.getApplication(), OneUserActivity.class)
                .putExtra("userId", ids[0]).putExtra("ids", new ArrayList<>(Arrays.asList(ids)))).setup().get();
        idleUntil(() -> text(a.findViewById(R.id.tvNameAndAge)).startsWith(name));
        return a;
    }

    /** The text a view shows ("" for none). */
    public static String text(View v) {
        return v == null ? "" : String.valueOf(((TextView) v).getText());
    }

    /** The app's Api, as its screens have it injected. */
    public static Api api() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(Api.class);
    }

    /** Makes one Api call as the app does and waits for its callback. */
    @SuppressWarnings("unchecked")
    public static <T> ApiResult<T> await(Consumer<ApiCallback<T>> call) throws Exception {
        Object[] result = new Object[1];
        call.accept(r -> result[0] = r);
        idleUntil(() -> result[0] != null);
        return (ApiResult<T>) result[0];
    }

    /**
     * The app's own user past the licence (accepted on its screen) and signed up as SigninStep1-4
     * leave it: name, birthday, sex (0 woman, 1 man) and a photo saved through the app's Api, the profile activated.
     */
    public static Profile signedUp(String name, String birthday, int sex, byte[] photo) throws Exception {
        acceptLicence();
        return activate(name, birthday, sex, photo);
    }

    /** The app's own user at the given place, started from the launcher and past the licence. */
    public static void pastLicence(double lat, double lng) throws Exception {
        Prefs.addFloatProperty("loc_latitude", (float) lat);
        Prefs.addFloatProperty("loc_longitude", (float) lng);
        acceptLicence();
    }

    /** Signs up the app's own user, already past the licence, as signedUp does. */
    public static Profile activate(String name, String birthday, int sex, byte[] photo) throws Exception {
        Api api = api();
        Profile p = AppHarness.<Profile>await(cb -> api.getMyProfile(true, cb)).result;
        p.name = name;
        p.birthday = birthday;
        p.sex = sex;
        AppHarness.<Boolean>await(cb -> api.saveMyProfile(p, cb));
        AppHarness.<String>await(cb -> api.addImage(new ByteArrayInputStream(photo), "gal", cb));
        Prefs.setProfileActivated(true);
        AppHarness.<Boolean>await(cb -> api.syncCircles(null, cb));
        return AppHarness.<Profile>await(cb -> api.getMyProfile(true, cb)).result;
    }

    /** The Dashboard SigninStep4 opens once the user is signed up. */
    public static DashboardActivity dashboard() {
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** The app's own user id, as the app reads it. */
    public static String myId() throws Exception {
        return AppHarness.<Profile>await(cb -> api().getMyProfile(cb)).result.id;
    }

    /** The intent the app last started the service with. */
    public static Intent started(Class<? extends Service> type) {
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) last = i;
        }
        if (last == null) throw new AssertionError(type.getSimpleName() + " was not started");
        return last;
    }

    /** Runs the service the app last started, as Android would. */
    public static <T extends Service> ServiceController<T> startService(Class<T> type) {
        return Robolectric.buildService(type, started(type)).create().startCommand(0, 1);
    }

    /** GCM delivers a pushed message (one message of the /messages protocol) to the app. */
    public static void push(String message) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        startService(GCMIntentService.class);
    }

    /** Taps the options menu item with this id, in the menu the activity builds for its window. */
    public static void clickMenu(Activity activity, int id) {
        Menu menu = optionsMenu(activity);
        if (menu.findItem(id) == null) throw new AssertionError("no menu item " + id);
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    /** The activity's options menu as the window builds and prepares it before showing it. */
    public static Menu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The dialogs the activity shows. */
    public static List<DialogFragment> dialogs(FragmentActivity activity) {
        List<DialogFragment> res = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) res.add((DialogFragment) f);
        }
        return res;
    }

    /** A page of EventsActivity: all events, or the events of my circles. */
    public static Fragment eventsPage(EventsActivity events, boolean inCircles) {
        for (Fragment f : events.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventsFragment && f.getArguments().getBoolean("EXTRA_IN_CIRCLES") == inCircles) return f;
        }
        throw new AssertionError("no such page");
    }

    /** The list of a feed screen (events_fragment: an EventsFragment page or UserWallActivity). */
    public static ListView feedList(View screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.listView)).getRefreshableView();
    }

    /** The list position of the first feed item that matches, -1 when none is listed (or the list has no adapter yet). */
    public static int find(ListView list, Predicate<FeedItem> which) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof FeedItem && which.test((FeedItem) o)) return i;
        }
        return -1;
    }

    public static int find(ListView list, String text) {
        return find(list, f -> text.equals(f.fdata_text));
    }

    /** Taps the list's row at this position. */
    public static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    /** The row the list shows at this position, laid out and scrolled into view. */
    public static View row(ListView list, int position) {
        if (position < 0 || position >= list.getCount()) throw new AssertionError("not listed");
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        while (position > list.getLastVisiblePosition()) list.scrollListBy(list.getHeight() / 2);
        while (position < list.getFirstVisiblePosition()) list.scrollListBy(-list.getHeight() / 2);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A JPEG picture of the given size in one colour, as a camera or the gallery would give. */
    public static byte[] jpeg(int w, int h, int rgb) throws Exception {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Lets the polling service run (on the looper clock) until the condition holds. */
    public static void poll(Callable<Boolean> condition) throws Exception {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            return condition.call();
        });
    }

    /** Another user of the backend, on a client of its own, speaking the app's protocol. */
    public static class OtherClient {
        public final String clientId;
        public String location, lastId;

        /** A client of its own at lat,lng, registered as the app registers (no profile saved yet). */
        public OtherClient(double lat, double lng) throws Exception {
            location = lat + "," + lng;
            clientId = post("/client/register", "device", "test").getAsJsonObject("response").get("id").getAsString();
        }

        /** Sends one message of the /messages exchange to the user (null: to none), with the given keys (values as strings or JSON); returns its uid. */
        public String sendTo(String to, String type, Object... keysAndValues) throws Exception {
            JsonObject m = new JsonObject();
            String uid = UUID.randomUUID().toString();
            m.addProperty("type", type);
            m.addProperty("uid", uid);
            m.addProperty("from", id());
            if (to != null) m.addProperty("to", to);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object v = keysAndValues[i + 1];
                m.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(v.toString()));
            }
            call("/messages", "message[0]", m.toString());
            return uid;
        }

        /** Fetches this user's new messages as its app would (last_id cursor). */
        public JsonArray receive() throws Exception {
            JsonArray a = (lastId == null ? call("/messages") : call("/messages", "last_id", lastId))
                    .getAsJsonObject("response").getAsJsonArray("messages");
            if (a.size() > 0) lastId = a.get(a.size() - 1).getAsJsonObject().get("uid").getAsString();
            return a;
        }

        /** A user with a name, sex (0 female, 1 male) and birthday saved as its client's sign-up does through /user/save. */
        public OtherClient(double lat, double lng, String name, int sex, String birthday) throws Exception {
            this(lat, lng);
            call("/user/save", "name", name, "sex", String.valueOf(sex), "birthday", birthday);
        }

        /** The app's own client, to read back what its user holds (sends no location). */
        public static OtherClient app() {
            return new OtherClient(Prefs.getStringProperty("client_id"));
        }

        /** A client already registered, e.g. the app's own (its client_id pref), to read back what the backend holds. */
        public OtherClient(String clientId) {
            this.clientId = clientId;
        }

        /** This client's user id. */
        public String id() throws Exception {
            return call("/user/my").getAsJsonObject("response").get("id").getAsString();
        }

        /** Posts text to this user's wall as the app does (add_feed); returns the post's mid. */
        public String post(String text) throws Exception {
            JsonObject feed = new JsonObject();
            feed.addProperty("text", text);
            feed.addProperty("location", location);
            return sendTo(null, "add_feed", "feed", feed);
        }

        /** Likes the user's first photo, as this client's app sends a like; returns this user's id. */
        public String likeFirstPhoto(String userId) throws Exception {
            String url = call("/user/list", "id", userId).getAsJsonArray("response").get(0).getAsJsonObject()
                    .getAsJsonObject("profile").getAsJsonArray("photos").get(0).getAsJsonObject().get("url").getAsString();
            sendTo(userId, "like", "object_id", url.substring(url.lastIndexOf('/') + 1), "like_type", "profile_photo");
            return id();
        }

        /** Posts a form to the node as this client; returns the whole answer. */
        public JsonObject call(String path, String... keysAndValues) throws Exception {
            String[] all = new String[keysAndValues.length + 2];
            all[0] = "client_id";
            all[1] = clientId;
            System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
            return post(path, all);
        }

        private JsonObject post(String path, String... keysAndValues) throws Exception {
            StringBuilder form = new StringBuilder("os=Android&version=" + App.APP_VERSION + ".a&lang=en"
                    + (location == null ? "" : "&location=" + location));
            for (int i = 0; i < keysAndValues.length; i += 2) {
                form.append('&').append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://" + server().getMasterAddress() + "/v2" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
    }
}

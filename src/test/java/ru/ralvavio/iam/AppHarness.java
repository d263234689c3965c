package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.Window;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import roboguice.RoboGuice;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Profile;

import backend.BackendServer;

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
        long end = System.currentTimeMillis() + 30000;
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

    /** Delivers the result of the finished activity (started by next()) to the caller that started it for one. */
    public static void returnResult(Activity caller, Activity finished) throws Exception {
        idleUntil(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Starts the app from its launcher; SplashActivity registers the client and gives way to expected. */
    public static <T extends Activity> T launch(Class<T> expected) throws Exception {
        server();
        waitForDatabase();
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(expected);
    }

    /** The app's Api, as its screens have it injected. */
    public static Api api() {
        return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(Api.class);
    }

    /** Makes one Api call and runs the main looper until its callback has the result. */
    public static <T> ApiResult<T> await(Consumer<ApiCallback<T>> call) throws Exception {
        AtomicReference<ApiResult<T>> result = new AtomicReference<>();
        call.accept(result::set);
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** The app's own user at the given place, started from the launcher and past the licence. */
    public static void pastLicence(double lat, double lng) throws Exception {
        Prefs.addFloatProperty("loc_latitude", (float) lat);
        Prefs.addFloatProperty("loc_longitude", (float) lng);
        launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        next(FirstAuthActivity.class);
    }

    /** The same, and activated as sign-up leaves it. */
    public static Profile activatedUser(String name, double lat, double lng) throws Exception {
        pastLicence(lat, lng);
        return activate(name);
    }

    /** Activates the app's own user, already past the licence: name, sex, birthday and a photo saved through its Api, then its profile reloaded. */
    public static Profile activate(String name) throws Exception {
        Profile p = new Profile();
        p.name = name;
        p.sex = 1;
        p.birthday = "1990-01-01";
        AppHarness.<Boolean>await(cb -> api().saveMyProfile(p, cb));
        byte[] photo = jpeg();
        AppHarness.<String>await(cb -> api().addImage(new ByteArrayInputStream(photo), "gal", cb));
        Profile me = AppHarness.<Profile>await(cb -> api().getMyProfile(true, cb)).result;
        assertTrue(Prefs.getBooleanProperty("profile_is_activated"));
        return me;
    }

    public static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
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

    /** Another user of the backend, on a client of its own, speaking the app's protocol. */
    public static class OtherClient {
        public final String clientId;
        public String location, id;

        public OtherClient(double lat, double lng) throws Exception {
            location = lat + "," + lng;
            clientId = post("/client/register", "device", "test").getAsJsonObject("response").get("id").getAsString();
        }

        /** A registered user with a name, sex (0 female, 1 male) and birthday; returns its user id. */
        public OtherClient(double lat, double lng, String name, int sex, String birthday) throws Exception {
            this(lat, lng);
            call("/user/save", "name", name, "sex", String.valueOf(sex), "birthday", birthday);
            id = call("/user/my").getAsJsonObject("response").get("id").getAsString();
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
            StringBuilder form = new StringBuilder("os=Android&version=" + App.APP_VERSION + ".a&lang=en&location=" + location);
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

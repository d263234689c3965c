package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import roboguice.RoboGuice;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Profile;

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

    /** The intent of the next activity the app starts, left for the test to answer. */
    public static Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Hands the result a finished activity set back to the one that started it, as Android does. */
    public static void returnResult(Activity caller, Activity finished) throws Exception {
        idleUntil(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** What the app's polling service does on each tick: sends its queue and takes in what came. */
    public static void pollMessages() throws Exception {
        AppHarness.<Integer>await(cb -> api().sendMessages(cb));
    }

    /** The shown view under root whose text is the given one, or null. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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

    /** A picture of one colour, as a camera or gallery would hand it over. */
    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The app's own user past the licence (accepted on its screen) and signed up as SigninStep1-4
     * leave it: name, birthday, sex and a photo saved through the app's Api, the profile activated,
     * then the Dashboard SigninStep4 opens.
     */
    public static DashboardActivity signedUp(String name, String birthday, int sex, byte[] photo) throws Exception {
        launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        next(FirstAuthActivity.class);
        Api api = api();
        Profile p = AppHarness.<Profile>await(cb -> api.getMyProfile(cb)).result;
        p.name = name;
        p.birthday = birthday;
        p.sex = sex;
        AppHarness.<Boolean>await(cb -> api.saveMyProfile(p, cb));
        AppHarness.<String>await(cb -> api.addImage(new ByteArrayInputStream(photo), "gal", cb));
        Prefs.setProfileActivated(true);
        AppHarness.<Boolean>await(cb -> api.syncCircles(null, cb));
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** Another user of the backend, on a client of its own, speaking the app's protocol. */
    public static class OtherClient {
        public final String clientId;
        public String location;

        public OtherClient(double lat, double lng) throws Exception {
            location = lat + "," + lng;
            clientId = post("/client/register", "device", "test").getAsJsonObject("response").get("id").getAsString();
        }

        /** Likes the user's first photo, as this client's app sends a like; returns this user's id. */
        public String likeFirstPhoto(String userId) throws Exception {
            String url = call("/user/list", "id", userId).getAsJsonArray("response").get(0).getAsJsonObject()
                    .getAsJsonObject("profile").getAsJsonArray("photos").get(0).getAsJsonObject().get("url").getAsString();
            JsonObject like = new JsonObject();
            like.addProperty("type", "like");
            like.addProperty("uid", UUID.randomUUID().toString());
            like.addProperty("to", userId);
            like.addProperty("object_id", url.substring(url.lastIndexOf('/') + 1));
            like.addProperty("like_type", "profile_photo");
            call("/messages", "message[0]", like.toString());
            return call("/user/my").getAsJsonObject("response").get("id").getAsString();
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

package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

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
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import de.greenrobot.event.EventBus;
import roboguice.RoboGuice;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.helpers.FileHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.services.DataUpdateService;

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

    /** Starts the app from its launcher; SplashActivity registers the client and gives way to expected. */
    public static <T extends Activity> T launch(Class<T> expected) throws Exception {
        server();
        waitForDatabase();
        // Each test is a new install, but statics outlive a test: Prefs keeps the last test's
        // storage, EventBus its screens and services (which would poll and answer for this one),
        ReflectionHelpers.setStaticField(Prefs.class, "settings", null);
        ReflectionHelpers.setStaticField(Prefs.class, "editor", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // and FileHelper keeps the first test's external storage: the same device for all tests.
        ShadowEnvironment.setExternalStorageDirectory(new File(FileHelper.APP_PUBLIC_DIR).getParentFile().toPath());
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(expected);
    }

    /** The app's Api, as its screens get it injected. */
    public static Api api() {
        return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(Api.class);
    }

    /** Makes an Api call and waits for its callback; returns the result. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<ApiCallback<T>> call) throws Exception {
        AtomicReference<Object[]> res = new AtomicReference<>();
        call.accept(r -> res.set(new Object[]{r.result}));
        idleUntil(() -> res.get() != null);
        return (T) res.get()[0];
    }

    /**
     * The app's own user past the licence (accepted on its screen) and activated as the sign-up
     * screens leave it (name, sex, birthday and a photo saved through the app's Api), with the
     * polling service App.onCreate starts running. Returns the user's id.
     */
    public static String activatedUser(String name) throws Exception {
        launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        // FirstAuthActivity, which the licence leads to, is left unopened
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        Profile p = new Profile();
        p.name = name;
        p.sex = 1;
        p.birthday = "1990-05-17";
        AppHarness.<Boolean>await(cb -> api().saveMyProfile(p, cb));
        byte[] photo = jpeg(40, 30);
        AppHarness.<String>await(cb -> api().addImage(new ByteArrayInputStream(photo), "gal", cb));
        String id = AppHarness.<Profile>await(cb -> api().getMyProfile(true, cb)).id;
        Robolectric.buildService(DataUpdateService.class).create();
        return id;
    }

    /** Lets the polling service run (on the looper clock) until the condition holds. */
    public static void poll(Callable<Boolean> condition) throws Exception {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            return condition.call();
        });
    }

    /** A JPEG picture of the size, as a camera or the gallery would give. */
    public static byte[] jpeg(int w, int h) throws Exception {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().fillRect(0, 0, w / 2, h / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Another user of the backend, on a client of its own, speaking the app's protocol. */
    public static class OtherClient {
        public final String clientId;
        public String location, id, lastId;

        public OtherClient(double lat, double lng) throws Exception {
            location = lat + "," + lng;
            clientId = post("/client/register", "device", "test").getAsJsonObject("response").get("id").getAsString();
        }

        /** This client's user with a name, a sex (0 female, 1 male) and a birthday. */
        public OtherClient(String name, int sex) throws Exception {
            this(55.75, 37.61);
            call("/user/save", "name", name, "sex", String.valueOf(sex), "birthday", "1994-03-02");
            id = call("/user/my").getAsJsonObject("response").get("id").getAsString();
        }

        /** Sends a chat message of the type to the user, with the given keys (values as strings or JSON). */
        public void send(String to, String type, Object... keysAndValues) throws Exception {
            JsonObject m = new JsonObject();
            m.addProperty("type", type);
            m.addProperty("uid", UUID.randomUUID().toString());
            m.addProperty("from", id);
            m.addProperty("to", to);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object v = keysAndValues[i + 1];
                m.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(v.toString()));
            }
            call("/messages", "message[0]", m.toString());
        }

        /** Fetches this user's new messages as its app would (last_id cursor). */
        public JsonArray receive() throws Exception {
            JsonArray a = (lastId == null ? call("/messages") : call("/messages", "last_id", lastId))
                    .getAsJsonObject("response").getAsJsonArray("messages");
            if (a.size() > 0) lastId = a.get(a.size() - 1).getAsJsonObject().get("uid").getAsString();
            return a;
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

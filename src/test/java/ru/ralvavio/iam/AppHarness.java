package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.BackendServer;
import roboguice.RoboGuice;
import ru.ralvavio.iam.api.Api;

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

    /** Starts the app from its launcher; SplashActivity registers the client and gives way to expected. */
    public static <T extends Activity> T launch(Class<T> expected) throws Exception {
        server();
        waitForDatabase();
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(expected);
    }

    /** Starts the app as a new user does: the licence accepted on its screen, then the first sign-in screen. */
    public static FirstAuthActivity acceptLicence() throws Exception {
        launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        return next(FirstAuthActivity.class);
    }

    /** Starts the app, accepts the licence and returns the new user's id (the app at FirstAuthActivity). */
    public static String startApp() throws Exception {
        acceptLicence();
        return myId();
    }

    /** The app's own user id, as the app reads it. */
    public static String myId() throws Exception {
        String[] id = new String[1];
        RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(Api.class)
                .getMyProfile(r -> id[0] = r.result.id);
        idleUntil(() -> id[0] != null);
        return id[0];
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

    /** Another user of the backend, on a client of its own, speaking the app's protocol. */
    public static class OtherClient {
        public final String clientId;
        public String location;

        public OtherClient(double lat, double lng) throws Exception {
            location = lat + "," + lng;
            clientId = post("/client/register", "device", "test").getAsJsonObject("response").get("id").getAsString();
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

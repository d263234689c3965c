package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.services.DataUpdateService;
import ru.ralvavio.iam.services.GPSLoggerService;

/** What runs in the background: polling, location, the receivers and GCM. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void pollingBringsMessagesAndSendsQueued() throws Exception {
        AppHarness.acceptLicence();
        String me = AppHarness.myId();
        AppHarness.OtherClient vera = new AppHarness.OtherClient(55.75, 37.62, "Vera", 0, "1992-03-04");
        vera.call("/messages", "message[0]", text(vera.id(), me, "Hello from Vera"));

        // Three hours after the last node list, the service loads it again.
        DataUpdateService.lastLoadOfNodesList = System.currentTimeMillis() - 3 * 3600 * 1000 - 1000;
        long before = System.currentTimeMillis();

        ServiceController<DataUpdateService> service = AppHarness.startService(DataUpdateService.class);
        try {
            runClockUntil(() -> "Hello from Vera".equals(bigText(0)));
            assertEquals("Message from Vera", notification(0).extras.getString(Notification.EXTRA_TITLE));
            assertTrue(DataUpdateService.lastLoadOfNodesList >= before);

            // A reply the chat queues is sent by the next poll.
            AppHarness.api().addTextMessage(vera.id(), "Hi Vera", r -> { });
            runClockUntil(() -> vera.call("/messages").toString().contains("Hi Vera"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void locationGoesWithRequests() throws Exception {
        AppHarness.acceptLicence();
        String me = AppHarness.myId();
        AppHarness.OtherClient near = new AppHarness.OtherClient(55.75, 37.62, "Nina", 0, "1992-03-04");
        assertNull(distanceTo(near, me));

        ServiceController<GPSLoggerService> gps = AppHarness.startService(GPSLoggerService.class);
        shadowOf(Looper.getMainLooper()).idle();
        fix(55.76, 37.62);
        AppHarness.idleUntil(() -> Prefs.getFloatProperty("loc_latitude") != 0);
        AppHarness.pollMessages();
        long d = distanceTo(near, me);
        assertTrue("distance " + d, d > 1100 && d < 1125);

        // Once the service is gone, fixes no longer reach the app.
        gps.destroy();
        fix(59.93, 30.31);
        AppHarness.pollMessages();
        assertEquals(d, (long) distanceTo(near, me));
    }

    @Test
    public void receiversSendOnReconnectAndFreeDismissedSlots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHarness.acceptLicence();
        String me = AppHarness.myId();
        // After a reboot the location service starts again.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.started(GPSLoggerService.class);

        // Posts written while offline wait in the queue until the connection comes back.
        setConnected(false);
        AppHarness.<Boolean>await(cb -> AppHarness.api().addWallMessage(me, "First post", null, null, new ArrayList<>(), cb));
        AppHarness.<Boolean>await(cb -> AppHarness.api().addWallMessage(me, "Second post", null, null, new ArrayList<>(), cb));
        AppHarness.OtherClient vera = new AppHarness.OtherClient(55.75, 37.62, "Vera", 0, "1992-03-04");
        assertEquals(0, wall(vera, me).size());
        setConnected(true);
        AppHarness.idleUntil(() -> wall(vera, me).size() == 2);

        // A like brings a notification; dismissing it frees its slot for the next one.
        like(vera, me, wall(vera, me).get(1).getAsJsonObject().get("mid").getAsString());
        AppHarness.idleUntil(() -> notification(1030) != null);
        assertEquals("Vera liked your post", notification(1030).extras.getString(Notification.EXTRA_TITLE));
        dismiss(1030);
        String second = wall(vera, me).get(0).getAsJsonObject().get("mid").getAsString();
        like(vera, me, second);
        AppHarness.idleUntil(() -> notification(1030) != null);
        assertEquals(second, shadowOf(notification(1030).contentIntent).getSavedIntent().getStringExtra("mid"));
    }

    @Test
    public void gcmRegistrationIsSavedAndPushesShown() throws Exception {
        AppHarness.acceptLicence();
        String me = AppHarness.myId();
        // Api.initilize asked GCM for a registration; its answer reaches the app's service.
        String regId = AppHarness.started(GCMIntentService.class).getStringExtra("registration_id");
        AppHarness.startService(GCMIntentService.class);
        AppHarness.idleUntil(() -> regId.equals(AppHarness.server().getPushToken(Prefs.getStringProperty("client_id"))));

        // A pushed message comes as GCM's broadcast and is shown at once.
        AppHarness.OtherClient vera = new AppHarness.OtherClient(55.75, 37.62, "Vera", 0, "1992-03-04");
        String m = text(vera.id(), me, "Pushed hello");
        vera.call("/messages", "message[0]", m);
        AppHarness.push(m);
        AppHarness.idleUntil(() -> "Pushed hello".equals(bigText(0)));
        assertEquals("Message from Vera", notification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    // ------------------------------------------------------------------ helpers

    static String text(String from, String to, String body) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "text");
        m.addProperty("uid", UUID.randomUUID().toString());
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("body", body);
        return m.toString();
    }

    /** The platform reports the network gone or back, as Android broadcasts it. */
    static void setConnected(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The connection drops and comes back: the app fetches what waits for it. */
    static void reconnect() {
        setConnected(false);
        setConnected(true);
    }

    static JsonArray wall(AppHarness.OtherClient c, String userId) throws Exception {
        return c.call("/feed/wall", "id", userId).getAsJsonObject("response").getAsJsonArray("list");
    }

    static void like(AppHarness.OtherClient c, String owner, String mid) throws Exception {
        JsonObject m = new JsonObject();
        m.addProperty("type", "like");
        m.addProperty("uid", UUID.randomUUID().toString());
        m.addProperty("to", owner);
        m.addProperty("object_id", mid);
        m.addProperty("like_type", "feed");
        c.call("/messages", "message[0]", m.toString());
        reconnect();
    }

    /** The user swipes the notification away: it goes, and its delete intent is sent. */
    static void dismiss(int id) throws Exception {
        Notification n = notification(id);
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A location fix from the platform's GPS provider. */
    static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The distance in metres the backend gives the other client to the user, null when unknown. */
    static Long distanceTo(AppHarness.OtherClient c, String userId) throws Exception {
        JsonElement d = c.call("/user/list", "id", userId).getAsJsonArray("response").get(0).getAsJsonObject().get("dist");
        return d == null ? null : d.getAsLong();
    }

    /** Lets the main looper's clock run on while the app's threads work, until the condition holds. */
    static void runClockUntil(Callable<Boolean> condition) throws Exception {
        AppHarness.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** The text a notification shows expanded, null when there is none. */
    static String bigText(int id) {
        Notification n = notification(id);
        return n == null ? null : String.valueOf(n.extras.get(Notification.EXTRA_BIG_TEXT));
    }
}

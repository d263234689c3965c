package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralvavio.iam.helpers.Prefs;

/** Screens opened from outside the app's own flow: a notification, links, pages nothing in the app starts. */
@RunWith(RobolectricTestRunner.class)
public class OutsideScreensTest {

    @Test
    public void infoMessageOpensItsScreen() throws Exception {
        AppHarness.acceptLicence();
        JsonObject m = new JsonObject();
        m.addProperty("type", "info");
        m.addProperty("uid", UUID.randomUUID().toString());
        m.addProperty("text", "Maintenance tonight");
        AppHarness.push(m.toString());
        AppHarness.idleUntil(() -> ServicesTest.notification(1000) != null);

        Intent tap = shadowOf(ServicesTest.notification(1000).contentIntent).getSavedIntent();
        InfoNotificationActivity info = Robolectric.buildActivity(InfoNotificationActivity.class, tap).setup().get();
        assertEquals("Maintenance tonight", ((TextView) info.findViewById(R.id.textView)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());
        assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void profileLinkOpensTheAppThenTheProfile() throws Exception {
        AppHarness.OtherClient vera = new AppHarness.OtherClient(55.75, 37.62, "Vera", 0, "1992-03-04");
        String id = vera.id();
        Intent link = link("http://www.vendor.example/users/" + id, OneUserActivity.class);

        // On a phone where the app never ran, the link starts it first.
        AppHarness.server();
        AppHarness.waitForDatabase();
        Robolectric.buildActivity(OneUserActivity.class, link).create();
        assertEquals(id, Prefs.getStringProperty("PREFS_SHARE_USER_ID"));
        AppHarness.next(SplashActivity.class);
        AppHarness.next(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        AppHarness.next(FirstAuthActivity.class);

        Activity profile = Robolectric.buildActivity(OneUserActivity.class, link).setup().get();
        AppHarness.idleUntil(() -> shows(profile, "Vera"));
        // A beamed link names the user in its first path segment.
        Activity beamed = Robolectric.buildActivity(OneUserActivity.class, link("wobo://users/" + id, OneUserActivity.class)).setup().get();
        AppHarness.idleUntil(() -> shows(beamed, "Vera"));
        // A link that names no user closes its screen.
        assertTrue(Robolectric.buildActivity(OneUserActivity.class, link("http://www.vendor.example/users/", OneUserActivity.class)).create().get().isFinishing());
    }

    @Test
    public void feedLinkOpensPostBehindLicence() throws Exception {
        AppHarness.OtherClient vera = new AppHarness.OtherClient(55.75, 37.62, "Vera", 0, "1992-03-04");
        String mid = UUID.randomUUID().toString();
        JsonObject post = new JsonObject(), feed = new JsonObject();
        feed.addProperty("text", "Sunny day at the lake");
        post.addProperty("type", "add_feed");
        post.addProperty("uid", mid);
        post.add("feed", feed);
        vera.call("/messages", "message[0]", post.toString());
        Intent link = link("http://www.vendor.example/wall/" + mid, OneFeedActivity.class);

        AppHarness.launch(LicenseAgreementActivity.class);
        Robolectric.buildActivity(OneFeedActivity.class, link).create();
        AppHarness.next(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        AppHarness.next(FirstAuthActivity.class);

        // Vera shares the post in a chat; the app's poll brings the message and her profile.
        vera.call("/messages", "message[0]", ServicesTest.text(vera.id(), AppHarness.myId(),
                RuntimeEnvironment.getApplication().getString(R.string.wall_share_body, "Look:", mid)));
        AppHarness.pollMessages();
        Activity page = Robolectric.buildActivity(OneFeedActivity.class, link).setup().get();
        AppHarness.idleUntil(() -> shows(page, "Sunny day at the lake"));
        // A viewer without a profile of their own is asked to make one.
        assertEquals(FirstAuthActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void pagesWithoutStarterShow() throws Exception {
        AppHarness.acceptLicence();
        Context app = RuntimeEnvironment.getApplication();
        app.getAssets().open("license_en.html").close();
        Intent i = new Intent(app, HtmlPageActivity.class)
                .putExtra(HtmlPageActivity.PARAM_URL, "file:///android_asset/license_en.html")
                .putExtra(HtmlPageActivity.PARAM_TITLE, "Licence");
        HtmlPageActivity page = Robolectric.buildActivity(HtmlPageActivity.class, i).setup().get();
        assertEquals("Licence", page.getTitle().toString());
        assertEquals("file:///android_asset/license_en.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertTrue(map.getWindow().getDecorView().isShown());
    }

    // ------------------------------------------------------------------ helpers

    /** A link as the browser (or NFC) hands it on; the manifest must route it to the screen. */
    static Intent link(String uri, Class<? extends Activity> screen) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(screen.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return view.setClassName(RuntimeEnvironment.getApplication(), screen.getName());
    }

    static Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        AppHarness.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Whether a visible text on the screen contains the given text. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}

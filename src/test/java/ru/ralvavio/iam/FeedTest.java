package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ralvavio.iam.AppHarness.eventsPage;
import static ru.ralvavio.iam.AppHarness.feedList;
import static ru.ralvavio.iam.AppHarness.find;
import static ru.ralvavio.iam.AppHarness.idleUntil;
import static ru.ralvavio.iam.AppHarness.tap;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.Profile;

/** The events feed (EventsActivity with its two EventsFragment pages) and its filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class FeedTest {

    @Test
    public void eventsFeed() throws Exception {
        double lat = 20 + Math.random() * 30, lng = Math.random() * 100;
        AppHarness.OtherClient ann = new AppHarness.OtherClient(lat + 0.001, lng, "Ann", 1, "1985-03-02");
        String first = "Ann's first post " + System.nanoTime();
        ann.post(first);
        for (int i = 0; i < 30; i++) ann.post("Ann's news " + i);
        AppHarness.pastLicence(lat, lng);
        Profile me = AppHarness.activate("Bob", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));

        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        ViewPager pager = (ViewPager) events.findViewById(R.id.pager);
        assertEquals(Arrays.asList("Events", "Circles"), Arrays.asList(pager.getAdapter().getPageTitle(0).toString(),
                pager.getAdapter().getPageTitle(1).toString()));
        Fragment page = eventsPage(events, false);
        ListView list = feedList(page.getView());
        idleUntil(() -> find(list, "Ann's news 29") >= 0);
        View row = AppHarness.row(list, find(list, "Ann's news 29"));
        assertEquals("Ann's news 29", ((TextView) row.findViewById(R.id.tvBody)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvName)).getText().toString().startsWith("Ann"));
        assertEquals(-1, find(list, first));

        // Scrolled to the bottom, the next page comes.
        while (list.getLastVisiblePosition() < list.getCount() - 1) list.scrollListBy(list.getHeight());
        idleUntil(() -> find(list, first) >= 0);

        // Pulled down, the list reloads with what is new.
        String fresh = "Ann's fresh post " + System.nanoTime();
        String mid = ann.post(fresh);
        pull((PullToRefreshListView) page.getView().findViewById(R.id.listView));
        idleUntil(() -> find(list, fresh) >= 0);

        // A post opens OneFeedActivity, a photo event the photos, any other event the profile.
        tap(list, find(list, fresh));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OneFeedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(mid, started.getStringExtra("mid"));
        tap(list, find(list, f -> f.type.equals("new_photo") && f.user.id.equals(me.id)));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OneUserPhotosActivity.class.getName(), started.getComponent().getClassName());
        tap(list, find(list, f -> f.type.equals("user_intro") && f.user.id.equals(me.id)));
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OneUserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(me.id, started.getStringExtra("userId"));

        // The circles page has nobody in circles yet: the empty view with Refresh.
        Fragment circles = eventsPage(events, true);
        ListView circleList = feedList(circles.getView());
        idleUntil(() -> circles.getView().findViewById(R.id.emptyResultContainer).getVisibility() == View.VISIBLE);
        String annId = ann.id();
        AppHarness.<Boolean>await(cb -> AppHarness.api().updateUserCircles(annId, Arrays.asList("Friends"), cb));
        AppHarness.OtherClient app = AppHarness.OtherClient.app();
        idleUntil(() -> app.call("/circle/list", "name", "Friends").toString().contains(annId));
        circles.getView().findViewById(R.id.btnRefresh).performClick();
        idleUntil(() -> find(circleList, fresh) >= 0);
        assertEquals(View.GONE, circles.getView().findViewById(R.id.emptyResultContainer).getVisibility());
    }

    @Test
    public void filter() throws Exception {
        double lat = -20 - Math.random() * 30, lng = Math.random() * 100;
        AppHarness.OtherClient ann = new AppHarness.OtherClient(lat + 0.001, lng, "Ann", 1, "1985-03-02");
        AppHarness.OtherClient carl = new AppHarness.OtherClient(lat + 0.45, lng, "Carl", 1, "1985-03-02");
        String near = "Ann near " + System.nanoTime(), far = "Carl far " + System.nanoTime(), status = "Ann busy " + System.nanoTime();
        ann.post(near);
        ann.call("/user/save", "status", status, "figure", "0", "height", "0", "weight", "0");
        carl.post(far);
        AppHarness.pastLicence(lat, lng);
        AppHarness.activate("Bob", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        ListView list = feedList(eventsPage(events, false).getView());
        Predicate<FeedItem> annStatus = f -> status.equals(f.data);
        idleUntil(() -> find(list, near) >= 0 && find(list, far) >= 0 && find(list, annStatus) >= 0);

        AppHarness.clickMenu(events, 1);
        ShadowActivity.IntentForResult asked = shadowOf(events).getNextStartedActivityForResult();
        FeedFilterActivity filter = Robolectric.buildActivity(FeedFilterActivity.class, asked.intent).setup().get();
        TextView distance = (TextView) filter.findViewById(R.id.tvFeedFilterDistance);
        assertEquals("1000 km", distance.getText().toString());
        ((SeekBar) filter.findViewById(R.id.sbFeedRadius)).setProgress(0);
        assertEquals("1 km", distance.getText().toString());
        CheckBox statusBox = (CheckBox) filter.findViewById(R.id.chkFeedFilterStatusChange);
        statusBox.performClick();
        int gray = filter.getResources().getColor(R.color.skin_gray);
        assertEquals(gray, statusBox.getCurrentTextColor());
        assertTrue(gray != ((CheckBox) filter.findViewById(R.id.chkFeedFilterWall)).getCurrentTextColor());
        filter.findViewById(R.id.btnShow).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(events).receiveResult(asked.intent, shadowOf(filter).getResultCode(), null);

        // The feed reloads within 1 km and without status changes.
        idleUntil(() -> find(list, near) >= 0);
        assertEquals(-1, find(list, far));
        assertEquals(-1, find(list, annStatus));
    }

    /** Scrolls the list to its top and pulls it down, finger on the screen, until it refreshes. */
    static void pull(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        while (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0) list.scrollListBy(-list.getHeight());
        long t = android.os.SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1200; y += 50) {
            ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 1200, 0));
    }
}

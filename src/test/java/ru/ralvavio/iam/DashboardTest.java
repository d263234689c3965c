package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.HorizontalListView;

/** Job 1: the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void activatedUserSeesStatusBadgeAndPeopleRows() throws Exception {
        AppHarness.pastLicence(10.0, 20.0);
        Profile me = AppHarness.activate("Dasha", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        OtherClient near = new OtherClient(10.001, 20.0, "Nina", 0, "1995-01-01");
        OtherClient far = new OtherClient(10.01, 20.0, "Fedor", 1, "1990-01-01");
        for (int i = 0; i < 8; i++) {
            new OtherClient(10.002, 20.0, "Neighbour", 0, "1994-01-01");
        }
        far.call("/interest/add", "interest[0]", "sailing");
        AppHarness.<Boolean>await(cb -> AppHarness.api().addInterests(Arrays.asList("sailing"), cb));
        String nearId = near.id(), farId = far.id();
        AppHarness.<Boolean>await(cb -> AppHarness.api().addMutual(nearId, cb));
        AppHarness.<Boolean>await(cb -> AppHarness.api().updateUserCircles(farId, Arrays.asList("Family"), cb));

        Robolectric.buildActivity(SplashActivity.class).setup();
        DashboardActivity home = AppHarness.next(DashboardActivity.class);
        ViewGroup rows = (ViewGroup) home.findViewById(R.id.contentContainer);
        // nearby, my friend, who shares my interest, my two circles (the friend is in none)
        AppHarness.idleUntil(() -> rows.getChildCount() == 5 && faces(rows, 0) > 1 && faces(rows, 1) == 1
                && faces(rows, 2) == 1 && faces(rows, 4) == 1);
        assertEquals(0, faces(rows, 3));
        assertEquals(Arrays.asList("Nearby", "Friends", "Interests", "Friends", "Family"), labels(rows));
        assertEquals(home.getString(R.string.visible_to_all), AppHarness.text(home.findViewById(R.id.tvVisibilityState)));

        // a renamed circle reloads each kept row once (each load notifies its row twice)
        AppHarness.idleUntil(() -> !loading(rows, 0) && !loading(rows, 1) && !loading(rows, 2) && !loading(rows, 3));
        int[] loads = new int[4];
        for (int i = 0; i < loads.length; i++) {
            int row = i;
            list(rows, i).getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    loads[row]++;
                }
            });
        }
        AppHarness.<Boolean>await(cb -> AppHarness.api().renameCircle("Family", "Kin", cb));
        AppHarness.idleUntil(() -> labels(rows).contains("Kin") && Arrays.stream(loads).allMatch(n -> n >= 2));
        AppHarness.<List<User>>await(cb -> AppHarness.api().getUsersInCircle("Kin", cb));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2, 2, 2, 2]", Arrays.toString(loads));

        // unread messages: the badge counts up to 9, then shows "9+"
        for (int i = 0; i < 9; i++) {
            say(near, me.id);
        }
        AppHarness.pollMessages();
        AppHarness.idleUntil(() -> "9".equals(AppHarness.text(home.findViewById(R.id.tvNewMessages))));
        say(near, me.id);
        AppHarness.pollMessages();
        AppHarness.idleUntil(() -> "9+".equals(AppHarness.text(home.findViewById(R.id.tvNewMessages))));

        // a face opens that profile, with the row's people to page through
        HorizontalListView nearby = list(rows, 0);
        nearby.performItemClick(nearby.getChildAt(1), 1, 1);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(OneUserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(nearId, profile.getStringExtra("userId"));
        ArrayList<String> ids = profile.getStringArrayListExtra("ids");
        assertTrue(ids.indexOf(nearId) < ids.indexOf(farId));

        // a row's title opens the full list
        rows.getChildAt(1).findViewById(R.id.tvLabel).performClick();
        Intent friends = shadowOf(home).getNextStartedActivity();
        assertEquals(UsersActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(UsersMutualFragment.class, friends.getSerializableExtra("PARAM_FRAGMENT_CLASS"));

        // share my profile
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppHarness.optionsMenu(home).findItem(2));
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.share_body, me.id), share.getStringExtra(Intent.EXTRA_TEXT));

        // the nearby row dragged past its title and back keeps the title as its first cell
        View title = nearby.getAdapter().getView(0, null, nearby);
        drag(nearby, -3 * nearby.getWidth());
        assertTrue(nearby.getChildAt(0) != title);
        drag(nearby, 3 * nearby.getWidth());
        assertEquals(title, nearby.getChildAt(0));

        // offline, a new dashboard still finishes its interests row when my profile cannot be fetched
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            DashboardActivity offline = AppHarness.dashboard();
            ViewGroup offlineRows = (ViewGroup) offline.findViewById(R.id.contentContainer);
            AppHarness.idleUntil(() -> offlineRows.getChildCount() == 5);
            AppHarness.idleUntil(() -> !loading(offlineRows, 2));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void notActivatedUserSeesOnlyNearby() throws Exception {
        AppHarness.pastLicence(10.5, 20.5);
        new OtherClient(10.501, 20.5, "Nora", 0, "1996-01-01");

        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) home.findViewById(R.id.contentContainer);
        AppHarness.idleUntil(() -> rows.getChildCount() == 1 && faces(rows, 0) > 0);
        assertEquals(home.getString(R.string.create_profile), AppHarness.text(home.findViewById(R.id.tvVisibilityState)));
        assertNull(AppHarness.optionsMenu(home).findItem(2));
        // the avatar leads to sign-up first, which then returns to the profile editor
        home.findViewById(R.id.ivPhoto).performClick();
        Intent signUp = shadowOf(home).getNextStartedActivity();
        assertEquals(FirstAuthActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(ProfileEditActivity.class, signUp.getSerializableExtra("activity_to_return_to"));
    }

    @Test
    public void promptsAndServerSwitch() throws Exception {
        AppHarness.pastLicence(11.0, 21.0);
        Profile me = AppHarness.activate("Petr", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        // installed four days ago, location providers off
        File apk = File.createTempFile("iam", ".apk");
        apk.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.sourceDir = apk.getPath();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        Robolectric.buildActivity(SplashActivity.class).setup();
        DashboardActivity home = AppHarness.next(DashboardActivity.class);
        List<DialogFragment> dialogs = AppHarness.dialogs(home);
        assertEquals(3, dialogs.size());
        // rate: opens the app's store page
        dialogs.get(0).getDialog().findViewById(R.id.btnComment).performClick();
        assertEquals("market://details?id=ru.ralvavio.iam", shadowOf(home).getNextStartedActivity().getDataString());
        // share: the chooser with my profile link
        dialogs.get(1).getDialog().findViewById(R.id.btnShare).performClick();
        AppHarness.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.share_body, me.id), share.getStringExtra(Intent.EXTRA_TEXT));
        // location: OK opens the location settings
        ((AlertDialog) dialogs.get(2).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // the server switch: "other" takes a typed node, Set stays off while it is empty
        String node = Prefs.getStringProperty("CURRENT_NODE");
        Spinner nodes = (Spinner) home.findViewById(R.id.spinnerDevNode);
        nodes.setSelection(nodes.getCount() - 1);
        AppHarness.idleUntil(() -> home.findViewById(R.id.etDevNode).getVisibility() == View.VISIBLE);
        assertFalse(home.findViewById(R.id.btnSetDevNode).isEnabled());
        String other = node.replace("localhost", "LOCALHOST");
        ((EditText) home.findViewById(R.id.etDevNode)).setText(other);
        home.findViewById(R.id.btnSetDevNode).performClick();
        assertEquals(other, Prefs.getStringProperty("CURRENT_NODE"));
        assertEquals("Petr", AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(true, cb)).result.name);
        // Clear asks the master for its nodes again
        home.findViewById(R.id.btnClearDevNode).performClick();
        AppHarness.idleUntil(() -> node.equals(Prefs.getStringProperty("CURRENT_NODE")));
    }

    private static void say(OtherClient from, String to) throws Exception {
        from.call("/messages", "message[0]", "{\"type\":\"text\",\"uid\":\"" + UUID.randomUUID() + "\",\"to\":\"" + to
                + "\",\"body\":\"hello\"}");
    }

    /** Drags the row by dx pixels in steps, as a finger does, and lays it out after each. */
    private static void drag(HorizontalListView list, int dx) {
        long t = SystemClock.uptimeMillis();
        float x = dx < 0 ? list.getWidth() - 1 : 1, y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int moved = 0; Math.abs(moved) < Math.abs(dx); moved += Integer.signum(dx) * 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + moved, y, 0));
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, x + dx, y, 0));
    }

    /** Whether the row's title still shows its progress, as it does until the row's people are loaded. */
    private static boolean loading(ViewGroup rows, int row) {
        HorizontalListView list = list(rows, row);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.progressBar).getVisibility() != View.GONE;
    }

    private static HorizontalListView list(ViewGroup rows, int row) {
        return (HorizontalListView) rows.getChildAt(row).findViewById(R.id.listView);
    }

    /** People shown in a row: its items less the title and the trailing "more". */
    private static int faces(ViewGroup rows, int row) {
        int n = rows.getChildCount() > row ? list(rows, row).getAdapter().getCount() - 1 : 0;
        return Math.max(0, n - 1);
    }

    private static List<String> labels(ViewGroup rows) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            res.add(((TextView) rows.getChildAt(i).findViewById(R.id.tvLabel)).getText().toString());
        }
        return res;
    }
}

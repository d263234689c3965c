package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

/** Job 2: nearby people and the search filter. */
@RunWith(RobolectricTestRunner.class)
public class PeopleSearchTest {

    @Test
    public void nearbyInPagesOfThirtyNearestFirstThroughTheFilter() throws Exception {
        AppHarness.pastLicence(-30.0, 40.0);
        String aged77 = LocalDate.now().minusYears(77).minusDays(10).toString();
        OtherClient man = new OtherClient(-30.0001, 40.0, "Max", 1, aged77);
        OtherClient younger = new OtherClient(-30.0002, 40.0, "Lena", 0, "1985-01-01");
        List<String> women = new ArrayList<>();
        for (int i = 0; i < 31; i++) {
            women.add(new OtherClient(-30.0005 - i * 0.0005, 40.0, "Vera" + i, 0, aged77).id());
        }

        UsersActivity nearby = Robolectric.buildActivity(UsersActivity.class,
                UsersActivity.getStartIntent(RuntimeEnvironment.getApplication(), UsersCloseFragment.class)).setup().get();
        GridView grid = grid(nearby);
        AppHarness.idleUntil(() -> users(grid).size() >= 30);
        assertEquals(man.id(), users(grid).get(0).id);
        assertEquals(younger.id(), users(grid).get(1).id);
        assertNearestFirst(grid);

        // women of 77 only
        nearby.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppHarness.optionsMenu(nearby).findItem(1));
        SearchUsersActivity filter = AppHarness.next(SearchUsersActivity.class);
        filter.findViewById(R.id.rbSearch_Girl).performClick();
        pickAge(filter, R.id.btnFrom, 77);
        pickAge(filter, R.id.btnTo, 77);
        filter.findViewById(R.id.btnOK).performClick();
        AppHarness.returnResult(nearby, filter);
        AppHarness.idleUntil(() -> users(grid).size() == 30);
        assertEquals(women.subList(0, 30), ids(grid));

        // scrolled to the bottom: the next page, then an empty one that ends the paging
        grid.setSelection(grid.getCount() - 1);
        AppHarness.idleUntil(() -> users(grid).size() == 31);
        assertEquals(women, ids(grid));
        assertNearestFirst(grid);
        grid.setSelection(grid.getCount() - 1);
        AppHarness.idleUntil(() -> nearby.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);

        // a tile opens that profile, the search going on from the next page
        grid.performItemClick(grid.getChildAt(grid.getChildCount() - 1), grid.getCount() - 1, 0);
        Intent profile = shadowOf(nearby).getNextStartedActivity();
        assertEquals(women.get(30), profile.getStringExtra("userId"));
        assertEquals(women, profile.getStringArrayListExtra("ids"));
        assertEquals(2, profile.getIntExtra("search_page", 0));
    }

    @Test
    public void filterLimitsOnlineOnlyAndNetworkDown() throws Exception {
        AppHarness.pastLicence(-31.0, 41.0);
        OtherClient someone = new OtherClient(-31.001, 41.0, "Olga", 0, "1990-01-01");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        UsersActivity nearby = Robolectric.buildActivity(UsersActivity.class,
                UsersActivity.getStartIntent(RuntimeEnvironment.getApplication(), UsersCloseFragment.class)).setup().get();
        GridView grid = grid(nearby);
        AppHarness.idleUntil(() -> nearby.findViewById(R.id.networkDownContainer).getVisibility() == View.VISIBLE);
        shadowOf(cm).setActiveNetworkInfo(network);
        nearby.findViewById(R.id.btnRefresh).performClick();
        AppHarness.idleUntil(() -> grid.getVisibility() == View.VISIBLE && !users(grid).isEmpty());
        assertEquals(someone.id(), users(grid).get(0).id);

        // ages within 16-99, "from" never above "to"
        nearby.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppHarness.optionsMenu(nearby).findItem(1));
        SearchUsersActivity filter = AppHarness.next(SearchUsersActivity.class);
        assertEquals(Arrays.asList(16, 99), pickerRange(filter, R.id.btnFrom));
        pickAge(filter, R.id.btnFrom, 30);
        assertEquals(Arrays.asList(30, 99), pickerRange(filter, R.id.btnTo));
        pickAge(filter, R.id.btnTo, 40);
        assertEquals("40", ((Button) filter.findViewById(R.id.btnTo)).getText().toString());
        assertEquals(Arrays.asList(16, 40), pickerRange(filter, R.id.btnFrom));

        // online only, on and then off again
        filter.findViewById(R.id.btnOnline).performClick();
        filter.findViewById(R.id.btnOK).performClick();
        AppHarness.returnResult(nearby, filter);
        AppHarness.idleUntil(() -> savedFilter().date_la != null);
        assertEquals(30, (int) savedFilter().age_min);
        nearby.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppHarness.optionsMenu(nearby).findItem(1));
        filter = AppHarness.next(SearchUsersActivity.class);
        assertTrue(filter.findViewById(R.id.btnOnline).isSelected());
        filter.findViewById(R.id.btnOnline).performClick();
        filter.findViewById(R.id.btnOK).performClick();
        AppHarness.returnResult(nearby, filter);
        AppHarness.idleUntil(() -> savedFilter().date_la == null);
    }

    /** The filter of the last search, as the server keeps it in my profile. */
    private static Profile.FilterSettings savedFilter() throws Exception {
        return AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(true, cb)).result.filter;
    }

    /** Opens the age picker of the button, reads its range and cancels it. */
    private static List<Integer> pickerRange(SearchUsersActivity filter, int button) throws Exception {
        NumberPicker p = picker(filter, button);
        p.getRootView().findViewById(R.id.btnCancel).performClick();
        AppHarness.idleUntil(() -> AppHarness.dialogs(filter).isEmpty());
        return Arrays.asList(p.getMinValue(), p.getMaxValue());
    }

    private static void pickAge(SearchUsersActivity filter, int button, int age) throws Exception {
        NumberPicker p = picker(filter, button);
        p.setValue(age);
        p.getRootView().findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(() -> AppHarness.dialogs(filter).isEmpty());
    }

    private static NumberPicker picker(SearchUsersActivity filter, int button) throws Exception {
        filter.findViewById(button).performClick();
        AppHarness.idleUntil(() -> !AppHarness.dialogs(filter).isEmpty());
        return (NumberPicker) AppHarness.dialogs(filter).get(0).getDialog().findViewById(R.id.numberPicker);
    }

    private static GridView grid(UsersActivity nearby) {
        return ((PullToRefreshGridView) nearby.findViewById(R.id.gvCloseUsers)).getRefreshableView();
    }

    static List<User> users(GridView grid) {
        List<User> res = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            User u = ((UsersAdapterModel) grid.getAdapter().getItem(i)).user;
            if (u != null) res.add(u);
        }
        return res;
    }

    private static List<String> ids(GridView grid) {
        return users(grid).stream().map(u -> u.id).collect(Collectors.toList());
    }

    /** Users come nearest first, each group after a tile with its distance. */
    private static void assertNearestFirst(GridView grid) {
        long lastTile = -1, last = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            UsersAdapterModel m = (UsersAdapterModel) grid.getAdapter().getItem(i);
            assertTrue(m.user == null ? m.distance > lastTile : m.user.distance >= last);
            if (m.user == null) lastTile = m.distance;
            else last = m.user.distance;
        }
    }
}

package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.helpers.Prefs;

/** Job 3: fly mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlyTest.Places.class)
public class FlyTest {

    @Test
    public void pickAPlaceByAddressOrOnTheMapThenBrowsePeopleThere() throws Exception {
        AppHarness.pastLicence(40.0, -100.0);
        Prefs.addIntProperty("UNITS_KEY", 1);
        Places.answer("Lyon", place(45.764, 4.8357, "Lyon", "France"));
        Places.answer("Paris", place(48.8566, 2.3522, "Paris", "France"), place(33.6609, -95.5555, "Paris", "United States"));
        OtherClient near = new OtherClient(48.8584, 2.3522, "Amelie", 0, "1994-01-01");
        OtherClient far = new OtherClient(48.8666, 2.3522, "Jules", 1, "1991-01-01");

        FlyActivity fly = Robolectric.buildActivity(FlyActivity.class).setup().get();
        AppHarness.idleUntil(() -> fly.findViewById(R.id.locationChooser).getVisibility() == View.VISIBLE);
        MapView map = (MapView) fly.findViewById(R.id.mapView);
        // one match moves the map there, none leaves it, several ask which one
        search(fly, "Lyon");
        assertCentre(map, 45.764, 4.8357);
        search(fly, "Atlantis");
        assertCentre(map, 45.764, 4.8357);
        search(fly, "Paris");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Paris, United States", choice.getListView().getAdapter().getItem(1));
        shadowOf(choice).clickOnItem(0);
        assertCentre(map, 48.8566, 2.3522);

        // Done: the people near that place, nearest first
        fly.findViewById(R.id.btnDone).performClick();
        ListView list = ((PullToRefreshListView) fly.findViewById(R.id.listView)).getRefreshableView();
        AppHarness.idleUntil(() -> loaded(fly) && cells(list).size() >= 4);
        List<View> cells = cells(list);
        assertEquals("100 m", ((TextView) cells.get(0).findViewById(R.id.tvDistance)).getText().toString());
        assertEquals("1 km", ((TextView) cells.get(2).findViewById(R.id.tvDistance)).getText().toString());
        cells.get(1).performClick();
        Intent profile = shadowOf(fly).getNextStartedActivity();
        assertEquals(near.id(), profile.getStringExtra("userId"));
        assertTrue(profile.getBooleanExtra("PARAM_IN_FLY_MODE", false));
        cells.get(3).performClick();
        assertEquals(far.id(), shadowOf(fly).getNextStartedActivity().getStringExtra("userId"));

        // the airplane (above the zoom buttons) leads back to the map: dragged a kilometre north,
        // with the place's name as the hint, and the pin tapped, Jules is nearest
        tap(map, map.getWidth() / 2, map.getHeight() / 4);
        AppHarness.idleUntil(() -> fly.findViewById(R.id.locationChooser).getVisibility() == View.VISIBLE);
        drag(map, 40);
        AppHarness.idleUntil(() -> "Paris, France".equals(String.valueOf(((TextView) fly.findViewById(R.id.tvLocation)).getHint())));
        tap(map, map.getWidth() / 2, map.getHeight() / 2);
        AppHarness.idleUntil(() -> loaded(fly) && cells(list).size() >= 4);
        cells(list).get(1).performClick();
        assertEquals(far.id(), shadowOf(fly).getNextStartedActivity().getStringExtra("userId"));
    }

    private static boolean loaded(FlyActivity fly) {
        return fly.findViewById(R.id.usersList).getVisibility() == View.VISIBLE
                && fly.findViewById(R.id.loadingContainer).getVisibility() == View.GONE;
    }

    private static void search(FlyActivity fly, String text) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) fly.findViewById(R.id.tvLocation);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHarness.idleUntil(field::isEnabled);
    }

    private static void assertCentre(MapView map, double lat, double lng) {
        GeoPoint c = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
        assertEquals(lat, c.getLatitudeE6() / 1E6, 0.001);
        assertEquals(lng, c.getLongitudeE6() / 1E6, 0.001);
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags the map down by dy pixels from its centre, in small steps as a finger does. */
    private static void drag(MapView map, int dy) {
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The tiles of the people list, row by row: distances and faces. */
    private static List<View> cells(ListView list) {
        List<View> res = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getClass() != LinearLayout.class) continue;
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) res.add(row.getChildAt(j));
        }
        return res;
    }

    private static Address place(double lat, double lng, String locality, String country) {
        Address a = new Address(Locale.getDefault());
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setLocality(locality);
        a.setCountryName(country);
        return a;
    }

    /** The platform geocoder with the test's answers: places by name, and the nearest of them for a point. */
    @Implements(Geocoder.class)
    public static class Places {
        private static final Map<String, List<Address>> byName = new HashMap<>();

        static void answer(String name, Address... places) {
            byName.put(name, Arrays.asList(places));
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = byName.getOrDefault(name, new ArrayList<>());
            return new ArrayList<>(found.subList(0, Math.min(max, found.size())));
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> res = new ArrayList<>();
            byName.values().stream().flatMap(List::stream)
                    .min(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng))).ifPresent(res::add);
            return res;
        }
    }
}

package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.adapters.InterestsAdapter;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Profile;

/** Job 3: my interests, and the ones the people search uses. */
@RunWith(RobolectricTestRunner.class)
public class InterestsTest {

    @Test
    public void addFromTopListAndSuggestionRemoveOneAndCountsFollow() throws Exception {
        holder("Gleb", "Kendo", "Kintsugi");
        holder("Hana", "Kendo");
        AppHarness.signedUp("Ilya", "1988-11-20", 1, AppHarness.jpeg(240, 180, Color.CYAN));
        DashboardActivity dashboard = AppHarness.dashboard();
        String id = AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(cb)).result.id;
        dashboard.findViewById(R.id.ivPhoto).performClick();
        ProfileEditActivity edit = AppHarness.next(ProfileEditActivity.class);
        AppHarness.idleUntil(() -> edit.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);

        InterestsAddActivity add = openAdd(edit);
        pick(add, "Kendo");
        AppHarness.returnResult(edit, add);
        AppHarness.idleUntil(() -> chip(edit, "Kendo") != null);

        add = openAdd(edit);
        type(add, "kin");
        assertEquals(List.of("kin", "Kintsugi"), names(add));
        pick(add, "Kintsugi");
        AppHarness.returnResult(edit, add);
        AppHarness.idleUntil(() -> chip(edit, "Kintsugi") != null);

        chip(edit, "Kendo").performClick();
        DeleteInterestActivity delete = AppHarness.next(DeleteInterestActivity.class);
        assertEquals("Kendo", ((TextView) delete.findViewById(R.id.tvInterest)).getText().toString());
        delete.findViewById(R.id.btnOk).performClick();
        AppHarness.returnResult(edit, delete);
        AppHarness.idleUntil(() -> chip(edit, "Kendo") == null);

        AppHarness.OtherClient reader = new AppHarness.OtherClient(55.75, 37.62);
        AppHarness.idleUntil(() -> interests(reader, id).size() == 1);
        assertEquals("Kintsugi", interests(reader, id).get(0).getAsString());
        assertEquals(2, count(reader, "Kendo"));
        assertEquals(2, count(reader, "Kintsugi"));
    }

    @Test
    public void shortTextKeepsTheTopListTypedTextIsOfferedOnceAndCancelsSendNothing() throws Exception {
        holder("Kira", "Origami");
        AppHarness.signedUp("Lena", "1995-07-30", 0, AppHarness.jpeg(240, 180, Color.GRAY));
        DashboardActivity dashboard = AppHarness.dashboard();
        String id = AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(cb)).result.id;
        AppHarness.<Boolean>await(cb -> AppHarness.api().addInterests(List.of("Origami"), cb));
        dashboard.findViewById(R.id.ivPhoto).performClick();
        ProfileEditActivity edit = AppHarness.next(ProfileEditActivity.class);
        AppHarness.idleUntil(() -> chip(edit, "Origami") != null);

        chip(edit, "Origami").performClick();
        DeleteInterestActivity delete = AppHarness.next(DeleteInterestActivity.class);
        delete.findViewById(R.id.btnCancel).performClick();
        AppHarness.returnResult(edit, delete);
        assertNotNull(chip(edit, "Origami"));

        InterestsAddActivity add = openAdd(edit);
        type(add, " o ");
        assertEquals(add.getString(R.string.interests_without_group), item(add, 0).header);
        assertTrue(names(add).contains("Origami"));
        type(add, "origami");
        assertEquals(List.of("Origami"), names(add));

        assertEquals(1, interests(new AppHarness.OtherClient(55.75, 37.62), id).size());
    }

    @Test
    public void anotherUsersInterestAddedFromItsPeopleOnceConfirmed() throws Exception {
        AppHarness.OtherClient petr = holder("Petr", "curling");
        AppHarness.signedUp("Rita", "1992-03-03", 0, AppHarness.jpeg(240, 180, Color.BLUE));
        OneUserActivity profile = AppHarness.profile("Petr", petr.id());
        AppHarness.idleUntil(() -> chip(profile, "curling") != null);
        assertEquals(View.GONE, profile.findViewById(R.id.tvInterestsMatch).getVisibility());

        ((View) chip(profile, "curling").getParent()).performClick();
        UsersActivity people = AppHarness.next(UsersActivity.class);
        AppHarness.idleUntil(() -> AppHarness.optionsMenu(people).findItem(2) != null);
        AppHarness.clickMenu(people, 2);
        AddInterestActivity confirm = AppHarness.next(AddInterestActivity.class);
        assertEquals("curling", ((TextView) confirm.findViewById(R.id.tvInterest)).getText().toString());
        confirm.findViewById(R.id.btnOk).performClick();
        AppHarness.returnResult(people, confirm);
        AppHarness.idleUntil(() -> shadowOf(people).getResultCode() == Activity.RESULT_OK);
        people.finish();
        AppHarness.returnResult(profile, people);

        AppHarness.idleUntil(() -> profile.findViewById(R.id.tvInterestsMatch).getVisibility() == View.VISIBLE);
        assertEquals(List.of("curling"), List.of(AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(cb)).result.interests));
        assertEquals("[\"curling\"]", interests(petr, AppHarness.myId()).toString());
    }

    @Test
    public void peopleSearchUsesTheCheckedInterests() throws Exception {
        String mira = holder("Mira", "Bonsai").call("/user/my").getAsJsonObject("response").get("id").getAsString();
        holder("Nick", "Falconry");
        AppHarness.signedUp("Olga", "1990-10-10", 0, AppHarness.jpeg(240, 180, Color.BLACK));
        DashboardActivity dashboard = AppHarness.dashboard();
        AppHarness.<Boolean>await(cb -> AppHarness.api().addInterests(List.of("Bonsai", "Falconry"), cb));
        AppHarness.withText(dashboard.findViewById(android.R.id.content), dashboard.getString(R.string.interests)).performClick();
        UsersActivity people = AppHarness.next(UsersActivity.class);
        AppHarness.idleUntil(() -> people.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);

        shadowOf(people).clickMenuItem(1);
        InterestsFilterActivity filter = AppHarness.next(InterestsFilterActivity.class);
        check(filter, "Bonsai", true);
        check(filter, "Falconry", false);
        filter.findViewById(R.id.btnOK).performClick();
        AppHarness.returnResult(people, filter);
        GridView grid = (GridView) people.findViewById(R.id.gridView);
        AppHarness.idleUntil(() -> !shown(grid).isEmpty());
        assertEquals(List.of(mira), shown(grid));
        assertEquals(List.of("Bonsai"), Prefs.loadArray("interests_filter_array"));
    }

    private static List<String> shown(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            UsersAdapterModel m = (UsersAdapterModel) grid.getAdapter().getItem(i);
            if (m.user != null) ids.add(m.user.id);
        }
        return ids;
    }

    /** Taps the interest's row in the filter until it shows the wanted state. */
    private static void check(InterestsFilterActivity filter, String interest, boolean checked) {
        CheckedTextView row = (CheckedTextView) AppHarness.withText(filter.findViewById(R.id.interestsContainer), interest);
        if (row.isChecked() != checked) row.performClick();
        assertEquals(checked, row.isChecked());
    }

    /** The user's interests as another user's client reads them. */
    private static JsonArray interests(AppHarness.OtherClient client, String id) throws Exception {
        return client.call("/user/list", "id", id).getAsJsonArray("response").get(0).getAsJsonObject()
                .getAsJsonObject("profile").getAsJsonArray("interests");
    }

    /** How many people hold the interest, as the backend counts them for suggestions. */
    private static int count(AppHarness.OtherClient client, String interest) throws Exception {
        for (JsonElement e : client.call("/interest/suggest", "search", interest).getAsJsonArray("response")) {
            if (interest.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject().get("count").getAsInt();
        }
        return 0;
    }

    /** Another user holding the interests. */
    private static AppHarness.OtherClient holder(String name, String... interests) throws Exception {
        AppHarness.OtherClient other = new AppHarness.OtherClient(55.75, 37.62);
        other.call("/user/save", "name", name, "sex", "0", "birthday", "1991-01-01");
        for (String interest : interests) other.call("/interest/add", "interest[0]", interest);
        return other;
    }

    private static InterestsAddActivity openAdd(ProfileEditActivity edit) throws Exception {
        ((ViewGroup) edit.findViewById(R.id.addInterestsContainer)).getChildAt(0).performClick();
        InterestsAddActivity add = AppHarness.next(InterestsAddActivity.class);
        AppHarness.idleUntil(() -> add.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);
        return add;
    }

    /** Types into the field and waits out the pause after which the list reloads. */
    private static void type(InterestsAddActivity add, String text) throws Exception {
        ((TextView) add.findViewById(R.id.etNewItem)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHarness.idleUntil(() -> add.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);
    }

    /** The interests listed, group headers left out. */
    private static List<String> names(InterestsAddActivity add) {
        ListView list = (ListView) add.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item(add, i).interest != null) names.add(item(add, i).interest.name);
        }
        return names;
    }

    private static InterestsAdapter.InterestAdapterItem item(InterestsAddActivity add, int position) {
        return (InterestsAdapter.InterestAdapterItem) ((ListView) add.findViewById(R.id.listView)).getAdapter().getItem(position);
    }

    private static void pick(InterestsAddActivity add, String name) throws Exception {
        ListView list = (ListView) add.findViewById(R.id.listView);
        AppHarness.idleUntil(() -> names(add).contains(name));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item(add, i).interest != null && item(add, i).interest.name.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
    }

    /** The profile's chip for the interest, while shown. */
    private static View chip(Activity profile, String interest) {
        return AppHarness.withText(profile.findViewById(R.id.interestsContainer), interest);
    }
}

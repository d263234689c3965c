package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;

/** Job 6: circles, from a profile's circle button to the circle's own screen. */
@RunWith(RobolectricTestRunner.class)
public class CirclesTest {

    @Test
    public void putInNewCircleThenRenameAndDelete() throws Exception {
        AppHarness.signedUp("Anna", "1990-05-17", 0, AppHarness.jpeg(64, 64, 0));
        OtherClient boris = new OtherClient(55.75, 37.61, "Boris", 1, "1988-03-02");
        String borisId = boris.id();
        OneUserActivity profile = AppHarness.profile("Boris", borisId);

        profile.findViewById(R.id.ibCircles).performClick();
        EditCirclesActivity edit = AppHarness.next(EditCirclesActivity.class);
        ListView list = edit.findViewById(R.id.listView);
        AppHarness.idleUntil(() -> list.getCount() == 2);
        assertEquals("Friends", row(list, 0));

        // a name of blanks only is refused
        edit.findViewById(R.id.btnAddCircle).performClick();
        prompt("   ");
        assertEquals(edit.getString(R.string.circles_no_name_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());

        edit.findViewById(R.id.btnAddCircle).performClick();
        prompt("  Rock   climbers ");
        assertEquals(3, list.getCount());
        assertEquals("Rock climbers", row(list, 2));
        edit.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(edit::isFinishing);
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra(EditCirclesActivity.RESULT_EXTRA_IN_CIRCLE, false));
        AppHarness.idleUntil(() -> members("Rock climbers").contains(borisId));

        // the circle's own screen, as the Dashboard opens it
        UsersActivity circle = Robolectric.buildActivity(UsersActivity.class, UsersActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                UsersCircleFragment.class, UsersCircleFragment.getArguments("Rock climbers", false))).setup().get();
        android.widget.GridView grid = (android.widget.GridView) circle.findViewById(R.id.gvFavUsers);
        AppHarness.idleUntil(() -> grid.getCount() == 2);
        assertEquals(borisId, ((UsersAdapterModel) grid.getItemAtPosition(1)).user.id);

        shadowOf(circle).clickMenuItem(1);
        prompt("Climbers");
        AppHarness.idleUntil(() -> "Climbers".equals(String.valueOf(circle.getTitle())));
        assertTrue(members("Climbers").contains(borisId));
        assertEquals(null, members("Rock climbers"));

        shadowOf(circle).clickMenuItem(2);
        AppHarness.idleUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idleUntil(circle::isFinishing);
        AppHarness.idleUntil(() -> members("Climbers") == null);
    }

    private static String row(ListView list, int i) {
        return AppHarness.text(list.getAdapter().getView(i, null, list).findViewById(R.id.itemOneCircleName));
    }

    /** Types into the open prompt and presses OK. */
    private static void prompt(String value) throws Exception {
        AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etCircleName)).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idleUntil(() -> true);
    }

    /** The ids the server holds in the app user's circle, null when there is no such circle. */
    private static String members(String name) throws Exception {
        for (JsonElement e : OtherClient.app().call("/circle/list").getAsJsonArray("response")) {
            JsonObject c = e.getAsJsonObject();
            if (name.equals(c.get("name").getAsString())) {
                return c.getAsJsonArray("users").toString();
            }
        }
        return null;
    }
}

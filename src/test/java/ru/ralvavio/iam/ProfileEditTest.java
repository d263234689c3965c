package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ralvavio.iam.helpers.Prefs;

/** Job 1: editing my profile from the Dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    @Test
    public void editSavesAndDashboardShowsIt() throws Exception {
        AppHarness.signedUp("Anna", "1990-03-07", 0, AppHarness.jpeg(240, 180, Color.RED));
        DashboardActivity dashboard = AppHarness.dashboard();
        String id = AppHarness.myId();
        Prefs.addIntProperty("UNITS_KEY", 1); // metric, as the settings' units dialog stores it
        dashboard.findViewById(R.id.ivPhoto).performClick();
        ProfileEditActivity edit = open();
        assertEquals("Anna", AppHarness.text(edit.findViewById(R.id.etName)));

        ((TextView) edit.findViewById(R.id.etName)).setText("Anna Lee");
        edit.findViewById(R.id.rbMan).performClick();
        pickBirthday(edit, LocalDate.of(1985, 6, 15));
        edit.findViewById(R.id.ibProfileStatus).performClick();
        ((TextView) edit.findViewById(R.id.etStatus)).setText("At the sea");
        edit.findViewById(R.id.ibProfileStatus).performClick();
        ((TextView) edit.findViewById(R.id.etProfession)).setText("Pilot");
        ((TextView) edit.findViewById(R.id.etAbout)).setText("Flies small planes");
        ((IcsSpinner) edit.findViewById(R.id.spinnerFigure)).setSelection(2);
        select(edit, R.id.spinnerHeight, "180 cm");
        select(edit, R.id.spinnerWeight, "75 kg");
        edit.findViewById(R.id.ibVisible).performClick();
        edit.findViewById(R.id.btnDoneHard).performClick();

        AppHarness.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        AppHarness.idleUntil(() -> dashboard.getString(R.string.invisible_to_all).equals(AppHarness.text(dashboard.findViewById(R.id.tvVisibilityState))));

        JsonObject p = profile(id);
        assertEquals("Anna Lee", p.get("name").getAsString());
        assertEquals(1, p.get("sex").getAsInt());
        assertEquals(Period.between(LocalDate.of(1985, 6, 15), LocalDate.now(ZoneOffset.UTC)).getYears(), p.get("age").getAsInt());
        assertEquals("At the sea", p.get("status").getAsString());
        assertEquals("Pilot", p.get("prof").getAsString());
        assertEquals("Flies small planes", p.get("about").getAsString());
        assertEquals(1, p.get("visible").getAsInt());
        JsonObject look = p.getAsJsonObject("appearance");
        assertEquals(2, look.get("figure").getAsInt());
        assertEquals(180, look.get("height").getAsInt());
        assertEquals(75, look.get("weight").getAsInt());
    }

    @Test
    public void birthdayOutside16To99IsRefusedAndAnUnchangedFormSendsNothing() throws Exception {
        AppHarness.signedUp("Boris", "1990-03-07", 1, AppHarness.jpeg(240, 180, Color.BLUE));
        DashboardActivity dashboard = AppHarness.dashboard();
        String id = AppHarness.myId();
        LocalDate today = LocalDate.now();
        dashboard.findViewById(R.id.ivPhoto).performClick();
        ProfileEditActivity edit = open();
        pickBirthday(edit, today.minusYears(16));
        assertTrue(AppHarness.text(edit.findViewById(R.id.tvBirthday)).startsWith("16 "));
        pickBirthday(edit, today.minusYears(99));
        assertTrue(AppHarness.text(edit.findViewById(R.id.tvBirthday)).startsWith("99 "));
        edit.findViewById(R.id.btnDoneHard).performClick();
        AppHarness.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        dashboard.findViewById(R.id.ivPhoto).performClick();
        ProfileEditActivity again = open();
        pickBirthday(again, today.minusYears(16).plusDays(1));
        assertAlert(R.string.auth_first_check_age_16);
        pickBirthday(again, today.minusYears(100));
        assertAlert(R.string.auth_first_check_age_99);
        assertTrue(AppHarness.text(again.findViewById(R.id.tvBirthday)).startsWith("99 "));
        again.findViewById(R.id.btnDoneHard).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(99, profile(id).get("age").getAsInt());

        // A new status alone, confirmed on its row, is sent on done
        dashboard.findViewById(R.id.ivPhoto).performClick();
        ProfileEditActivity third = open();
        third.findViewById(R.id.rlStatus).performClick();
        ((TextView) third.findViewById(R.id.etStatus)).setText("On a hike");
        third.findViewById(R.id.rlStatus).performClick();
        third.findViewById(R.id.btnDoneHard).performClick();
        AppHarness.idleUntil(third::isFinishing);
        assertEquals(new JsonPrimitive("On a hike"), profile(id).get("status"));
    }

    private static void assertAlert(int message) throws Exception {
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The user's public profile as another user's client gets it. */
    private static JsonObject profile(String id) throws Exception {
        return new AppHarness.OtherClient(55.7, 37.6).call("/user/list", "id", id)
                .getAsJsonArray("response").get(0).getAsJsonObject().getAsJsonObject("profile");
    }

    private static ProfileEditActivity open() throws Exception {
        ProfileEditActivity edit = AppHarness.next(ProfileEditActivity.class);
        AppHarness.idleUntil(() -> edit.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);
        return edit;
    }

    /** Taps the birthday, sets the picker as a user would and saves. */
    private static void pickBirthday(ProfileEditActivity edit, LocalDate date) throws Exception {
        edit.findViewById(R.id.tvBirthday).performClick();
        AppHarness.idleUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("Date Picker") != null);
        View root = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("Date Picker")).getView();
        ((DatePicker) ((ViewGroup) root.findViewById(R.id.datePicker)).getChildAt(0)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        root.findViewById(R.id.btnOk).performClick();
    }

    private static void select(Activity a, int spinnerId, String label) {
        IcsSpinner s = (IcsSpinner) a.findViewById(spinnerId);
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (label.equals(s.getAdapter().getItem(i))) {
                s.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }
}

package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.Prefs;

/** Jobs 5 and 6: moving the account by a transfer code; log out, delete the account, unblock all. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void moveAccountWithTransferCode() throws Exception {
        AppHarness.OtherClient oldPhone = new AppHarness.OtherClient(55.75, 37.62);
        oldPhone.call("/user/save", "name", "Olga Petrova", "sex", "0", "birthday", "1988-03-09");
        String olga = oldPhone.id();
        String code = oldPhone.call("/client/authcode").getAsJsonObject("response").get("auth_code").getAsString();

        AppHarness.launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        FirstAuthActivity first = AppHarness.next(FirstAuthActivity.class);
        View dialog = enterCode(first, first.findViewById(R.id.btnEnterCode), code);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvSuccess).getVisibility());
        dialog.findViewById(R.id.btnOkDialog).performClick();
        SigninStep1Activity step1 = AppHarness.next(SigninStep1Activity.class);
        AppHarness.idleUntil(() -> step1.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);
        assertEquals("Olga Petrova", ((EditText) step1.findViewById(R.id.etName)).getText().toString());
        assertEquals(olga, AppHarness.OtherClient.app().id());

        // Settings -> Auth code -> Get code, for the next phone
        FragmentActivity prefs = Robolectric.buildActivity(PrefsAuthCodeActivity.class).setup().get();
        AppHarness.withText(prefs.getWindow().getDecorView(), prefs.getString(R.string.prefs_get_auth_code)).performClick();
        TextView shown = dialog(prefs, PrefsAuthCodeActivity.AuthCodeGenerationDialog.class).findViewById(R.id.tvCode);
        AppHarness.idleUntil(() -> shown.getText().length() > 0);
        AppHarness.OtherClient newPhone = new AppHarness.OtherClient(0, 0);
        assertTrue(newPhone.call("/client/auth", "auth_code", shown.getText().toString()).get("response").getAsBoolean());
        assertEquals(olga, newPhone.id());
    }

    @Test
    public void transferCodeOfWrongLengthOrUnknown() throws Exception {
        AppHarness.launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        FirstAuthActivity first = AppHarness.next(FirstAuthActivity.class);
        enterCode(first, first.findViewById(R.id.ibEnterCode), "12345");
        assertEquals(first.getString(R.string.auth_code_len_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        View dialog = enterCode(first, null, "QWERTY");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvWrongCode).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvSuccess).getVisibility());
        // The device is rotated while the code dialog is open: it is shown again and still checks codes
        ActivityController<FirstAuthActivity> rotated = Robolectric.buildActivity(FirstAuthActivity.class).setup();
        rotated.get().findViewById(R.id.btnEnterCode).performClick();
        dialog(rotated.get(), DialogFragment.class);
        rotated.recreate();
        dialog = enterCode(rotated.get(), null, "QWERTY");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvWrongCode).getVisibility());

        FragmentActivity prefs = Robolectric.buildActivity(PrefsAuthCodeActivity.class).setup().get();
        dialog = enterCode(prefs, AppHarness.withText(prefs.getWindow().getDecorView(), prefs.getString(R.string.prefs_enter_auth_code)), "QWERTY");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvWrongCode).getVisibility());
    }

    @Test
    public void unblockAllLogOutAndDeleteAccount() throws Exception {
        AppHarness.launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        AppHarness.next(FirstAuthActivity.class);
        AppHarness.OtherClient me = AppHarness.OtherClient.app();
        String blocked = new AppHarness.OtherClient(1, 1).id();
        boolean[] done = {false};
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(Api.class).complain(blocked, "spam", true,
                new ApiCallback<Boolean>() {
                    @Override
                    public void callback(ApiResult<Boolean> res) {
                        done[0] = true;
                    }
                });
        AppHarness.idleUntil(() -> done[0]);
        assertEquals(1, bans(me));

        FragmentActivity prefs = manageAccount();
        confirm(prefs, R.string.prefs_unblock_all_users, DialogInterface.BUTTON_POSITIVE);
        AppHarness.idleUntil(() -> prefs.getString(R.string.prefs_users_unblocked)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(0, bans(me));

        String account = me.id();
        confirm(prefs, R.string.logout, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.isFinishing());
        assertEquals(account, me.id());
        confirm(prefs, R.string.logout, DialogInterface.BUTTON_POSITIVE);
        AppHarness.next(FirstAuthActivity.class);
        assertTrue(prefs.isFinishing());
        assertNotEquals(account, me.id());
        assertTrue(user(me, account).has("profile"));

        String fresh = me.id();
        confirm(manageAccount(), R.string.prefs_delete_account, DialogInterface.BUTTON_POSITIVE);
        AppHarness.next(FirstAuthActivity.class);
        assertFalse(user(me, fresh).has("profile"));
    }

    /** Opens the code dialog with opener (null: the one already open), types the code and presses OK. */
    private static View enterCode(FragmentActivity activity, View opener, String code) throws Exception {
        if (opener != null) {
            opener.performClick();
        }
        View dialog = dialog(activity, DialogFragment.class);
        ((EditText) dialog.findViewById(R.id.etCode)).setText(code);
        dialog.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(() -> dialog.findViewById(R.id.internalLoadingContainer).getVisibility() != View.VISIBLE);
        return dialog;
    }

    /** The view of the open dialog fragment of this type. */
    private static View dialog(FragmentActivity activity, Class<? extends DialogFragment> type) throws Exception {
        View[] view = new View[1];
        AppHarness.idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.getView().findViewById(R.id.btnOk) != null) {
                    view[0] = f.getView();
                }
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** Settings -> Manage account, once its rows are built. */
    private static FragmentActivity manageAccount() throws Exception {
        FragmentActivity prefs = Robolectric.buildActivity(PrefsAccountManagementActivity.class).setup().get();
        AppHarness.idleUntil(() -> AppHarness.withText(prefs.getWindow().getDecorView(), prefs.getString(R.string.logout)) != null);
        return prefs;
    }

    /** Presses the row's button, then the given button of its confirmation. */
    private static void confirm(FragmentActivity prefs, int row, int button) throws Exception {
        AppHarness.withText(prefs.getWindow().getDecorView(), prefs.getString(row)).performClick();
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        AppHarness.idleUntil(() -> true);
    }

    private static int bans(AppHarness.OtherClient client) throws Exception {
        return client.call("/user/my").getAsJsonObject("response").getAsJsonObject("profile").getAsJsonObject("private")
                .getAsJsonArray("ban_users").size();
    }

    private static JsonObject user(AppHarness.OtherClient asker, String id) throws Exception {
        return asker.call("/user/list", "id", id).getAsJsonArray("response").get(0).getAsJsonObject();
    }
}

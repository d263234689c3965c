package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.PrefsLayoutHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.SocialProfile;

/** Job 4: the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void themeUnitsNotificationsAndAboutAreKeptAndShown() throws Exception {
        AppHarness.signedUp("Petr", "1987-01-05", 1, AppHarness.jpeg(240, 180, Color.DKGRAY));
        DashboardActivity dashboard = AppHarness.dashboard();
        String id = AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(cb)).result.id;
        AppHarness.pollMessages();
        shadowOf(dashboard).clickMenuItem(4);
        ShadowActivity.IntentForResult settings = shadowOf(dashboard).getNextStartedActivityForResult();
        PrefsActivity first = AppHarness.next(PrefsActivity.class), prefs = first;
        assertEquals(dashboard.getString(R.string.prefs_units_values_imperial), value(prefs, R.string.prefs_units));

        row(prefs, R.string.color_theme).performClick();
        choose(1);
        prefs = AppHarness.next(PrefsActivity.class);
        assertEquals(R.style.Theme_Dark_Blue, prefs.getThemeResId());
        row(prefs, R.string.prefs_units).performClick();
        choose(0);
        prefs = AppHarness.next(PrefsActivity.class);
        assertEquals(dashboard.getString(R.string.prefs_units_values_metric), value(prefs, R.string.prefs_units));

        row(prefs, R.string.prefs_notifications).performClick();
        PrefsNotificationsActivity notifications = AppHarness.next(PrefsNotificationsActivity.class);
        CheckBox on = (CheckBox) ((ViewGroup) notifications.findViewById(R.id.prefsContainer)).getChildAt(0).findViewById(R.id.checkbox);
        assertTrue(on.isChecked());
        on.performClick();
        notifications.finish();

        row(prefs, R.string.about_app).performClick();
        PrefsAboutAppActivity about = AppHarness.next(PrefsAboutAppActivity.class);
        assertEquals(App.APP_VERSION, value(about, R.string.about_app_version));
        assertEquals(Prefs.getStringProperty("CURRENT_NODE"), value(about, R.string.about_app_server));
        row(about, R.string.about_app_site).performClick();
        assertEquals("http://www.vendor.example", AppHarness.nextIntent().getDataString());
        about.finish();
        AppHarness.withText(prefs.findViewById(R.id.prefsContainer), prefs.getString(R.string.about_app_feedback)).performClick();
        Intent feedback = AppHarness.nextIntent();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals(prefs.getString(R.string.google_plus_url), feedback.getDataString());

        // The first settings screen gave way to the recreated ones; Android hands its result to the
        // Dashboard once the user is back there.
        prefs.finish();
        shadowOf(dashboard).callOnActivityResult(settings.requestCode, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
        DashboardActivity recreated = AppHarness.next(DashboardActivity.class);
        assertTrue(dashboard.isFinishing());
        View nearby = AppHarness.withText(recreated.findViewById(android.R.id.content), recreated.getString(R.string.nearby));
        ImageView icon = (ImageView) ((View) nearby.getParent()).findViewById(R.id.btn);
        assertEquals(R.drawable.dashboard_nearby_list_button_blue, shadowOf(icon.getDrawable()).getCreatedFromResId());

        new AppHarness.OtherClient(55.7, 37.6).likeFirstPhoto(id);
        AppHarness.pollMessages();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void linkAndUnlinkFacebook() throws Exception {
        AppHarness.signedUp("Rita", "1994-12-24", 0, AppHarness.jpeg(240, 180, Color.LTGRAY));
        DashboardActivity dashboard = AppHarness.dashboard();
        shadowOf(dashboard).clickMenuItem(4);
        PrefsActivity prefs = AppHarness.next(PrefsActivity.class);

        PrefsAuthActivity auth = openSocialNetworks(prefs);
        auth.findViewById(R.id.btnFB).performClick();
        FirstAuthFBActivity facebook = AppHarness.next(FirstAuthFBActivity.class);
        AppHarness.returnResult(facebook, AppHarness.next(LoginActivity.class));
        AppHarness.returnResult(auth, facebook);
        AppHarness.idleUntil(auth::isFinishing);
        assertTrue(linked());

        auth = openSocialNetworks(prefs);
        View facebookButton = auth.findViewById(R.id.btnFB);
        View.OnClickListener logout = shadowOf(facebookButton).getOnClickListener();
        facebookButton.performClick();
        AppHarness.next(FirstAuthFBActivity.class);
        AppHarness.idleUntil(() -> !linked());
        // Unlinked, the screen rewires the button once it has reloaded the links: it starts the login again
        AppHarness.idleUntil(() -> shadowOf(facebookButton).getOnClickListener() != logout);
        facebookButton.performClick();
        assertFalse("started another logout", AppHarness.nextIntent().getBooleanExtra("PARAMETER_EXTRAS_LOGOUT", true));
    }

    @Test
    public void choiceAsPrefsLayoutHelperOpensItAndTheLoginScreen() throws Exception {
        AppHarness.signedUp("Semen", "1986-06-06", 1, AppHarness.jpeg(240, 180, Color.WHITE));
        DashboardActivity dashboard = AppHarness.dashboard();
        shadowOf(dashboard).clickMenuItem(4);
        PrefsActivity prefs = AppHarness.next(PrefsActivity.class);
        Prefs.addIntProperty("figure_choice", 2);
        View item = PrefsLayoutHelper.addListItem(prefs, prefs.getLayoutInflater(), (ViewGroup) prefs.findViewById(R.id.prefsContainer),
                R.string.profile_type_body, R.array.profile_type_figure_with_empty, R.array.profile_type_figure_with_empty,
                "figure_choice", R.string.profile_type_body);
        String[] figures = prefs.getResources().getStringArray(R.array.profile_type_figure_with_empty);
        assertEquals(figures[2], ((TextView) item.findViewById(R.id.tvValue)).getText().toString());
        item.performClick();
        PrefsChoiceActivity choice = AppHarness.next(PrefsChoiceActivity.class);
        ListView list = (ListView) choice.findViewById(R.id.listView);
        assertEquals(2, list.getCheckedItemPosition());
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        choice.findViewById(R.id.butDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        assertEquals(4, Prefs.getIntProperty("figure_choice"));

        Intent withLogin = new Intent(prefs, PrefsLoginActivity.class).putExtra("login", "semen");
        PrefsLoginActivity login = Robolectric.buildActivity(PrefsLoginActivity.class, withLogin).setup().get();
        assertEquals("semen", ((TextView) login.findViewById(R.id.etLogin)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tvCurrentPassword).getVisibility());
        login.findViewById(R.id.butDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        login = Robolectric.buildActivity(PrefsLoginActivity.class, new Intent(prefs, PrefsLoginActivity.class)).setup().get();
        assertEquals(View.GONE, login.findViewById(R.id.tvCurrentPassword).getVisibility());
        login.findViewById(R.id.butCancel).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    private static PrefsAuthActivity openSocialNetworks(PrefsActivity prefs) throws Exception {
        row(prefs, R.string.social_networks).performClick();
        PrefsAuthActivity auth = AppHarness.next(PrefsAuthActivity.class);
        AppHarness.idleUntil(() -> auth.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);
        return auth;
    }

    /** Whether the backend holds a Facebook link for the user, read with the app's /user/my. */
    private static boolean linked() throws Exception {
        Profile me = AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(true, cb)).result;
        for (SocialProfile p : me.social_profiles == null ? new SocialProfile[0] : me.social_profiles) {
            if ("facebook".equals(p.service)) return true;
        }
        return false;
    }

    /** The settings row with the title; the whole row takes the tap. */
    private static View row(Activity screen, int title) {
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.prefsContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.tvName);
            if (name != null && name.getText().toString().equals(screen.getString(title))) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + screen.getString(title));
    }

    private static String value(Activity screen, int title) {
        return ((TextView) row(screen, title).findViewById(R.id.tvValue)).getText().toString();
    }

    /** Picks an item of the list dialog the settings screen shows. */
    private static void choose(int item) throws Exception {
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }
}

package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.Prefs;

/** Jobs 1, 2 and 7: the launch and its routes, the licence, and the server states that stop the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchRoutesToLicenceFirstAuthOrDashboard() throws Exception {
        AppHarness.launch(LicenseAgreementActivity.class);
        Prefs.addBooleanProperty("license_agreement_accept", true);
        AppHarness.launch(FirstAuthActivity.class);
        Prefs.setProfileActivated(true);
        Activity dashboard = AppHarness.launch(DashboardActivity.class);
        assertNotNull(AppHarness.withText(dashboard.getWindow().getDecorView(), dashboard.getString(R.string.friends)));
    }

    @Test
    public void launchWithoutNetworkOffersRetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHarness.server();
        AppHarness.waitForDatabase();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHarness.idleUntil(() -> splash.findViewById(R.id.btnUpdate).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tvNetworkDown).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        splash.findViewById(R.id.btnUpdate).performClick();
        assertEquals(View.GONE, splash.findViewById(R.id.tvNetworkDown).getVisibility());
        AppHarness.next(LicenseAgreementActivity.class);
    }

    @Test
    public void licenceAcceptOrRejectAndEveryPathBehindIt() throws Exception {
        Activity licence = AppHarness.launch(LicenseAgreementActivity.class);
        licence.findViewById(R.id.btReject).performClick();
        assertTrue(licence.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AppHarness.launch(LicenseAgreementActivity.class);
        Robolectric.buildActivity(OneUserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/users/someone"))).setup();
        licence = AppHarness.next(LicenseAgreementActivity.class);
        licence.findViewById(R.id.btAccept).performClick();
        AppHarness.next(FirstAuthActivity.class);
        assertTrue(licence.isFinishing());
        AppHarness.launch(FirstAuthActivity.class);
    }

    @Test
    public void blockedUserGetsTheBlockedScreen() throws Exception {
        saveNameAfter(() -> AppHarness.server().setUserBlocked(Prefs.getStringProperty("client_id"), true));
        Activity blocked = AppHarness.next(ThisUserBlockedActivity.class);
        assertNotNull(AppHarness.withText(blocked.getWindow().getDecorView(), "Your account has been blocked"));
        AppHarness.server().setUserBlocked(Prefs.getStringProperty("client_id"), false);
        assertEquals(ApiResult.NETWORK_DOWN, addInterest());
    }

    @Test
    public void oldVersionGetsTheUpdateScreen() throws Exception {
        try {
            saveNameAfter(() -> AppHarness.server().setMinVersion("99.0"));
        } finally {
            AppHarness.server().setMinVersion(null);
        }
        Activity update = AppHarness.next(UpdateAppMessageActivity.class);
        update.findViewById(R.id.btUpdate).performClick();
        assertEquals(Uri.parse("market://details?id=ru.ralvavio.iam"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        assertEquals(ApiResult.NETWORK_DOWN, addInterest());
    }

    @Test
    public void unknownClientResetsAndRegistersAgain() throws Exception {
        AppHarness.launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        AppHarness.next(FirstAuthActivity.class);
        Prefs.addStringProperty("client_id", "a-client-the-server-never-saw");
        AppHarness.launch(LicenseAgreementActivity.class);
        String client = Prefs.getStringProperty("client_id");
        assertNotEquals("a-client-the-server-never-saw", client);
        assertEquals(200, new AppHarness.OtherClient(client).call("/user/my").getAsJsonObject("status").get("code").getAsInt());
    }

    @Test
    public void serviceProblemsShowTheirScreen() throws Exception {
        AppHarness.launch(LicenseAgreementActivity.class);
        Prefs.addBooleanProperty("SERVICE_PROBLEMS", true);
        Activity problems = AppHarness.launch(ServiceProblemsActivity.class);
        assertNotNull(AppHarness.withText(problems.getWindow().getDecorView(), problems.getString(R.string.service_problems_message)));
    }

    /**
     * A new user at the first screen, with the server's state then changed, types a name and
     * presses Next: the server's answer sends the app back through SplashActivity.
     */
    private static void saveNameAfter(Runnable serverState) throws Exception {
        AppHarness.launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        AppHarness.next(FirstAuthActivity.class).findViewById(R.id.btnCreateAccount).performClick();
        SigninStep1Activity step1 = AppHarness.next(SigninStep1Activity.class);
        AppHarness.idleUntil(() -> step1.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        serverState.run();
        ((EditText) step1.findViewById(R.id.etName)).setText("Nina");
        step1.findViewById(R.id.btnNext).performClick();
        AppHarness.next(SplashActivity.class);
    }

    /** What the app's Api answers when asked to add an interest: the server's code, or that nothing was sent. */
    private static int addInterest() throws Exception {
        return AppHarness.<Boolean>await(cb -> AppHarness.api().addInterests(List.of("chess"), cb)).serverResponseCode;
    }
}

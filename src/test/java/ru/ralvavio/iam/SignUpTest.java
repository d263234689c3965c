package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import com.cooliris.media.CropImage;
import com.facebook.LoginActivity;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ralvavio.iam.helpers.Prefs;

/** Jobs 3 and 4: signing up through the four steps, with or without a social network. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void signUpWithoutSocialNetwork() throws Exception {
        FirstAuthActivity first = firstAuth();
        first.findViewById(R.id.btnCreateAccount).performClick();
        Activity[] steps = steps(AppHarness.next(SigninStep1Activity.class), "Marta Kowalska", LocalDate.of(1990, 5, 17),
                R.id.ivSexFemale, 2);
        for (int i = steps.length - 1; i > 0; i--) {
            returnResult(steps[i], steps[i - 1]);
        }
        returnResult(steps[0], first);
        assertTrue(first.isFinishing());

        JsonObject me = profile();
        assertEquals("Marta Kowalska", me.get("name").getAsString());
        assertEquals("1990-05-17", me.get("birth").getAsString());
        assertEquals(0, me.get("sex").getAsInt());
        JsonObject photo = me.getAsJsonArray("photos").get(0).getAsJsonObject();
        assertEquals("gal", photo.get("src").getAsString());
        BufferedImage uploaded = ImageIO.read(new URL(photo.get("url").getAsString()));
        assertEquals(960, uploaded.getWidth());
        assertEquals(960, uploaded.getHeight());
    }

    @Test
    public void signUpStepRules() throws Exception {
        AppHarness.launch(LicenseAgreementActivity.class);
        SigninStep1Activity step1 = loaded(Robolectric.buildActivity(SigninStep1Activity.class).setup().get());
        EditText name = (EditText) step1.findViewById(R.id.etName);
        name.setText(" a ");
        assertEquals(View.GONE, step1.findViewById(R.id.btnNext).getVisibility());
        name.setText("a b");
        assertEquals(View.VISIBLE, step1.findViewById(R.id.btnNext).getVisibility());

        SigninStep2Activity step2 = loaded(Robolectric.buildActivity(SigninStep2Activity.class).setup().get());
        LocalDate today = LocalDate.now();
        pickBirthday(step2, today.minusYears(16).plusDays(1));
        assertEquals(step2.getString(R.string.auth_first_check_age_16), alert());
        pickBirthday(step2, today.minusYears(100));
        assertEquals(step2.getString(R.string.auth_first_check_age_99), alert());
        assertEquals(View.GONE, step2.findViewById(R.id.btnNext).getVisibility());
        Dialog lastAlert = ShadowAlertDialog.getLatestAlertDialog();
        pickBirthday(step2, today.minusYears(16));
        pickBirthday(step2, today.minusYears(100).plusDays(1));
        assertSame(lastAlert, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, step2.findViewById(R.id.btnNext).getVisibility());

        SigninStep3Activity step3 = loaded(Robolectric.buildActivity(SigninStep3Activity.class).setup().get());
        assertEquals(View.VISIBLE, step3.findViewById(R.id.btnNext).getVisibility());
        step3.findViewById(R.id.btnNext).performClick();
        assertEquals(step3.getString(R.string.signin_step3_sex_verifycation), alert());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        SigninStep4Activity step4 = loaded(Robolectric.buildActivity(SigninStep4Activity.class).setup().get());
        assertEquals(View.GONE, step4.findViewById(R.id.btnOk).getVisibility());
    }

    @Test
    public void signUpWithFacebook() throws Exception {
        FirstAuthActivity first = firstAuth();
        first.findViewById(R.id.btnLogin).performClick();
        Activity facebook = AppHarness.next(FirstAuthFBActivity.class);
        returnResult(AppHarness.next(LoginActivity.class), facebook);
        // The open session asks for the publish permissions while the sign-in result goes back.
        AppHarness.next(LoginActivity.class);
        returnResult(facebook, first);
        SigninStep1Activity step1 = AppHarness.next(SigninStep1Activity.class);
        assertEquals("facebook", step1.getIntent().getStringExtra(SigninStep1Activity.PARAMETER_EXTRAS_SOCIAL_NETWORK));
        steps(step1, "Jan Nowak", LocalDate.of(1985, 10, 2), R.id.ivSexMale, 1);

        JsonObject me = profile();
        assertEquals("Jan Nowak", me.get("name").getAsString());
        assertEquals("1985-10-02", me.get("birth").getAsString());
        assertEquals(1, me.get("sex").getAsInt());
        assertEquals("cam", me.getAsJsonArray("photos").get(0).getAsJsonObject().get("src").getAsString());
        assertEquals("facebook", myClient().call("/user/my").getAsJsonObject("response").getAsJsonObject("profile")
                .getAsJsonObject("private").getAsJsonArray("social_profiles").get(0).getAsJsonObject().get("service").getAsString());
        // Facebook again, while its session is still open, asks for a new login
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        first.findViewById(R.id.btnLogin).performClick();
        AppHarness.next(FirstAuthFBActivity.class);
        AppHarness.next(LoginActivity.class);
    }

    @Test
    public void signInWithGoogleOrBackOut() throws Exception {
        FirstAuthActivity first = firstAuth();
        // An interest filter the user keeps, as the app stores it, survives backing out of both logins
        Prefs.saveArray(List.of("Bonsai"), "interests_filter_array");
        first.findViewById(R.id.btnGplusLogin).performClick();
        returnResult(AppHarness.next(FirstAuthGplusActivity.class), first);
        first.findViewById(R.id.btnLogin).performClick();
        Activity facebook = AppHarness.next(FirstAuthFBActivity.class);
        shadowOf(facebook).receiveResult(AppHarness.next(LoginActivity.class).getIntent(), Activity.RESULT_CANCELED, null);
        returnResult(facebook, first);
        settle();
        assertFalse(first.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(List.of("Bonsai"), Prefs.loadArray("interests_filter_array"));

        Account account = new Account("jan.nowak@example.com", "com.google");
        AccountManager accounts = AccountManager.get(first);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email",
                "token-of-jan");
        first.findViewById(R.id.btnGplusLogin).performClick();
        Activity google = AppHarness.next(FirstAuthGplusActivity.class);
        AppHarness.idleUntil(google::isFinishing);
        returnResult(google, first);
        SigninStep1Activity step1 = AppHarness.next(SigninStep1Activity.class);
        assertEquals("google", step1.getIntent().getStringExtra(SigninStep1Activity.PARAMETER_EXTRAS_SOCIAL_NETWORK));
        // Signing in with the same Google token elsewhere reaches this account.
        JsonObject elsewhere = new AppHarness.OtherClient(0, 0).call("/social/tokenauth", "service", "google",
                "access_token", "token-of-jan").getAsJsonObject("response");
        assertEquals(myClient().call("/user/my").getAsJsonObject("response").get("id"), elsewhere.get("id"));
    }

    private static int earlierTasks;

    /** The app's tasks still running from earlier tests in this JVM. */
    @Before
    public void countEarlierTasks() throws Exception {
        earlierTasks = tasks().getActiveCount();
    }

    /** Waits until the app's background tasks are done and their results delivered. */
    private static void settle() throws Exception {
        ThreadPoolExecutor tasks = tasks();
        AppHarness.idleUntil(() -> tasks.getActiveCount() <= earlierTasks);
        AppHarness.idleUntil(() -> true);
    }

    private static ThreadPoolExecutor tasks() throws Exception {
        Field executor = ru.ralvavio.iam.helpers.AsyncTask.class.getDeclaredField("sExecutor");
        executor.setAccessible(true);
        return (ThreadPoolExecutor) executor.get(null);
    }

    private static FirstAuthActivity firstAuth() throws Exception {
        AppHarness.launch(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        return AppHarness.next(FirstAuthActivity.class);
    }

    /**
     * Steps 1 to 4 with this name, birthday, sex (its image) and a photo from the chooser's
     * source (1 camera, 2 gallery), ending on the dashboard; returns the four steps.
     */
    private static Activity[] steps(SigninStep1Activity step1, String name, LocalDate birthday, int sex, int source)
            throws Exception {
        loaded(step1);
        ((EditText) step1.findViewById(R.id.etName)).setText(name);
        step1.findViewById(R.id.btnNext).performClick();

        SigninStep2Activity step2 = loaded(AppHarness.next(SigninStep2Activity.class));
        pickBirthday(step2, birthday);
        step2.findViewById(R.id.btnNext).performClick();

        SigninStep3Activity step3 = loaded(AppHarness.next(SigninStep3Activity.class));
        step3.findViewById(sex).performClick();
        step3.findViewById(R.id.btnNext).performClick();

        SigninStep4Activity step4 = loaded(AppHarness.next(SigninStep4Activity.class));
        step4.findViewById(R.id.ibAddPhoto).performClick();
        if (source == 1) {
            Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        Intent pick = shadowOf(step4).getNextStartedActivityForResult().intent;
        File camera = null;
        if (source == 1) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
            camera = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            picture(camera);
            shadowOf(step4).receiveResult(pick, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            Uri picked = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg"));
            shadowOf(step4).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        }

        Activity crop = AppHarness.next(CropImage.class);
        AppHarness.withText(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok)).performClick();
        returnResult(crop, step4);
        AppHarness.idleUntil(() -> step4.findViewById(R.id.btnOk).getVisibility() == View.VISIBLE);
        if (camera != null) {
            assertFalse(camera.exists());
        }
        step4.findViewById(R.id.btnOk).performClick();
        AppHarness.next(DashboardActivity.class);
        return new Activity[]{step1, step2, step3, step4};
    }

    /** Waits for the step's profile request to show its content. */
    private static <T extends Activity> T loaded(T step) throws Exception {
        AppHarness.idleUntil(() -> step.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);
        return step;
    }

    /** Opens the birthday dialog, sets the date on its picker and saves. */
    private static void pickBirthday(FragmentActivity step, LocalDate date) throws Exception {
        step.findViewById(R.id.btnSelectBirthday).performClick();
        AppHarness.idleUntil(() -> step.getSupportFragmentManager().findFragmentByTag("Date Picker") != null);
        View root = ((DialogFragment) step.getSupportFragmentManager().findFragmentByTag("Date Picker")).getView();
        ViewGroup picker = (ViewGroup) root.findViewById(R.id.datePicker);
        ((DatePicker) picker.getChildAt(0)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        root.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(() -> step.getSupportFragmentManager().findFragmentByTag("Date Picker") == null);
    }

    /** The message of the alert on screen. */
    private static String alert() throws Exception {
        AppHarness.idleUntil(() -> true);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** A picture as a camera or gallery holds it: drawn here, saved as a JPEG file. */
    private static Uri picture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 120, 200));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(320, 240, 150, paint);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static AppHarness.OtherClient myClient() {
        return AppHarness.OtherClient.app();
    }

    /** The public profile the backend holds for the app's user. */
    private static JsonObject profile() throws Exception {
        return myClient().call("/user/my").getAsJsonObject("response").getAsJsonObject("profile").getAsJsonObject("public");
    }

    /** Android hands a finished activity's result to the one that started it. */
    private static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * The platform's media provider, as far as Android uses it here: a file the camera is to write
     * is scanned first (the app targets an old SDK), and stays a file (PhotosTest's gives a content uri).
     */
    public static class MediaScanner extends PhotosTest.MediaScanner {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }
}

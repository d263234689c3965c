package ru.ralvavio.iam;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the backend replacement on this machine, then the app as Android runs it,
 * from SplashActivity through the screens a new user is led to, printing what each one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("backend replacement at " + AppHarness.server().getMasterAddress());
        System.out.println("== SplashActivity");
        Activity licence = AppHarness.launch(LicenseAgreementActivity.class);
        print(licence);
        System.out.println("   (pressing " + ((Button) licence.findViewById(R.id.btAccept)).getText() + ")");
        licence.findViewById(R.id.btAccept).performClick();
        print(AppHarness.next(FirstAuthActivity.class));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            System.out.println("   " + (view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Base class for screens that read the same four blocking flags as the splash screen on every
 * resume. If any flag is set, the screen restarts SplashActivity with a cleared stack and finishes
 * itself, and the splash then decides which info screen to show.
 */
package ru.ralvavio.iam;

import android.content.Intent;

import ru.ralvavio.iam.helpers.Prefs;

public class TopActivity extends IamActivity {
    public static Class<? extends TopActivity> topActivity = null;

    @Override
    protected void onResume() {
        super.onResume();
        boolean reset = Prefs.getBooleanProperty("RESET_APPLICATION");
        boolean update = Prefs.getBooleanProperty("UPGRADE_APPLICATION");
        boolean serviceProblems = Prefs.getBooleanProperty("SERVICE_PROBLEMS");
        boolean userBlocked = Prefs.getBooleanProperty("THIS_USER_BLOCKED");

        // any blocking app-state sends the user back to the splash screen
        if (reset || update || serviceProblems || userBlocked) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}

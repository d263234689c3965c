/*
 * Gates app startup behind the splash screen. A Runnable on the main-thread Handler polls until
 * App.database is open, then normalInitialization checks the blocking flags, and if none is set,
 * initApp starts the asynchronous api init. The init callback checks the flags again and then
 * either opens the next screen or shows the retry controls, whose button calls initApp again.
 * isRunning stays true from onCreate to onDestroy and stops a late callback from touching views or
 * starting activities.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.inject.Inject;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.Prefs;

/**
 * Task of this activity is:
 * Check app is loaded
 * Check app-states that stop normal initialization
 * Initialize api
 * Rotate to next actual activity:
 * -If license agreement is not accepted then license agreement screen
 * -If current profile is not activated then first authorization screen
 * -Or, dashboard screen
 */

public class SplashActivity extends IamActivity {

    /**
     * Polling interval in milliseconds while waiting for the database, so with 500 it is checked
     * at most twice a second.
     */
    private static final int DELAY = 500;

    private Handler handler = new Handler();
    /**
     * Api callbacks cannot be cancelled, so each one tests this flag before acting on a possibly
     * destroyed activity.
     */
    private boolean isRunning;

    @Inject
    private Api api;

    private Runnable task = new Runnable() {
        @Override
        public void run() {
            // The flag checks and api init both depend on an open database, so nothing proceeds
            // until it exists and is open.
            if (App.database != null && App.database.isOpen()) {
                if (normalInitialization()) {
                    initApp();
                }
            } else {
                // Re-posts itself, so the loop ends only when the database opens or onDestroy
                // removes the pending callback.
                handler.postDelayed(task, DELAY);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Sherlock_NoActionBar);
        setContentView(R.layout.splash_activity);

        ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
        // Set true again only after a successful api init in initApp.
        App.setAppInitialized(false);
        isRunning = true;
        TopActivity.topActivity = null;

        // Runs the first check on a later message-loop pass rather than inline, so onCreate
        // completes first.
        handler.post(task);

        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the screen back into its loading state before retrying; a failed retry
                // hides the progress bar again.
                findViewById(R.id.tvNetworkDown).setVisibility(View.GONE);
                findViewById(R.id.btnUpdate).setVisibility(View.GONE);
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                initApp();
            }
        });
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        // Drops a pending poll so the task cannot run against a destroyed activity.
        handler.removeCallbacks(task);
        super.onDestroy();
    }

    /**
     * Initialize application
     */
    private void initApp() {
        Log.d("-TAG-", "api.init");
        api.initilize(new ApiCallback<Boolean>() {
            @Override
            public void callback(ApiResult<Boolean> result) {
                Log.d("-TAG-", "api.init finished, isRunning = " + isRunning);
                if (isRunning) {
                    // Flags are read again here because init is asynchronous, so a flag set during
                    // init still diverts to its screen.
                    if (normalInitialization()) {
                        // Success needs a non-null true result; a null result counts as failure
                        // and falls through to the branches below.
                        if (result.result != null && result.result) {
                            App.setAppInitialized(true);
                            Intent intent;

                            // Order matters: with only profile_is_activated stored, the license
                            // screen still opens first.
                            if (!Prefs.containsKey("license_agreement_accept")) {
                                intent = new Intent(SplashActivity.this, LicenseAgreementActivity.class);
                            } else if (!Prefs.containsKey("profile_is_activated")) {
                                intent = new Intent(SplashActivity.this, FirstAuthActivity.class);
                            } else {
                                intent = new Intent(SplashActivity.this, DashboardActivity.class);
                                // Only the dashboard route gets these flags; the license and
                                // first-auth screens start without them.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }

                            startActivity(intent);
                            // Finishing removes the splash from the back stack, so Back does not
                            // return to it.
                            finish();
                        } else if (result.serverResponseCode == -2) {
                            // network is unavailable
                            findViewById(R.id.tvNetworkDown).setVisibility(View.VISIBLE);
                            findViewById(R.id.btnUpdate).setVisibility(View.VISIBLE);
                            findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        } else {
                            // Any other failure shows only the retry button.
                            findViewById(R.id.btnUpdate).setVisibility(View.VISIBLE);
                            findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }


    /**
     * Checking app-states that can stop normal initialization.
     *
     * @return true if normal initialization can be continued
     */
    private boolean normalInitialization() {
        boolean reset = Prefs.getBooleanProperty("RESET_APPLICATION");
        boolean update = Prefs.getBooleanProperty("UPGRADE_APPLICATION");
        boolean serviceProblems = Prefs.getBooleanProperty("SERVICE_PROBLEMS");
        boolean userBlocked = Prefs.getBooleanProperty("THIS_USER_BLOCKED");

        // The flags are only read here. Only the first set flag, in the order below, is handled.
        // Returns false whenever any flag is set.
        if (reset || update || serviceProblems || userBlocked) {
            // In the reset case the activity stays open, and once resetApplication completes,
            // initApp runs the whole init again, including this check.
            if (reset) {
                api.resetApplication(new ApiCallback<Void>() {
                    @Override
                    public void callback(ApiResult<Void> result) {
                        initApp();
                    }
                });
            } else if (update) {
                // The other flags hand off to an info screen and finish the splash, so no retry
                // happens from here.
                Intent intent = new Intent(this, UpdateAppMessageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (serviceProblems) {
                // start activity for show service problem info
                Intent intent = new Intent(this, ServiceProblemsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (userBlocked) {
                // start activity info about blocking
                Intent intent = new Intent(this, ThisUserBlockedActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            // Callers skip initApp and routing on false, because each branch above has already
            // taken over the flow.
            Log.i("-TAG-", "normalInitialization false");
            return false;
        }

        Log.i("-TAG-", "normalInitialization true");
        return true;
    }
}

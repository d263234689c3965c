/*
 * Performs the Facebook login on behalf of FirstAuthActivity. It reads the return target from
 * intent extras into static fields, closes any open Facebook session and opens a new one, asking
 * for publish permissions once that session is opened. Results of the Facebook login UI come back
 * through onActivityResult, which forwards them to the session. When the session is open, a "me"
 * request runs, and a non-null user makes the activity return "facebook" and the session token as
 * RESULT_OK. A cancellation, a session that is not open, or a request error finishes without
 * setting that result.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.models.Profile;

public class FirstAuthFBActivity extends IamActivity {
    private static final java.lang.String TAG = "-TAG- " + FirstAuthFBActivity.class.getName();

    public static final String PARAMETER_ACTIVITY_TO_RETURN_TO = "activity_to_return_to";
    public static final String PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO = "extras_of_activity_to_return_to";

    private static final int AUTH_ACTIVITY = 14;

    private static Class<?> activityToReturnTo;
    private static Bundle extrasForActivityToReturnTo;

    private static Profile profile;

    /**
     * Requested as publish permissions once the new session reports OPENED.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("email","offline_access","user_birthday","user_photos","publish_actions","publish_stream","read_stream");

    @Inject
    private Api api;

    public static Bundle getIntentExtras(String socialNetworkName) {
        return getIntentExtras(socialNetworkName, null, null);
    }

    /**
     * Packs the return target and its extras under the same keys FirstAuthActivity uses. The
     * one-argument overload passes null for both.
     */
    public static Bundle getIntentExtras(String socialNetworkName,
                                         Class<?> activityToReturnTo,
                                         Bundle extrasForActivityToReturnTo) {
        Bundle result = new Bundle();
        result.putSerializable(PARAMETER_ACTIVITY_TO_RETURN_TO, activityToReturnTo);
        result.putBundle(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO, extrasForActivityToReturnTo);

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_auth_fb_activity);

        ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
            FlurryAgent.logEvent("FB choose to create account", AppUtils.getFlurryMap("Successful", "yes"));
            // Read back under the keys written by getIntentExtras; either is null if absent.
            activityToReturnTo = (Class<?>) getIntent().getSerializableExtra(PARAMETER_ACTIVITY_TO_RETURN_TO);
            extrasForActivityToReturnTo = getIntent().getBundleExtra(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO);
            // A session that is already open is closed with its token cleared, and a new one is
            // opened, so the caller always receives the token of this login.
            if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
                Session.getActiveSession().closeAndClearTokenInformation();
            }
            Session.openActiveSession(this, true, new Session.StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Other states are ignored here; only OPENED triggers the permission request.
                    if (state == SessionState.OPENED) {
                        Session.OpenRequest permissionRequest = new Session.OpenRequest(FirstAuthFBActivity.this);
                        permissionRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(FirstAuthFBActivity.this, PERMISSIONS));
                    }
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session receives the login result first, so its state is current before the checks
        // below.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED)
            finish();
        // A missing or unopened session finishes with no result extras, which FirstAuthActivity
        // ignores.
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
            finish();
        } else {
            final Session session = Session.getActiveSession();
            // Fetches the current user; only a non-null user leads to returning the token.
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(final GraphUser user, Response response) {
                    // Only report the token if the session is still the active one
                    if (session == Session.getActiveSession()) {
                        if (user != null) {
                            Intent intent = new Intent();
                            intent.putExtra(FirstAuthActivity.EXTRA_SERVICE_NAME, "facebook");
                            intent.putExtra(FirstAuthActivity.ACCESS_TOKEN, session.getAccessToken());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                    // On an error the activity finishes without setting RESULT_OK, so the caller
                    // gets no token.
                    if (response.getError() != null) {
                        finish();
                    }
                }
            });
            request.executeAsync();
        }
    }
}

/*
 * Runs a social-network login page inside a WebView and reports the outcome to the caller. The
 * start URL is built from the stored server node, the service name and device details. Page loads
 * are watched for an address containing "social/success". On success the result becomes OK and the
 * user's profile is fetched. A profile with photos leads to data syncs and an optional
 * caller-chosen activity; one without photos goes to the sign-in step. The return target and its
 * extras sit in static fields so the asynchronous profile callback can read them.
 */
package ru.ralvavio.iam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ProfileHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.serverapi.ServerHelper;

public class SocialAuthActivity extends IamActivity {
    private static final String TAG = SocialAuthActivity.class.getSimpleName();

    public static final String PARAMETER_ACTIVITY_TO_RETURN_TO = "activity_to_return_to";
    public static final String PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO = "extras_of_activity_to_return_to";

    /**
     * Request code used when handing off to SigninStep1Activity with startActivityForResult.
     */
    private static final int AUTH_ACTIVITY = 14;

    @Inject
    private Api api;

    public static final String EXTRA_SERVICE_NAME = "service";
    /**
     * Packs the extras that onCreate reads back. Both activityToReturnTo and extras may be null;
     * with a null target, no activity is started after a profile with photos is loaded.
     */
    public static Bundle getIntentExtras(String serviceName, Class<?> activityToReturnTo, Bundle extras) {
        Bundle b = new Bundle();
        b.putString(EXTRA_SERVICE_NAME, serviceName);
        b.putSerializable(PARAMETER_ACTIVITY_TO_RETURN_TO, activityToReturnTo);
        b.putBundle(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO, extras);
        return b;
    }

    /**
     * Form with no return target. SocialImagesActivity uses it because it only needs the result
     * code and the service name.
     */
    public static Bundle getIntentExtras(String serviceName) {
        return getIntentExtras(serviceName, null, null);
    }

    @InjectView(R.id.mainContentContainer)
    private WebView webView;
    private String service;
    /**
     * These statics are overwritten by every onCreate and shared by all instances, so the profile
     * callback sees the values from the most recently created instance.
     */
    private static Class<?> activityToReturnTo;
    private static Bundle extrasForActivityToReturnTo;
    private static Profile profile;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.social_auth_activity);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // The return target is read here, before the page starts loading, so the fields are set
        // before the success page can finish.
        activityToReturnTo = (Class<?>) getIntent().getSerializableExtra(PARAMETER_ACTIVITY_TO_RETURN_TO);
        extrasForActivityToReturnTo = getIntent().getBundleExtra(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO);
        LogHelper.i(TAG, "newIntent = " + getIntent());

        webView.getSettings().setJavaScriptEnabled(true);
        service = getIntent().getStringExtra(EXTRA_SERVICE_NAME);
        final String loc;
        // Each value is URL-encoded as its own path segment, so slashes or spaces cannot break the
        // path. Location goes in as "lat,lon", so the comma becomes %2C. If encoding throws, the
        // += never completes and only the base "node/v2/social/auth/service/<service>" URL is
        // loaded.
        String url = Prefs.getStringProperty("CURRENT_NODE")
                + "/v2/social/auth/service/" + service;
        try {
            loc = Prefs.getFloatProperty("loc_latitude") + "," + Prefs.getFloatProperty("loc_longitude");
            url += "/os/" + URLEncoder.encode(ServerHelper.getOS(), "UTF-8")
                    + "/version/" + URLEncoder.encode(ServerHelper.getVersion(this), "UTF-8")
                    + "/location/" + URLEncoder.encode(loc, "UTF-8")
                    + "/device/" + URLEncoder.encode(ServerHelper.getDevice(), "UTF-8")
                    + "/lang/" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8")
                    + "/client_id/" + URLEncoder.encode(Prefs.getStringProperty("client_id"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogHelper.i(TAG, "init url = " + url);
        webView.loadUrl(url);
        webView.setWebViewClient(new MyWebViewClass());
        // The default result is canceled but still carries the service name, so leaving with back
        // reports which service failed.
        setResult(RESULT_CANCELED, getResultData());
    }

    private Intent getResultData() {
        Intent res = new Intent();
        res.putExtra(EXTRA_SERVICE_NAME, service);
        return res;
    }

    /**
     * Stays true once set, so the success branch runs only once even if onPageFinished fires again
     * for a success URL.
     */
    private boolean successLoaded;

    private class MyWebViewClass extends WebViewClient {
        /**
         * Loading every link in the same view and returning true keeps the whole login flow inside
         * this WebView instead of an external browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogHelper.i(TAG, "url = " + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            LogHelper.i(TAG, "onPageFinished url = " + url);
            // This is a substring match on the finished URL, so any address containing
            // "social/success" counts.
            if (url.contains("social/success") && !successLoaded) {
                successLoaded = true;
                LogHelper.i(TAG, "success finish()");
                setResult(RESULT_OK, getResultData());
                // The profile request is asynchronous and finish() follows at once. The callback
                // still runs later and may start activities or call finish() again.
                updateMyProfileAfterSocialAuth(view.getContext());
                finish();
            }
        }

        /**
         * Clears the stored interest filter and reloads the profile from the server. A null
         * profile does nothing. A profile with interests adds them to the filter. Photos present
         * means activation, filter restore and background syncs, then the optional return
         * activity. No photos means a hand-off to SigninStep1Activity carrying the return target,
         * its extras and the service name.
         */
        public void updateMyProfileAfterSocialAuth(Context context) {
            Prefs.clearArray("interests_filter_array");
            api.getMyProfile(true, new ApiCallbackWithCodesProcessing<Profile>(getSupportFragmentManager()) {
                @Override
                public void callback(ApiResult<Profile> result) {
                    super.callback(result);
                    profile = result.result;
                    if (profile != null) {
                        if (profile.interests != null && profile.interests.length > 0) {
                            InterestsHelper.addInterestToFilter(Arrays.asList(profile.interests));
                        }
                        if (profile.photos != null && profile.photos.length > 0) {
                            FlurryAgent.logEvent("Sign up via " + service, AppUtils.getFlurryMap("Successful", "yes"));
                            FlurryAgent.logEvent("Login - " + service, AppUtils.getFlurryMap("Year of birdth", AgeHelper.getYear(profile.birthday) + "", "Gender", AppUtils.getFlurryGender(profile)));

                            Prefs.setProfileActivated(true);
                            ProfileHelper.restoreFilter(profile);
                            api.getNotesList(null);
                            api.receiveMessages(null);
                            api.getFavoriteUsers(true, null);
                            api.getMutualUsers(true, null);
                            api.syncCircles(null, null);
                            if (activityToReturnTo != null) {
                                Intent intent = new Intent(SocialAuthActivity.this, activityToReturnTo);
                                if (extrasForActivityToReturnTo != null) {
                                    intent.putExtras(extrasForActivityToReturnTo);
                                }
                                startActivity(intent);
                            }
                            finish();
                        } else {
                            FlurryAgent.logEvent("Sign in via " + service, AppUtils.getFlurryMap("Successful", "yes"));
                            Intent intent = new Intent(SocialAuthActivity.this, SigninStep1Activity.class);
                            intent.putExtra(PARAMETER_ACTIVITY_TO_RETURN_TO, activityToReturnTo);
                            intent.putExtra(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO, extrasForActivityToReturnTo);
                            intent.putExtra("extras_social_network", service);
                            startActivityForResult(intent, AUTH_ACTIVITY);
                        }
                    }
                }
            });
        }

        /**
         * Cancelling aborts the load rather than proceeding past the certificate error.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Pages with invalid certificates are not loaded
            handler.cancel();
        }
    }
}

/*
 * Runs the first-launch sign-in screen: a pager of five banners and four ways in, which are
 * Facebook, Google+, creating a profile, or entering a six-character transfer code. Where to go
 * after sign-in is read from the launching intent into static fields. The social login activities,
 * the SigninStep1Activity launch and the nested code dialog all reuse those fields. A social login
 * returns a service name and access token through onActivityResult. The token is then pushed to
 * the API, and once a profile comes back the flow moves on to SigninStep1Activity and this screen
 * closes. The code dialog authenticates through the API, then loads the profile and opens either
 * the return target or SigninStep1Activity.
 */
package ru.ralvavio.iam;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.SignInButton;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ProfileHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.RalvaVioCirclePageIndicator;
import ru.ralvavio.iam.widget.IamDialogFragment;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class FirstAuthActivity extends IamActivity {

    /**
     * Result-intent keys that FirstAuthFBActivity fills in; onActivityResult acts only when both
     * are present.
     */
    public static final String EXTRA_SERVICE_NAME = "service";
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";

    /**
     * Request code for the social login activities; their result arrives in onActivityResult under
     * this code.
     */
    private static final int LOG_INTO_SERVICE = 13;
    private static final java.lang.String TAG = "-TAG- " + FirstAuthActivity.class.getName();
    /**
     * Request code for SigninStep1Activity, used both by startSignin1 and by the code dialog
     * through its host activity.
     */
    private static final int AUTH_ACTIVITY = 14;

    public static final String PARAMETER_ACTIVITY_TO_RETURN_TO = "activity_to_return_to";
    public static final String PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO = "extras_of_activity_to_return_to";

    /**
     * Static, so the static nested InputAuthCodeDialog can read it without an activity reference;
     * each new launch of this screen overwrites it in onCreate.
     */
    private static Class<?> activityToReturnTo;
    private static Bundle extrasForActivityToReturnTo;

    /**
     * Static and written by two callbacks: the social-token push in updateMyProfile and the
     * profile load in the code dialog.
     */
    private static Profile profile;

    @Inject
    private Api api;

    @InjectView(R.id.btnCreateAccount)
    private Button btnCreateAccount;
    @InjectView(R.id.btnEnterCode)
    private Button btnEnterCode;
    @InjectView(R.id.ibEnterCode)
    private ImageButton ibEnterCode;
    @InjectView(R.id.bannersPages)
    private ViewPager bannersPages;
    @InjectView(R.id.bannersIndicator)
    private RalvaVioCirclePageIndicator bannersIndicator;
    @InjectView(R.id.btnLogin)
    LoginButton btnFBLogIn;
    @InjectView(R.id.btnGplusLogin)
    SignInButton btnGplusLogin;

    /**
     * Filled only by showBanners; the adapter keeps this same list and reads it for page count and
     * content.
     */
    private List<FirstAuthBanner> bannersList = new ArrayList<FirstAuthBanner>();
    private FirstAuthBannersAdapter bannersAdapter;

    /**
     * Created when a social login succeeds and dismissed and cleared in the updateMyProfile
     * callback.
     */
    private ProgressDialog mConnectionProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_auth_activity);

        ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        // With extras present, both targets come from them and are null if their keys are absent.
        // With no extras the target defaults to DashboardActivity with no extras.
        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                activityToReturnTo = (Class<?>) b.getSerializable(PARAMETER_ACTIVITY_TO_RETURN_TO);
                extrasForActivityToReturnTo = b.getBundle(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO);
            } else {
                activityToReturnTo = DashboardActivity.class;
                extrasForActivityToReturnTo = null;
            }
        }

        showBanners();
        // These read permissions are set on the button. The click listener below sends the user to
        // FirstAuthFBActivity, which asks for its own permission list.
        btnFBLogIn.setReadPermissions(Arrays.asList("email", "offline_access", "user_birthday", "user_photos", "publish_actions"));
        btnFBLogIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Registration screen", AppUtils.getFlurryMap("Registration method", "Facebook"));
                // The return target and its extras travel with the login activity, and
                // LOG_INTO_SERVICE routes the returned token to onActivityResult.
                Intent i = new Intent(getBaseContext(), FirstAuthFBActivity.class);
                i.putExtras(FirstAuthFBActivity.getIntentExtras("facebook", activityToReturnTo, extrasForActivityToReturnTo));
                startActivityForResult(i, LOG_INTO_SERVICE);
            }
        });

        btnGplusLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Registration screen", AppUtils.getFlurryMap("Registration method", "G+"));
                Intent i = new Intent(getBaseContext(), FirstAuthGplusActivity.class);
                i.putExtras(FirstAuthGplusActivity.getIntentExtras("google", activityToReturnTo,extrasForActivityToReturnTo));
                startActivityForResult(i, LOG_INTO_SERVICE);
            }
        });
        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Registration screen", AppUtils.getFlurryMap("Registration method", "Create profile"));
                // No social network name is passed here, unlike updateMyProfile, which passes the
                // service that was used.
                startSignin1("");
            }
        });
        // One listener serves both the text button and the image button, so either opens the same
        // code dialog.
        View.OnClickListener codeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Registration screen", AppUtils.getFlurryMap("Registration method", "transfer code"));
                InputAuthCodeDialog dialog = new InputAuthCodeDialog();
                dialog.show(getSupportFragmentManager(), null);
            }
        };
        btnEnterCode.setOnClickListener(codeListener);
        ibEnterCode.setOnClickListener(codeListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on which child activity returned.
        switch (requestCode) {
            case LOG_INTO_SERVICE:
                String socialName = null;
                String accessToken = null;

                // The service name, token and progress dialog are set only for a successful result
                // that carries both extras. On cancel or a missing extra, nothing more is done.
                if (resultCode == RESULT_OK && data != null && data.hasExtra(EXTRA_SERVICE_NAME) && data.hasExtra(ACCESS_TOKEN)) {
                    // Shown while the token is pushed; updateMyProfile's callback dismisses it.
                    mConnectionProgressDialog = new ProgressDialog(this);
                    mConnectionProgressDialog.setTitle(getString(R.string.loading));
                    mConnectionProgressDialog.show();
                    socialName = data.getStringExtra(EXTRA_SERVICE_NAME);
                    accessToken = data.getStringExtra(ACCESS_TOKEN);
                    FlurryAgent.logEvent("Sign in via " + socialName, AppUtils.getFlurryMap("Successful", "no"));
                    // Runs only for a successful LOG_INTO_SERVICE result.
                    updateMyProfile(socialName, accessToken);
                }
                break;

            // When SigninStep1Activity reports RESULT_OK this screen closes. Any other result
            // leaves it open so another sign-in method can be chosen.
            case AUTH_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    finish();
                }
            default:
                break;
        }
    }

    /**
     * Builds five banner models from drawables and strings, binds them to the pager through
     * FirstAuthBannersAdapter, and attaches the page indicator only after the adapter is set.
     */
    private void showBanners() {
        bannersList.add(new FirstAuthBanner(getResources().getDrawable(R.drawable.banner1), getString(R.string.first_auth_banner1)));
        bannersList.add(new FirstAuthBanner(getResources().getDrawable(R.drawable.banner2), getString(R.string.first_auth_banner2)));
        bannersList.add(new FirstAuthBanner(getResources().getDrawable(R.drawable.banner3), getString(R.string.first_auth_banner3)));
        bannersList.add(new FirstAuthBanner(getResources().getDrawable(R.drawable.banner4), getString(R.string.first_auth_banner5)));
        bannersList.add(new FirstAuthBanner(getResources().getDrawable(R.drawable.banner5), getString(R.string.first_auth_banner4)));

        bannersAdapter = new FirstAuthBannersAdapter(bannersList, this);

        bannersPages.setAdapter(bannersAdapter);

        bannersIndicator.setViewPager(bannersPages);
    }

    /**
     * Opens SigninStep1Activity with the return target, its extras and the social network name s
     * under "extras_social_network". The AUTH_ACTIVITY code means a RESULT_OK from it closes this
     * screen.
     */
    public void startSignin1(String s) {
        Intent i = new Intent(this, SigninStep1Activity.class);
        i.putExtra(PARAMETER_ACTIVITY_TO_RETURN_TO, activityToReturnTo);
        i.putExtra("extras_social_network", s);
        i.putExtra(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO, extrasForActivityToReturnTo);
        startActivityForResult(i, AUTH_ACTIVITY);
    }

    /**
     * Clears the stored interests filter, sends the service's token to the API and handles the
     * returned profile.
     */
    public void updateMyProfile(final String serviceName, final String accessToken) {
        Prefs.clearArray("interests_filter_array");
        api.pushSocialToken(serviceName, accessToken, new ApiCallbackWithCodesProcessing<Profile>(getSupportFragmentManager()) {
            @Override
            public void callback(ApiResult<Profile> result) {
                // The base callback processes the result before anything here runs.
                super.callback(result);
                // The null check allows for no dialog being open; the field is cleared so a later
                // call does not dismiss it twice.
                if (mConnectionProgressDialog != null) {
                    mConnectionProgressDialog.dismiss();
                    mConnectionProgressDialog = null;
                }

                // With a null profile nothing further happens and this screen stays open.
                profile = result.result;
                if (profile != null) {

                    // The profile's interests seed the filter that was cleared before the request.
                    if (profile.interests != null && profile.interests.length > 0) {
                        InterestsHelper.addInterestToFilter(Arrays.asList(profile.interests));
                    }
                    // A profile counts as fully set up only if it has at least one photo, a
                    // birthday and a sex. Such a profile is marked activated, its filter restored,
                    // and notes, messages, favourites, mutual users and circles are fetched. An
                    // incomplete profile skips all of this.
                    if (profile.photos != null && profile.photos.length > 0 && profile.birthday != null && profile.sex != null) {
                        FlurryAgent.logEvent("Sign up via " + serviceName, AppUtils.getFlurryMap("Successful", "yes"));
                        FlurryAgent.logEvent("Login - " + serviceName, AppUtils.getFlurryMap("Year of birdth",
                                "" + AgeHelper.getYear(profile.birthday), "Gender",
                                AppUtils.getFlurryGender(profile)));
                        Prefs.setProfileActivated(true);
                        ProfileHelper.restoreFilter(profile);

                        api.getNotesList(null);
                        api.receiveMessages(null);
                        api.getFavoriteUsers(true, null);
                        api.getMutualUsers(true, null);
                        api.syncCircles(null, null);
                    }
                    // Both complete and incomplete profiles continue to SigninStep1Activity with
                    // the service name, and this screen finishes.
                    startSignin1(serviceName);
                    finish();
                }
            }
        });
    }

    /**
     * This is a static nested class, so it reads the outer activity's static return target
     * directly.
     */
    public static class InputAuthCodeDialog extends IamDialogFragment {

        /**
         * Injected into the fragment itself, separately from the activity's api field.
         */
        @Inject
        private Api api;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The system title is dropped because DialogHelper sets the title and icon inside the
            // inflated layout.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            final View root = inflater.inflate(R.layout.dialog_input_auth_code, container, false);

            DialogHelper.setTitle(root, R.string.prefs_code_entering);
            DialogHelper.setIcon(root, ThemeHelper.getDrawableResId(ThemeHelper.ENTER_AUTH_CODE_ICON));

            // AQuery wraps the root so the handlers below can toggle view visibility briefly.
            final AQuery aq = new AQuery(root);

            root.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a length of exactly 6 is sent. For example, "12345" has length 5, so it
                    // triggers the error alert and no request is made.
                    String code = aq.id(root.findViewById(R.id.etCode)).getText().toString();
                    if(code.length() != 6){
                        logEvent("Password contain 6 char");
                        IamInfoAlertDialog.newInstance(R.string.auth_code_len_error).show(getActivity().getSupportFragmentManager(), null);
                    }
                    else {
                        // Shows the loading container and hides earlier error labels, so only the
                        // outcome of this attempt is visible.
                        aq.id(root.findViewById(R.id.internalLoadingContainer)).visible();
                        aq.id(root.findViewById(R.id.tvWrongCode)).gone();
                        aq.id(root.findViewById(R.id.tvTryAgain)).gone();
                        api.authViaCode(code, new ApiCallback<Boolean>() {
                            @Override
                            public void callback(ApiResult<Boolean> result) {
                                aq.id(root.findViewById(R.id.internalLoadingContainer)).gone();
                                // Three outcomes. True means success. False, or a 404 response,
                                // means a wrong code. Anything else, such as a null result with
                                // code 500, shows the try-again label.
                                if (result.result != null && result.result) {
                                    logEvent("Successful");
                                    aq.id(root.findViewById(R.id.tvSuccess)).visible();
                                    aq.id(root.findViewById(R.id.btnOkDialog)).visible();
                                    aq.id(root.findViewById(R.id.mainContentContainer)).gone();
                                } else {
                                    if ((result.result != null && !result.result) || result.serverResponseCode == 404) {
                                        logEvent("Wrong code");
                                        aq.id(root.findViewById(R.id.tvWrongCode)).visible();
                                    } else {
                                        aq.id(root.findViewById(R.id.tvTryAgain)).visible();
                                    }
                                }
                            }
                        });
                    }
                }
            });

            // This button becomes visible only after a successful code check.
            root.findViewById(R.id.btnOkDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing if the fragment is no longer attached to an activity.
                    if (getActivity() != null) {
                        final IamProgressDialogFragment dlg = IamProgressDialogFragment.newInstance(2, R.string.loading);
                        dlg.showCatchingAllStateExceptions(
                                getActivity().getSupportFragmentManager(),
                                DialogHelper.getTagOfRemovableDialog(getActivity().getSupportFragmentManager()));
                        // Reloads the profile after code sign-in so the next screen depends on
                        // whether it has photos.
                        api.getMyProfile(true, new ApiCallbackWithCodesProcessing<Profile>(getActivity()) {
                            @Override
                            public void callback(ApiResult<Profile> result) {
                                super.callback(result);
                                profile = result.result;
                                // If the fragment detached while the request ran, only the
                                // progress dialog is dismissed.
                                if (getActivity() == null) {
                                    dlg.dismissCatchingAllStateExceptions();
                                    return;
                                }

                                if (profile != null) {
                                    // With at least one photo, the return target opens with its
                                    // extras (if a target is set) and the host activity finishes.
                                    // Without photos, SigninStep1Activity is started through the
                                    // host activity with AUTH_ACTIVITY, so its RESULT_OK closes
                                    // FirstAuthActivity. A null profile only dismisses the dialog.
                                    if (profile.photos != null && profile.photos.length > 0) {
                                        if (activityToReturnTo != null) {
                                            Intent i = new Intent(getActivity(), activityToReturnTo);
                                            if (extrasForActivityToReturnTo != null) {
                                                i.putExtras(extrasForActivityToReturnTo);
                                            }
                                            startActivity(i);
                                        }
                                        getActivity().finish();
                                        dlg.dismissCatchingAllStateExceptions();
                                    } else {
                                        Intent i = new Intent(getActivity(), SigninStep1Activity.class);
                                        i.putExtra(PARAMETER_ACTIVITY_TO_RETURN_TO, activityToReturnTo);
                                        i.putExtra(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO, extrasForActivityToReturnTo);
                                        getActivity().startActivityForResult(i, AUTH_ACTIVITY);
                                    }
                                }
                                // Reached on every path past the attachment check, including right
                                // after the photo branch has already dismissed the dialog.
                                dlg.dismissCatchingAllStateExceptions();
                            }
                        });
                    }
                }
            });
            return root;
        }
        /**
         * Fetches the profile only to add its gender to the "Enter code" analytics event; param
         * carries the outcome label.
         */
        private void logEvent(String param){
            api.getMyProfile(new ApiCallback<Profile>() {
                @Override
                public void callback(ApiResult<Profile> result) {
                    // A null result passes a null sex to getFlurryGender.
                    String gender = AppUtils.getFlurryGender(result.result != null ? result.result.sex : null);
                    FlurryAgent.logEvent("Enter code", AppUtils.getFlurryMap("Code entered", param, "Gender", gender));
                }
            });
        }
    }

    @Override
    protected boolean actionBarNotifications() {
        return false;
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
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * An inner class that pages over the banner list; it keeps the list reference rather than a
     * copy.
     */
    public class FirstAuthBannersAdapter extends PagerAdapter {

        List<FirstAuthBanner> banners = null;
        private Context mContext;
        private LayoutInflater mLayoutInflater;

        public FirstAuthBannersAdapter(List<FirstAuthBanner> brs, Context context) {
            mContext = context;
            banners = brs;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The keys returned by instantiateItem are the page views themselves, so identity
            // comes down to view equality.
            return view.equals(o);
        }

        /**
         * Nothing is saved or restored; pages are rebuilt from the banner list.
         */
        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Object instantiateItem(final ViewGroup viewgroup, final int position) {
            final FirstAuthBanner fab = banners.get(position);
            // Inflated without a parent, then added at index 0 by hand; destroyItem removes that
            // same view object.
            View v = mLayoutInflater.inflate(R.layout.item_first_auth_banner, null);
            ImageView bannerImage = (ImageView) v.findViewById(R.id.ivBannerImage);
            TextView bannerText = (TextView) v.findViewById(R.id.tvBannerText);
            bannerImage.setImageDrawable(fab.getBannerImage());
            bannerText.setText(fab.getBannerText());
            viewgroup.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup viewgroup, int position, Object view) {
            viewgroup.removeView((View) view);
        }
    }

    /**
     * Immutable pair of a banner image and its caption, read by the adapter when a page is built.
     */
    public class FirstAuthBanner {
        private Drawable bannerImage;
        private String bannerText;

        public FirstAuthBanner(Drawable d, String t) {
            bannerImage = d;
            bannerText = t;
        }

        public Drawable getBannerImage() {
            return bannerImage;
        }

        public String getBannerText() {
            return bannerText;
        }
    }
}

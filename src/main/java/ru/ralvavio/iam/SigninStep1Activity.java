package ru.ralvavio.iam;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

/**
 * First step of sign-up: asks for a display name, saves it to the profile, then opens step 2. The
 * return target, its extras and the social network name are only carried through to step 2, never
 * used here.
 */
public class SigninStep1Activity extends IamActivity {
    private static final String TAG = "-TAG- " + SigninStep1Activity.class.getName();
    @Inject
    private Api api;
    @InjectView(R.id.etName)
    private EditText etName;
    @InjectView(R.id.tvName)
    private TextView tvName;
    @InjectView(R.id.tvAboutLabel)
    private TextView tvAboutLabel;
    @InjectView(R.id.btnNext)
    private Button btnNext;
    private Profile profile;
    private Class<?> activityToReturnTo;
    private Bundle extrasForActivityToReturnTo;
    private IamProgressDialogFragment dialog;
    /**
     * Request code for step 2. An OK result from it also closes this step.
     */
    private static final int AUTH_ACTIVITY = 14;
    private String socialNetwork;

    public static final String PARAMETER_ACTIVITY_TO_RETURN_TO = "activity_to_return_to";
    public static final String PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO = "extras_of_activity_to_return_to";
    public static final String PARAMETER_EXTRAS_SOCIAL_NETWORK = "extras_social_network";


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sigin_step1_activity);
        // Content stays hidden until the profile callback in updateMyProfile shows it again.
        LayoutHelper.hideContentShowLoading(this);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);
        this.tvName.setTypeface(FontsHelper.robotoBold());
        this.tvAboutLabel.setTypeface(FontsHelper.robotoBold());
        this.etName.setTypeface(FontsHelper.robotoRegular());
        this.btnNext.setTypeface(FontsHelper.robotoRegular());

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Both extras are optional and stay null when absent. They go to step 2 unchanged.
                activityToReturnTo = (Class<?>) extras
                        .getSerializable(PARAMETER_ACTIVITY_TO_RETURN_TO);
                extrasForActivityToReturnTo = extras.getBundle(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO);
            }
            // Read even when the intent has no extras bundle, so socialNetwork is simply null
            // then.
            socialNetwork = intent.getStringExtra(PARAMETER_EXTRAS_SOCIAL_NETWORK);
        }

        this.etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // All whitespace is removed before counting, so Next shows only for two or more
                // non-space characters. For example " a " becomes "a" (length 1, hidden), and "a
                // b" becomes "ab" (length 2, shown).
                String name = s.toString().replaceAll("(\\s+)", "");
                if (name.length() > 1) {
                    SigninStep1Activity.this.btnNext.setVisibility(View.VISIBLE);
                } else {
                    SigninStep1Activity.this.btnNext.setVisibility(View.GONE);
                }
            }
        });


        this.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                // Every device account whose name looks like an email is collected.
                final Account[] accounts = AccountManager.get(SigninStep1Activity.this).getAccounts();
                final List<String> emailsList = new ArrayList<String>();
                for (final Account account : accounts) {

                    if (emailPattern.matcher(account.name).matches()) {
                        emailsList.add(account.name);
                    }
                }
                if (!emailsList.isEmpty()) {
                    final String emails = StringUtils
                            .join(emailsList, ",");
                    SigninStep1Activity.this.profile.emails = emails;
                }
                // The name is saved as typed, with spaces kept. Whitespace is stripped only for
                // the visibility check above.
                SigninStep1Activity.this.profile.name = etName.getText().toString();
                SigninStep1Activity.this.dialog = IamProgressDialogFragment.newInstance(2, R.string.profile_save);
                SigninStep1Activity.this.dialog.show(getSupportFragmentManager(), DialogHelper
                        .getTagOfRemovableDialog(getSupportFragmentManager()));
                SigninStep1Activity.this.api.saveMyProfile(profile, new ApiCallbackWithCodesProcessing<Boolean>(
                        SigninStep1Activity.this
                                .getSupportFragmentManager()) {
                    @Override
                    public void callback(final ApiResult<Boolean> result) {

                        // Response-code handling in the base callback runs before the dialog is
                        // dismissed.
                        super.callback(result);
                        SigninStep1Activity.this.dialog.dismissCatchingAllStateExceptions();

                        // Step 2 opens only when the save reports true and the name field has no
                        // error set.
                        if (result.result != null && result.result.booleanValue()) {
                            if (etName.getError() == null) {
                                startStep2();
                            }
                        }
                    }
                });
            }
        });
        // The profile field stays null until this request calls back.
        updateMyProfile();
    }

    public void updateMyProfile() {
        // The name is filled in only when it is longer than one character, the same threshold the
        // text watcher uses. setText also fires that watcher.
        this.api.getMyProfile(new ApiCallbackWithCodesProcessing<Profile>(this.getSupportFragmentManager()) {
            @Override
            public void callback(final ApiResult<Profile> result) {
                super.callback(result);
                profile = result.result;
                if (profile != null) {
                    if (profile.name != null && profile.name.length() > 1) {
                        etName.setText(profile.name);
                        SigninStep1Activity.this.btnNext.setVisibility(View.VISIBLE);
                    } else {
                        SigninStep1Activity.this.btnNext.setVisibility(View.GONE);
                    }
                }
                LayoutHelper.hideLoadingShowContent(SigninStep1Activity.this);
            }
        });
    }


    /**
     * The label depends on whether a non-empty social network was passed, e.g. "Sign up via
     * facebook - Name" versus "Registration - Name".
     */
    private String getEventName(){
        String eventName;
        if (socialNetwork != null && !socialNetwork.equals(""))  {
            LogHelper.i(TAG, "Sign up via " + socialNetwork + " - Name");
            eventName = "Sign up via " + socialNetwork + " - Name";
        }else{
            LogHelper.i(TAG, "Registration - Name");
            eventName = "Registration - Name";
        }
        return eventName;
    }

    /**
     * Records success and forwards the return target, its extras and the social network to step 2,
     * then waits for its result.
     */
    public void startStep2() {
        FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "yes"));
        EasyTracker.getTracker().sendEvent("create profile", "input name", "Next", null);

        Intent intent = new Intent(SigninStep1Activity.this, SigninStep2Activity.class);
        intent.putExtra(SigninStep1Activity.PARAMETER_ACTIVITY_TO_RETURN_TO, activityToReturnTo);
        intent.putExtra(SigninStep1Activity.PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO, extrasForActivityToReturnTo);
        // Per-network events fire only for the exact values "facebook" and "google".
        if ("facebook".equals(socialNetwork)) {
            FlurryAgent.logEvent("FB enter name", AppUtils.getFlurryMap("Successful", "yes"));
        }else if ("google".equals(socialNetwork)) {
            FlurryAgent.logEvent("G+ enter name", AppUtils.getFlurryMap("Successful", "yes"));
        }
        intent.putExtra(SigninStep1Activity.PARAMETER_EXTRAS_SOCIAL_NETWORK, socialNetwork);
        startActivityForResult(intent, AUTH_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Non-OK results are ignored, so the user stays on this step. OK is passed up and this
        // step closes, so the whole chain unwinds.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case AUTH_ACTIVITY:
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving by Up counts as an unsuccessful name step.
                FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "no"));
                EasyTracker.getTracker().sendEvent("create profile", "input name", "Step 1", null);
                SigninStep1Activity.this.finish();
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back logs a failure and finishes without setting a result, so the caller gets
        // RESULT_CANCELED.
        FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "no"));
        finish();
    }

}

package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.DatepickerDialogFragment;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

/**
 * Second step of sign-up: picks a birthday, accepts only ages 16 to 99, saves it as
 * "year-month-day" and opens step 3. The return target, extras and social network are passed on
 * unchanged.
 */
public class SigninStep2Activity extends IamActivity implements DatepickerDialogFragment.OnDatepickerDialogResultListener{
    private static final String TAG = "-TAG- " + SigninStep2Activity.class.getName();
    @Inject
    private Api api;
    @InjectView(R.id.tvAboutLabel)
    private TextView tvAboutLabel;
    @InjectView(R.id.btnSelectBirthday)
    private Button btnSelectBirthday;
    @InjectView(R.id.btnNext)
    private Button btnNext;
    @InjectView(R.id.btnBack)
    private Button btnBack;
    /**
     * The month is zero-based, as in Calendar. These fields are set from the profile or today's
     * date in updateMyProfile, or from an accepted picker result.
     */
    private Integer myYear;
    private Integer myMonth;
    private Integer myDay;
    private Profile profile;
    private Class<?> activityToReturnTo;
    private Bundle extrasForActivityToReturnTo;
    private IamProgressDialogFragment dialog;
    /**
     * Same value as in step 1. Each activity only sees results of the activities it started
     * itself.
     */
    private static final int AUTH_ACTIVITY = 14;
    private String socialNetwork;

    public static final String PARAMETER_ACTIVITY_TO_RETURN_TO = "activity_to_return_to";
    public static final String PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO = "extras_of_activity_to_return_to";
    public static final String PARAMETER_EXTRAS_SOCIAL_NETWORK = "extras_social_network";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sigin_step2_activity);
        LayoutHelper.hideContentShowLoading(this);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);
        this.tvAboutLabel.setTypeface(FontsHelper.robotoBold());

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                activityToReturnTo = (Class<?>) extras
                        .getSerializable(PARAMETER_ACTIVITY_TO_RETURN_TO);
                extrasForActivityToReturnTo = extras.getBundle(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO);
            }
            socialNetwork = intent.getStringExtra(PARAMETER_EXTRAS_SOCIAL_NETWORK);
        }

        this.btnSelectBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //show date picker dialog fragment
                final DatepickerDialogFragment dateDialogFragment = DatepickerDialogFragment.newInstance(myYear, myMonth, myDay);
                dateDialogFragment.show(getSupportFragmentManager(), "Date Picker");
            }
        });

        this.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The month is shifted to one-based and both month and day are padded to two
                // digits. For example, year 1990, myMonth 0, day 5 gives "1990-01-05".
                Integer newMonth = myMonth + 1;
                String m = newMonth.toString();
                String d = myDay.toString();
                if (newMonth < 10)
                    m = "0" + newMonth.toString();
                if (myDay < 10)
                    d = "0" + myDay.toString();
                if (myYear != null) {
                    String birthday = myYear.toString() + "-" + m + "-" + d;
                    // When the string equals the stored birthday, nothing is saved and step 3
                    // opens at once.
                    if (!TextUtils.equals(profile.birthday, birthday)) {
                        final String previousBirthday = profile.birthday;
                        profile.birthday = birthday;
                        SigninStep2Activity.this.dialog = IamProgressDialogFragment.newInstance(2, R.string.profile_save);
                        SigninStep2Activity.this.dialog.show(getSupportFragmentManager(), DialogHelper
                                .getTagOfRemovableDialog(getSupportFragmentManager()));
                        SigninStep2Activity.this.api.saveMyProfile(profile, new ApiCallbackWithCodesProcessing<Boolean>(
                                SigninStep2Activity.this
                                        .getSupportFragmentManager()) {
                            @Override
                            public void callback(final ApiResult<Boolean> result) {

                                super.callback(result);
                                SigninStep2Activity.this.dialog.dismissCatchingAllStateExceptions();

                                // Step 3 opens only when the save reports true.
                                if (result.result != null && result.result.booleanValue()) {
                                    startStep3();
                                } else {
                                    profile.birthday = previousBirthday;
                                }
                            }
                        });
                    } else {
                        startStep3();
                    }
                }
            }
        });

        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SigninStep2Activity.this.finish();
            }
        });
        updateMyProfile();
    }

    @Override
    public void onDatepickerDialogResult(final int year, final int monthOfYear, final int dayOfMonth) {
        FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Choose DOB", "Save"));
        // Age is computed with the month made one-based. Ages exactly 16 and 99 pass. A rejected
        // date only shows an alert and leaves the previous date and Next visibility as they were.
        if (AgeHelper.getAge(year, monthOfYear + 1, dayOfMonth) < Consts.USER_AGE_MIN) {
            final IamInfoAlertDialog dialog = IamInfoAlertDialog.newInstance(R.string.auth_first_check_age_16);
            dialog.show(getSupportFragmentManager(), "dialog_age_16");
        } else if (AgeHelper.getAge(year, monthOfYear + 1, dayOfMonth) > Consts.USER_AGE_MAX) {
            final IamInfoAlertDialog dialog = IamInfoAlertDialog.newInstance(R.string.auth_first_check_age_99);
            dialog.show(getSupportFragmentManager(), "dialog_age_99");
        } else {
            this.myYear = year;
            this.myMonth = monthOfYear;
            this.myDay = dayOfMonth;
            this.btnNext.setVisibility(View.VISIBLE);
            // Shown as day, one-based month, year.
            this.btnSelectBirthday.setText("" + DateHelper.getStringDate(myDay, myMonth + 1, myYear));
        }
    }

    public void updateMyProfile() {
        this.api.getMyProfile(new ApiCallbackWithCodesProcessing<Profile>(this.getSupportFragmentManager()) {
            @Override
            public void callback(final ApiResult<Profile> result) {
                super.callback(result);
                profile = result.result;
                if (profile != null) {
                    if (profile != null && profile.birthday != null) {
                        // birthday is "year-month-day"; months are kept zero-based here
                        String[] birthday = profile.birthday.split("-");
                        myYear = Integer.parseInt(birthday[0]);
                        myMonth = Integer.parseInt(birthday[1]) - 1;
                        myDay = Integer.parseInt(birthday[2]);
                        SigninStep2Activity.this.btnNext.setVisibility(View.VISIBLE);
                        SigninStep2Activity.this.btnSelectBirthday.setText("" + DateHelper.getStringDate(myDay, myMonth + 1, myYear));
                    } else {
                        // With no stored birthday the picker starts at today. Next stays hidden
                        // until a date passes the age check.
                        Calendar c = Calendar.getInstance();
                        myYear = c.get(Calendar.YEAR);
                        myMonth = c.get(Calendar.MONTH);
                        myDay = c.get(Calendar.DAY_OF_MONTH);
                        SigninStep2Activity.this.btnNext.setVisibility(View.GONE);
                    }
                }

                LayoutHelper.hideLoadingShowContent(SigninStep2Activity.this);
            }
        });
    }

    public void startStep3() {
        EasyTracker.getTracker().sendEvent("create profile", "Date of birth", "Next", null);
        FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "yes"));
        Intent intent = new Intent(SigninStep2Activity.this, SigninStep3Activity.class);
        intent.putExtra(SigninStep2Activity.PARAMETER_ACTIVITY_TO_RETURN_TO, activityToReturnTo);
        intent.putExtra(SigninStep2Activity.PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO, extrasForActivityToReturnTo);
        if ("facebook".equals(socialNetwork)){
            FlurryAgent.logEvent("FB enter DOB", AppUtils.getFlurryMap("Successful", "yes"));
        }else if ("google".equals(socialNetwork)){
            FlurryAgent.logEvent("G+ enter DOB", AppUtils.getFlurryMap("Successful", "yes"));
        }
        // Same key string as the one defined in this class.
        intent.putExtra(SigninStep1Activity.PARAMETER_EXTRAS_SOCIAL_NETWORK, socialNetwork);
        startActivityForResult(intent, AUTH_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Non-OK results keep the user here. OK from step 3 is passed up and this step closes.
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
    public void onBackPressed() {
        // Back and Up both record a failed birthday step and finish without setting a result.
        EasyTracker.getTracker().sendEvent("create profile", "Date of birth", "back", null);
        FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "no"));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                EasyTracker.getTracker().sendEvent("create profile", "Date of birth", "Step 2", null);
                FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "no"));
                finish();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onDatepickerDialogCancel() {
        FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Choose DOB", "Cansel"));
    }

    /**
     * The label depends on whether a non-empty social network was passed, e.g. "Sign up via google
     * - DOB" versus "Registration - DOB".
     */
    private String getEventName(){
        String eventName;
        if (socialNetwork != null && !socialNetwork.equals(""))  {
            LogHelper.i(TAG, "Sign up via " + socialNetwork + " - DOB");
            eventName = "Sign up via " + socialNetwork + " - DOB";
        }else{
            LogHelper.i(TAG, "Registration - DOB");
            eventName = "Registration - DOB";
        }
        return eventName;
    }
}

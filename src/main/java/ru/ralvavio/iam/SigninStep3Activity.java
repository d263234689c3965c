/*
 * Third sign-up step, where the user picks female or male. onCreate reads the return target and
 * social-network extras, wires the radio group and two image tiles, and then calls
 * updateMyProfile, which loads the server profile and reveals the content. The Next handler writes
 * the choice into that loaded profile and saves it through the Api before startStep4 opens the
 * fourth step for a result. A RESULT_OK from that step closes this one with RESULT_OK as well.
 * Back and Up each log analytics and just finish.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class SigninStep3Activity extends IamActivity {
	private static final String TAG = "-TAG- "
			+ SigninStep3Activity.class.getName();

	/**
	 * Extra keys shared with SigninStep4Activity: the return target, its bundle and the
	 * social-network name are read here and passed on unchanged.
	 */
	public static final String PARAMETER_ACTIVITY_TO_RETURN_TO = "activity_to_return_to";
	public static final String PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO = "extras_of_activity_to_return_to";
	public static final String PARAMETER_EXTRAS_SOCIAL_NETWORK = "extras_social_network";

	/**
	 * Request code for the step-4 launch; onActivityResult matches on it to finish this step when
	 * step 4 succeeds.
	 */
	private static final int AUTH_ACTIVITY = 14;

	@InjectView(R.id.btnNext)
	private Button btnNext;
	@InjectView(R.id.btnBack)
	private Button btnBack;
	@InjectView(R.id.rgSex)
	private RadioGroup rgSex;
	@InjectView(R.id.rbFemale)
	private RadioButton rbFemale;
	@InjectView(R.id.rbMale)
	private RadioButton rbMale;
	@InjectView(R.id.tvAboutLabel)
	private TextView tvAboutLabel;
	@InjectView(R.id.ivSexFemale)
	private ImageView ivSexFemale;
	@InjectView(R.id.ivSexMale)
	private ImageView ivSexMale;

	/**
	 * Both stay null when the intent carries no extras, and are forwarded to step 4 as they are.
	 */
	private Class<?> activityToReturnTo;
	private Bundle extrasForActivityToReturnTo;

	@Inject
	private Api api;

	/**
	 * Set only by the updateMyProfile callback; the Next handler reads and changes it, so it
	 * relies on that load having completed.
	 */
	private Profile profile;
	/**
	 * Held in a field so the save callback can dismiss it.
	 */
	private IamProgressDialogFragment dialog;

	/**
	 * Null or empty means ordinary registration; otherwise it names the network for the event
	 * names built in getEventName and startStep4.
	 */
	private String socialNetwork;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sigin_step3_activity);
		// Content stays hidden behind the loading view until the updateMyProfile callback calls
		// hideLoadingShowContent.
		LayoutHelper.hideContentShowLoading(this);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		tvAboutLabel.setTypeface(FontsHelper.robotoBold());

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				activityToReturnTo = (Class<?>) extras
						.getSerializable(PARAMETER_ACTIVITY_TO_RETURN_TO);
				extrasForActivityToReturnTo = extras
						.getBundle(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO);
			}
			socialNetwork = intent.getStringExtra(PARAMETER_EXTRAS_SOCIAL_NETWORK);

		}

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Until one of the two radio buttons is checked, Next only shows an info dialog.
				if (rbFemale.isChecked() || rbMale.isChecked()) {
					// -1 = undefined, 0 = female, 1 = male
					Integer sex = -1;
					if (rbFemale.isChecked())
						sex = 0;
					if (rbMale.isChecked())
						sex = 1;

					// When the loaded profile already holds the chosen value, nothing is saved and
					// the flow moves straight on. For example, a stored 0 with female checked
					// skips the request, while a stored null or 1 triggers a save.
					if (profile.sex != null && (sex == null || profile.sex == sex)) {
						startStep4();
					} else {
						// The choice is written into the local profile before the request is sent,
						// and the previous value is put back when the save does not succeed.
						final Integer previousSex = profile.sex;
						profile.sex = sex;

						dialog = IamProgressDialogFragment
								.newInstance(
										2,
										R.string.profile_save);
						dialog.show(
								getSupportFragmentManager(),
								DialogHelper
										.getTagOfRemovableDialog(getSupportFragmentManager()));
						api.saveMyProfile(
								profile,
								new ApiCallbackWithCodesProcessing<Boolean>(
										getSupportFragmentManager()) {
									@Override
									public void callback(
											ApiResult<Boolean> result) {
										// super.callback runs the shared result-code handling
										// first. A null or false result counts as failure: the old
										// value is restored and the user stays here to try again.
										super.callback(result);
										dialog.dismissCatchingAllStateExceptions();
										if ((result.result != null)
												&& (result.result)) {
											startStep4();
										} else {
											profile.sex = previousSex;
										}
									}
								});
					}

				} else {
					IamInfoAlertDialog.newInstance(
							R.string.signin_step3_sex_verifycation).show(getSupportFragmentManager(),
							"dialog");
				}

			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Keeps the image tiles in step with the radio selection, including when updateMyProfile
		// checks a button from code, and shows Next on any change.
		rgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				btnNext.setVisibility(View.VISIBLE);
				if (rbFemale.isChecked()) {
					ivSexFemale
							.setImageResource(ThemeHelper
									.getDrawableResId(ThemeHelper.SIGNING_SEX_FEMALE_ON));
					ivSexMale
							.setImageResource(R.drawable.signin_sex_male_off);
				}
				if (rbMale.isChecked()) {
					ivSexMale
							.setImageResource(ThemeHelper
									.getDrawableResId(ThemeHelper.SIGNING_SEX_MALE_ON));
					ivSexFemale
							.setImageResource(R.drawable.signin_sex_female_off);
				}
			}
		});
		// Tapping an image logs the choice, swaps both images and checks the matching radio
		// button, which also fires the group listener above.
		ivSexFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Choose Gender", "Female"));
				btnNext.setVisibility(View.VISIBLE);
				ivSexFemale
						.setImageResource(ThemeHelper
								.getDrawableResId(ThemeHelper.SIGNING_SEX_FEMALE_ON));
				ivSexMale.setImageResource(R.drawable.signin_sex_male_off);
				rgSex.check(R.id.rbFemale);
			}
		});
		ivSexMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Choose Gender", "Male"));
				btnNext.setVisibility(View.VISIBLE);
				ivSexMale
						.setImageResource(ThemeHelper
								.getDrawableResId(ThemeHelper.SIGNING_SEX_MALE_ON));
				ivSexFemale
						.setImageResource(R.drawable.signin_sex_female_off);
				rgSex.check(R.id.rbMale);
			}
		});

		updateMyProfile();
	}

	/**
	 * Fetches the current user's profile. A stored sex of 0 or 1 preselects the matching option
	 * and shows Next; any other value, or a null profile, leaves both unchecked. The loading view
	 * is lifted in every case.
	 */
	public void updateMyProfile() {
		api.getMyProfile(new ApiCallbackWithCodesProcessing<Profile>(
				getSupportFragmentManager()) {
			@Override
			public void callback(ApiResult<Profile> result) {
				super.callback(result);
				profile = result.result;
				if ((profile != null && profile.sex != null)) {

					switch (profile.sex) {
					case 0:
						rbFemale.setChecked(true);
						ivSexFemale
								.setImageResource(ThemeHelper
										.getDrawableResId(ThemeHelper.SIGNING_SEX_FEMALE_ON));
						ivSexMale
								.setImageResource(R.drawable.signin_sex_male_off);
						break;
					case 1:
						rbMale.setChecked(true);
						ivSexMale
								.setImageResource(ThemeHelper
										.getDrawableResId(ThemeHelper.SIGNING_SEX_MALE_ON));
						ivSexFemale
								.setImageResource(R.drawable.signin_sex_female_off);
						break;
					}

					btnNext.setVisibility(View.VISIBLE);
				}
				LayoutHelper.hideLoadingShowContent(SigninStep3Activity.this);
			}
		});
	}

	/**
	 * Logs success, then opens step 4 with the return target and social-network extras forwarded,
	 * and waits for its result under AUTH_ACTIVITY.
	 */
	public void startStep4() {

		FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "yes"));
		EasyTracker.getTracker().sendEvent("create profile", "gender", "Next", null);
		Intent intent = new Intent(this, SigninStep4Activity.class);
		intent.putExtra(PARAMETER_ACTIVITY_TO_RETURN_TO, activityToReturnTo);
		intent.putExtra(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO,
				extrasForActivityToReturnTo);

		// Per-network events are logged only for the exact names "facebook" and "google"; any
		// other value sends only the generic event.
		if("facebook".equals(socialNetwork))
			FlurryAgent.logEvent("FB enter gender", AppUtils.getFlurryMap("Successful", "yes"));
		else if("google".equals(socialNetwork))
			FlurryAgent.logEvent("G+ enter gender", AppUtils.getFlurryMap("Successful", "yes"));

		intent.putExtra(PARAMETER_EXTRAS_SOCIAL_NETWORK, socialNetwork);

		this.startActivityForResult(intent, AUTH_ACTIVITY);

	}

	/**
	 * Only RESULT_OK is handled. A successful step 4 ends this step with RESULT_OK, so the result
	 * reaches whatever started it; other result codes are ignored rather than passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case AUTH_ACTIVITY: {
				setResult(Activity.RESULT_OK);
				finish();
			}
				break;
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
				break;
			}
		}
	}
	/**
	 * Hardware Back is logged as an unsuccessful exit and closes the step without setting a
	 * result.
	 */
	@Override
	public void onBackPressed() {
		EasyTracker.getTracker().sendEvent("create profile", "gender", "back", null);
		FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "no"));
		finish();
	}

	/**
	 * The Up arrow behaves like Back but with its own analytics label. Any other item returns
	 * false, which leaves it unhandled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			EasyTracker.getTracker().sendEvent("create profile", "gender", "Step 3", null);
			FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "no"));

			finish();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	/**
	 * For example, socialNetwork "google" gives "Sign up via google - Gender", while null or ""
	 * gives "Registration - Gender". The name is logged on every call.
	 */
	private String getEventName() {
		String eventName;
		if(socialNetwork != null && !socialNetwork.equals("")) {
			eventName = "Sign up via " + socialNetwork + " - Gender";
			LogHelper.i(TAG, eventName);
		}
		else {
			eventName = "Registration - Gender";
			LogHelper.i(TAG, eventName);
		}
		return eventName;
	}
}

/*
 * Lets a user set a profile photo during sign-up, taken from the Facebook image picker, the camera
 * or the gallery, then cropped to a square and uploaded in place of the current first photo.
 * onCreate loads the profile through updateMyProfile, and a tap on the photo opens makePhoto's
 * source dialog. Each source's result reaches onActivityResult, which calls doCrop; the crop
 * result starts a remove-then-add upload and then reloads the profile. mImageCaptureUri,
 * mSaveImageUri and mPhotoSource carry the state between these steps and are saved across
 * recreation. The OK button leads to startNextActivity, which leaves the screen.
 */
package ru.ralvavio.iam;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.cooliris.media.CropImage;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class SigninStep4Activity extends IamActivity {

	/**
	 * Prefix for the log lines written by getEventName.
	 */
	private static final String TAG = "-TAG- "+SigninStep4Activity.class.getName();

	/**
	 * Intent extra keys read in onCreate: a Class to open when done, a Bundle to pass to it, and
	 * the social network name used in analytics event names.
	 */
	public static final String PARAMETER_ACTIVITY_TO_RETURN_TO = "activity_to_return_to";
	public static final String PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO = "extras_of_activity_to_return_to";
	public static final String PARAMETER_EXTRAS_SOCIAL_NETWORK = "extras_social_network";

	/**
	 * Request codes that onActivityResult switches on. CROP_FROM_CAMERA is used for crops from
	 * every source, not only the camera.
	 */
	private static final int PICK_FROM_CAMERA = 2;
	private static final int CROP_FROM_CAMERA = 3;
	private static final int PICK_FROM_FILE = 4;
	private static final int PICK_FROM_SOCIAL_NETWORK = 5;

	@Inject
	private Api api;

	@InjectView(R.id.btnOk)
	private Button btnOk;
	@InjectView(R.id.btnBack)
	private Button btnBack;
	@InjectView(R.id.tvAboutLabel)
	private TextView tvAboutLabel;
	@InjectView(R.id.ibAddPhoto)
	private ImageButton ibAddPhoto;
	@InjectView(R.id.ivPhoto)
	private ImageView ivPhoto;

	/**
	 * Source image for the cropper: the file the camera writes into, or the URI returned by the
	 * social picker. It is non-null after an upload only when that file should be deleted.
	 */
	private Uri mImageCaptureUri = null;
	/**
	 * Crop output file, made fresh by doCrop, opened for upload and always deleted in the upload
	 * callback.
	 */
	private Uri mSaveImageUri = null;
	/**
	 * Last profile from updateMyProfile. The OK check and the upload read it to find the existing
	 * first photo.
	 */
	private Profile profile;

	private Drawable drawable;

	/**
	 * Source tag "fb", "cam" or "gal" sent along with the uploaded image.
	 */
	private String mPhotoSource;
	/**
	 * Upload progress dialog, shown in doIt and dismissed in the addImage callback.
	 */
	private IamProgressDialogFragment dialog;
	private Class<?> activityToReturnTo;
	private Bundle extrasForActivityToReturnTo;
	
	private String socialNetwork; // from Intent

	private AQuery aq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sigin_step4_activity);

		// The camera or cropper can cause this activity to be recreated, so the URIs and source
		// tag are restored for the pending onActivityResult.
		if ( savedInstanceState != null ) {
			mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
			mSaveImageUri = savedInstanceState.getParcelable("mSaveImageUri");
			mPhotoSource = savedInstanceState.getString("mPhotoSource");
		}
		
		// Content stays hidden until the profile callback in updateMyProfile reveals it.
		LayoutHelper.hideContentShowLoading(this);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		tvAboutLabel.setTypeface(FontsHelper.robotoBold());

		aq = new AQuery( getBaseContext() );

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The return target is passed as a Serializable Class object.
				this.activityToReturnTo = (Class<?>) extras.getSerializable(PARAMETER_ACTIVITY_TO_RETURN_TO);
				this.extrasForActivityToReturnTo = extras.getBundle(PARAMETER_EXTRAS_OF_ACTIVITY_TO_RETURN_TO);
			}
			this.socialNetwork = intent.getStringExtra(PARAMETER_EXTRAS_SOCIAL_NETWORK);
		}
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The profile counts as complete only with a name of at least two characters, a
				// birthday and at least one photo. For example, the name "A" fails, so activation
				// and circle sync are skipped.
				Boolean mandatoryFieldsFilled = (profile.name != null && profile.name.length() > 1 &&
												 profile.birthday != null && profile.photos != null && 
												 profile.photos.length > 0);
				if (mandatoryFieldsFilled) {
					Prefs.setProfileActivated(true);
					api.syncCircles(null, null);
				}
				
				// Moves on whether or not the mandatory fields are filled.
				startNextActivity();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		View.OnClickListener addPhotoClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makePhoto();
			}
		};
		
		this.ivPhoto.setOnClickListener(addPhotoClick);
		this.ibAddPhoto.setOnClickListener(addPhotoClick);
		
		updateMyProfile();
	}
	
	/**
	 * Fetches the profile, shows the avatar rounded to the image view's layout height and shows OK
	 * only when an avatar exists; otherwise it shows a placeholder and hides OK. It also runs
	 * again after a successful upload.
	 */
	public void updateMyProfile() {
		api.getMyProfile( new ApiCallbackWithCodesProcessing<Profile>(this.getSupportFragmentManager()) {
			@Override
			public void callback(ApiResult<Profile> result) {
				super.callback(result);
				profile = result.result;
				if (profile != null) {
					String avatar = UserHelper.getAvatarUrl(profile);
					if (avatar != null) {
						int dim = ivPhoto.getLayoutParams().height;
						ImageHelper.setUserRoundedPhoto(dim, avatar, ivPhoto, null);
						aq.id(btnOk).visible();
					}
					else {
						drawable = getResources().getDrawable(R.drawable.signin_photo_empty_green);
						ivPhoto.setImageDrawable(drawable);
						aq.id(btnOk).gone();
					}
				} else {
					Log.i("sss", "error loading profile");
				}
				// Reveals the content even when loading the profile failed.
				LayoutHelper.hideLoadingShowContent(SigninStep4Activity.this);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
		outState.putParcelable("mSaveImageUri", mSaveImageUri);
		outState.putString("mPhotoSource", mPhotoSource);
	}

	private void makePhoto() {
		// The order of these labels must match the switch cases 0, 1 and 2 below.
		String[] items = new String[] { 
				getResources().getString(R.string.pick_photo_from_facebook), 
				getResources().getString(R.string.select_image_source_camera),
				getResources().getString(R.string.select_image_source_gallery) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_image_source_title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item) {
					case 0: {
						FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Choose photo", "Facebook"));
						EasyTracker.getTracker().sendEvent("create profile", "photo", "facebook", null);
						mPhotoSource = "fb";
						Intent fbIntent = new Intent();
						fbIntent.setClass(SigninStep4Activity.this, SocialImagesActivity.class);
						fbIntent.putExtras(SocialImagesActivity.getIntentExtras("facebook", "Facebook"));
						startActivityForResult(fbIntent, PICK_FROM_SOCIAL_NETWORK);
						break;
					}
					case 1: {
						FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Choose photo", "Camera"));
						EasyTracker.getTracker().sendEvent("create profile", "photo", "camera", null);
						mPhotoSource = "cam";
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes into a timestamped file in the external storage root.
						// The URI is kept so doCrop can use it as the crop input.
						mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
						try {
							intent.putExtra("return-data", true);
							startActivityForResult(intent, PICK_FROM_CAMERA);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						break;
					}
					case 2: {
						FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Choose photo", "Gallery"));
						EasyTracker.getTracker().sendEvent("create profile", "photo", "galery", null);
						mPhotoSource = "gal";
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// Wraps the picker in a chooser so the user picks the gallery app.
						startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
						break;
					}
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PICK_FROM_FILE: {
				if (resultCode == RESULT_OK && data != null) {
					// The gallery URI is cleared right after doCrop has put it into the crop
					// intent. The upload callback deletes the file at mImageCaptureUri when it is
					// non-null, so this keeps the user's own gallery image.
					mImageCaptureUri = data.getData();
					if (mImageCaptureUri != null) {
						doCrop();
						mImageCaptureUri = null;
					}
				}
				break;
			}
			case PICK_FROM_CAMERA: {
				// mImageCaptureUri was already set when the camera was launched, or restored from
				// saved state.
				if (resultCode == RESULT_OK) {
					doCrop();
				}
				break;
			}
			case PICK_FROM_SOCIAL_NETWORK: {
				if (resultCode == RESULT_OK) {
					// The social picker's URI stays set, so the upload callback deletes the file
					// at its path if it exists.
					mImageCaptureUri = data.getData();
					doCrop();
				}
				break;
			}
			case CROP_FROM_CAMERA: {
				// A cancelled crop is only logged, and the temporary files are left as they are.
				if (resultCode != RESULT_OK) {
					FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Crop photo", "Discard"));
				} else {
					FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Crop photo", "Save"));

					// Posting defers the upload to the view's message queue on the UI thread,
					// after this result has been handled.
					ivPhoto.post(new Runnable() { 
						@Override
						public void run() {
	 
							// Removes the current photo (if any) and then uploads the cropped one
							class MyTask {
								private InputStream in;
								void addImage() {
									// Uploads the stream with its source tag. On reply it
									// dismisses the dialog, reloads the profile if an image name
									// came back, and deletes the crop output and any capture file.
									api.addImage(in, mPhotoSource, new ApiCallbackWithCodesProcessing<String>(getSupportFragmentManager()) {

										@Override
										public void callback(ApiResult<String> result) {
											super.callback(result);
											dialog.dismissAllowingStateLoss();

											if (result.result != null) {
												updateMyProfile();
											}
											File f = new File(mSaveImageUri.getPath());
											if (f.exists()) { f.delete(); }
											
											if (mImageCaptureUri != null) {
												f = new File(mImageCaptureUri.getPath());
												if (f.exists()) { f.delete(); }
											}
										}
									});
								}
								void doIt() {
									try {
										in = getContentResolver().openInputStream(mSaveImageUri);
										dialog = IamProgressDialogFragment.newInstance(2, R.string.image_loading);
										dialog.showAllowingStateLoss(getSupportFragmentManager(), DialogHelper.getTagOfRemovableDialog(getSupportFragmentManager()));
										
										// An existing first photo is removed before the upload.
										// Its name is taken from fileNameOnServer when set,
										// otherwise from its URL.
										if (profile != null && profile.photos != null && profile.photos.length > 0) {
											String fileName = null; 
											if (profile.photos[0].fileNameOnServer != null) {
												fileName = AppUtils.getUrlFileName(profile.photos[0].fileNameOnServer);
											} else { 
												fileName = AppUtils.getUrlFileName(profile.photos[0].url);
											}
											
											api.removeImage(fileName, new ApiCallbackWithCodesProcessing<Boolean>(SigninStep4Activity.this) {
												@Override
												public void callback(ApiResult<Boolean> result) {
													super.callback(result);
													// The upload goes ahead whatever the removal result
													// was.
													addImage();
												}
											});
										} else {
											addImage();
										}
									} catch (FileNotFoundException e) { }
								}
							}
							
							new MyTask().doIt();
						}
					});
				}
				break;
			}
		}
	}

	private void doCrop() {
		// Each crop gets a new timestamped output file, and the cropper is asked for a scaled 960
		// by 960 square with a 1:1 aspect.
		mSaveImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

		Intent intent = new Intent(this, CropImage.class);
		intent.setData(mImageCaptureUri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveImageUri);
		intent.putExtra("scale", true);
		intent.putExtra("outputX", 960);
		intent.putExtra("outputY", 960);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		startActivityForResult(intent, CROP_FROM_CAMERA);
	}

	private void startNextActivity() {
		FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "yes"));
		// This fetch only feeds the "Profile created" analytics event. Navigation below does not
		// wait for it.
		api.getMyProfile(new ApiCallback<Profile>() {
			@Override
			public void callback(ApiResult<Profile> result) {
				if ( result.result != null ) {
					Profile profile = result.result;
					if ( profile != null && profile.photos != null && profile.photos.length > 0 ) {
						FlurryAgent.logEvent("Profile created", AppUtils.getFlurryMap("Gender", AppUtils.getFlurryGender(profile), "Photo", AppUtils.getFlurryPhotoSource(profile.photos[0].src), "Year of birdth", "" + AgeHelper.getYear(profile.birthday)));
					}
				}
			}
		});
		EasyTracker.getTracker().sendEvent("create profile", "photo", "Done", null);

		if ("facebook".equals(this.socialNetwork)) {
			FlurryAgent.logEvent("FB enter photo", AppUtils.getFlurryMap("Successful", "yes"));
		}
		else if ("google".equals(this.socialNetwork)) {
			FlurryAgent.logEvent("G+ enter photo", AppUtils.getFlurryMap("Successful", "yes"));
		}

		if (this.activityToReturnTo != null) {
			Intent intentForNextActivity = new Intent(this, this.activityToReturnTo);
			LogHelper.i("-TAG-", "activityToReturnTo = "+this.activityToReturnTo.getName());
			// CLEAR_TOP brings an existing instance of the target to the top by finishing the
			// activities above it.
			intentForNextActivity.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (this.extrasForActivityToReturnTo != null) {
				intentForNextActivity.putExtras(this.extrasForActivityToReturnTo);
			}
			startActivity(intentForNextActivity);
		}
		
		// RESULT_OK is set whether or not a return target was opened.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The system back button records an unsuccessful step before finishing.
		FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "no"));
		EasyTracker.getTracker().sendEvent("create profile", "photo", "back", null);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Action-bar Up is handled like back but with a different tracker label. Any other
			// item returns false so it is handled elsewhere.
			case android.R.id.home:
				FlurryAgent.logEvent(getEventName(), AppUtils.getFlurryMap("Successful", "no"));
				EasyTracker.getTracker().sendEvent("create profile", "photo", "Step 4", null);
				finish();
				break;
			default:
				result = false;
		}
		return result;
	}

	private String getEventName() {
		String eventName = null;

		// With no network (null or empty) the name is "Registration - Photo". Otherwise it is
		// built from the network, for example "Sign up via facebook - Photo".
		if (this.socialNetwork == null || this.socialNetwork.equals("")) {
			LogHelper.i(TAG, "Registration - Photo");
			eventName = "Registration - Photo";
		}
		else {
			LogHelper.i(TAG, "Sign up via "+this.socialNetwork+" - Photo");
			eventName = "Sign up via "+this.socialNetwork+" - Photo";
		}

		return eventName;
	}
}

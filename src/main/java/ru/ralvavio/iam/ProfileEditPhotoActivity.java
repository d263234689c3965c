/*
 * Lets the user browse, add, delete and choose as avatar the photos of their own profile.
 * loadPhotos fetches the profile through the injected Api, rebuilds the layout and fills mPhotos
 * and the url-to-server-name map. It then binds a ViewPager whose pages MyAdapter builds as
 * ProfileEditPhotoFragment instances, and places one more fragment of Edit type in the editor
 * container. Adding a photo runs a chain of activity results: makePhoto starts a social, camera or
 * gallery picker, each pick result leads to doCrop, and the cropped file is uploaded in the
 * CROP_FROM_CAMERA branch. Avatar and delete actions map the shown url to a server file name, call
 * the Api and then reloadData refetches everything and leaves edit mode.
 */
package ru.ralvavio.iam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cooliris.media.CropImage;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LikesHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.UserProfilePhoto;
import ru.ralvavio.iam.widget.RalvaVioCirclePageIndicator;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class ProfileEditPhotoActivity extends IamActivity {
	/**
	 * Used both as the menu group id in onPrepareOptionsMenu and as a request code in
	 * onActivityResult; as a request code its value 1 stays apart from the PICK_ and CROP_ codes 2
	 * to 5.
	 */
	private static final int APP_MENU_DIALOG = 1;

	private MyAdapter mAdapter;

	private RalvaVioCirclePageIndicator mIndicator;
	/**
	 * True while the editor container replaces the pager; flipped by MENU_EDIT, forced back to
	 * false by reloadData, and it picks the edit icon variant.
	 */
	private boolean mEditMode;
	// placeholder page that shows the "add photo" form
	private static final UserProfilePhoto NEW_PHOTO = new UserProfilePhoto();

	@Inject
	private Api api;

	/**
	 * Server photos in server order, then NEW_PHOTO as the last page when there is room; index 0
	 * is treated as the avatar when the editor is opened. The same list object is handed to
	 * MyAdapter, and placeholder checks compare by identity, so only the static NEW_PHOTO instance
	 * counts.
	 */
	private List<UserProfilePhoto> mPhotos = new ArrayList<UserProfilePhoto>();

	@Override
	protected boolean actionBarNotifications() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is not set here; it is set inside the loadPhotos callback once the profile
		// arrives.
		super.onCreate(savedInstanceState);

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		// The capture Uri, crop output Uri and photo source are read back so that a camera or crop
		// result that arrives after recreation can still be processed.
		if (savedInstanceState != null) {
			mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
			mSaveImageUri = savedInstanceState.getParcelable("mSaveImageUri");
			mPhotoSource = savedInstanceState.getString("mPhotoSource");
		}

		loadPhotos(false);
	}

	private void loadPhotos(final boolean savePagePosition) {
		// While true, MENU_EDIT does nothing; it is cleared only in a successful callback, so a
		// failed fetch leaves editing blocked.
		loading = true;

		api.getMyProfile(new ApiCallbackWithCodesProcessing<Profile>(ProfileEditPhotoActivity.this) {
			@Override
			public void callback(final ApiResult<Profile> result) {
				super.callback(result);
				if (result.result != null) {
					// No photos removes the activation flag; a successful upload sets it again
					// with addBooleanProperty.
					if (result.result.photos == null || result.result.photos.length == 0) {
						Prefs.deleteKey("profile_is_activated");
					}

					// The current page must be read before setContentView replaces the old pager
					// with a new one.
					int pos = -1;
					if(mPager != null) pos = mPager.getCurrentItem();

					setContentView(R.layout.profile_edit_photo_activity);

					Profile profile = result.result;
					String profileAvatar = UserHelper.getAvatarUrl(profile);

					if (profileAvatar != null) {
						final ImageView ivBackground = (ImageView)findViewById(R.id.ivBackground);
						ImageHelper.setBlurBackground(profileAvatar, ivBackground);
					}

					mPhotos.clear();
					mPhotosUrlsOnServer.clear();
					if (result.result.photos != null) {
						for (final UserProfilePhoto p : result.result.photos) {
							mPhotos.add(p);
							// Falls back to the display url when no server file name is given;
							// setAsAvatar and deleteImage look names up by url, and if two photos
							// share a url the later one wins.
							final String serverName = p.fileNameOnServer != null ? p.fileNameOnServer : p.url;
							mPhotosUrlsOnServer.put(p.url, serverName);
						}
					}
					// At the limit no placeholder page is added, so the add menu item also
					// disappears because onPrepareOptionsMenu checks for NEW_PHOTO in the list.
					if (mPhotos.size() < Consts.USER_MAX_PHOTOS) mPhotos.add(NEW_PHOTO);

					mPager = (ViewPager)findViewById(R.id.pager);
					// Ten density-independent pixels turned into pixels, e.g. density 2.0 gives a
					// 20 px gap between pages.
					mPager.setPageMargin((int)(10 * getResources().getDisplayMetrics().density));
					mAdapter = new MyAdapter(getSupportFragmentManager(), mPhotos);
					mPager.setAdapter(mAdapter);

					mIndicator = (RalvaVioCirclePageIndicator)findViewById(R.id.indicator);
					// The indicator starts hidden with an idle scroll state; the listener below
					// shows it only while the pager scrolls.
					mIndicator.setVisibility(View.GONE);
					mScrollState = ViewPager.SCROLL_STATE_IDLE;

					mIndicator.setViewPager(mPager);

					// The old position is clamped to the new page count, e.g. deleting on page 4
					// of 5 pages leaves 4 pages, so min(4, 3) selects page 3.
					if(savePagePosition && pos > -1){
						pos = Math.min(pos, mPhotos.size()-1);
						mIndicator.setCurrentItem(pos);
					}

					// Title and menu both read mPager and mPhotos, so they are refreshed only
					// after both are rebuilt.
					loading = false;
					updateWindowTitle();
					invalidateOptionsMenu();

					mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(final int position) {
							invalidateOptionsMenu();
							updateWindowTitle();
						}

						@Override
						public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
							// nothing
						}

						@Override
						public void onPageScrollStateChanged(final int state) {
							// Fades the indicator in when scrolling starts and out when it returns
							// to idle; visibility is set at animation end from the current
							// mScrollState, so a state change during the fade still ends in the
							// right visibility.
							if (mScrollState != state) {
								mScrollState = state;
								if (Build.VERSION.SDK_INT >= 13) {
									final int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

									mIndicator.animate().alpha(mScrollState == ViewPager.SCROLL_STATE_IDLE ? 0 : 1).setDuration(animationTime)
									.setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(final Animator animation) {
											mIndicator.setVisibility(mScrollState == ViewPager.SCROLL_STATE_IDLE ? View.GONE : View.VISIBLE);
										}
									});
								} else {
									// Without the animation API the indicator is just shown or
									// hidden at once.
									mIndicator.setVisibility(mScrollState == ViewPager.SCROLL_STATE_IDLE ? View.GONE : View.VISIBLE);
								}
							}
						}
					});

					// A new Edit fragment with no photo is placed on every load; it gets its photo
					// later through updateEditView when edit mode is turned on.
					editFragment = ProfileEditPhotoFragment.newInstance(null, LayoutType.Edit);
					try {
						getSupportFragmentManager().beginTransaction().replace(R.id.editorContainer, editFragment).commitAllowingStateLoss();
					} catch (final IllegalStateException e) {
						// нельзя сделать, фрагмент уже сохранен
					}
				}
			}

		});

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is rebuilt from scratch on every invalidateOptionsMenu, so its items always
		// follow the current page and mode.
		menu.clear();

		// The add placeholder is listed exactly while there are fewer than 10 photos.
		if (mPhotos.isEmpty() || mPhotos.contains(NEW_PHOTO)) menu.add(APP_MENU_DIALOG, MENU_ADD_PHOTO, 1, R.string.ab_hint_add_photo).setIcon(R.drawable.ab_icon_camera_plus).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Before the first load mPager is null and the edit item is shown; on the placeholder page
		// it is hidden. Both branches use the same item id and differ only in the selected icon.
		if (mPager == null || mPhotos.get(mPager.getCurrentItem()) != NEW_PHOTO) {
			if (!mEditMode) {
				menu.add(APP_MENU_DIALOG, MENU_EDIT, 2, R.string.ab_hint_edit).setIcon(R.drawable.ab_icon_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				menu.add(APP_MENU_DIALOG, MENU_EDIT, 2, R.string.ab_hint_edit).setIcon(R.drawable.ab_icon_edit_selected).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		return true;
	}

	private static final int MENU_ADD_PHOTO = 1;
	private static final int MENU_EDIT = 2;

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing delivers whatever result was last set through setResult.
			finish();
			break;
		case MENU_ADD_PHOTO:
			makePhoto();

			break;
		case MENU_EDIT:
			if (mPager != null) {
				final int pos = mPager.getCurrentItem();
				// Toggling is ignored while a load is running or on the placeholder page; entering
				// edit mode feeds the editor the current photo and whether it sits at index 0.
				if (!loading) if (mPhotos.get(pos) != NEW_PHOTO) {
					mEditMode = !mEditMode;

					invalidateOptionsMenu();
					if (mEditMode) editFragment.updateEditView(mPhotos.get(pos), pos == 0);

					// The discard event is logged only when leaving edit mode.
					if (!mEditMode) FlurryAgent.logEvent("Edit photo", AppUtils.getFlurryMap("Edit photo", "Discard"));

					// Cross-fades pager and editor; each listener reads mEditMode when its
					// animation ends, so the container that ends hidden is set to GONE.
					if (Build.VERSION.SDK_INT >= 13) {
						final int animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
						pagerContainer.setAlpha(mEditMode ? 1f : 0f);
						pagerContainer.animate().alpha(mEditMode ? 0f : 1f).setDuration(animationTime).setListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd(final Animator animation) {
								pagerContainer.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
							}
						});
						pagerContainer.setAlpha(mEditMode ? 0f : 1f);
						editorContainer.animate().alpha(mEditMode ? 1f : 0f).setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(final Animator animation) {
								editorContainer.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
							}
						});
					} else {
						pagerContainer.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
						editorContainer.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Request codes for the add-photo chain; all three pick results lead to doCrop, which always
	 * asks for CROP_FROM_CAMERA.
	 */
	private static final int PICK_FROM_CAMERA = 2;
	private static final int CROP_FROM_CAMERA = 3;
	private static final int PICK_FROM_FILE = 4;
	private static final int PICK_FROM_SOCIAL_NETWORK = 5;

	private ProfileEditPhotoFragment editFragment;
	@InjectView(R.id.editorContainer)
	private ViewGroup editorContainer;
	@InjectView(R.id.pagerContainer)
	private ViewGroup pagerContainer;
	private ViewPager mPager;

	private Uri mImageCaptureUri;

	private Uri mSaveImageUri;

	private String mPhotoSource;

	private int mScrollState;

	/**
	 * Starts true so the edit toggle is blocked until the first profile load succeeds.
	 */
	private boolean loading = true;

	/**
	 * Maps each displayed url to the name the server knows; cleared and refilled on each load.
	 */
	private Map<String, String> mPhotosUrlsOnServer = new HashMap<String, String>();

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any result other than RESULT_OK, such as a cancelled crop or picker, is dropped without
		// further action.
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
		case APP_MENU_DIALOG:

			// Item 0 sets the current page's photo as avatar and item 1 deletes it; both are
			// posted to the pager so they run after this callback returns.
			final int item = data.getExtras().getInt("item");
			switch (item) {
			case 0:
				// set as avatar
				mPager.post(new Runnable() {
					@Override
					public void run() {
						final String url = mPhotos.get(mPager.getCurrentItem()).url;
						setAsAvatar(url);
					}
				});
				break;
			case 1:
				// delete
				mPager.post(new Runnable() {
					@Override
					public void run() {
						final String url = mPhotos.get(mPager.getCurrentItem()).url;
						deleteImage(url);
					}
				});
				break;
			}

			break;
		case PICK_FROM_CAMERA:
			// The camera wrote to mImageCaptureUri chosen in makePhoto, which is restored after
			// recreation, so the crop can start from it.
			doCrop();
			break;
		case PICK_FROM_FILE:
			if (data != null) {
				// doCrop copies this Uri into its intent before it is cleared; clearing it keeps
				// the post-upload cleanup from deleting the gallery source.
				mImageCaptureUri = data.getData();
				if (mImageCaptureUri != null) {
					doCrop();
					mImageCaptureUri = null;
				}
			}
			break;
		case PICK_FROM_SOCIAL_NETWORK:
			// Unlike the gallery branch the Uri is kept, so after upload the cleanup deletes the
			// file at its path if one exists there.
			mImageCaptureUri = data.getData();
			doCrop();
			break;
		case CROP_FROM_CAMERA:
			// Posted so the upload starts after onActivityResult returns; the crop output at
			// mSaveImageUri is sent tagged with the source chosen in makePhoto.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					try {
						// If the crop file cannot be opened the exception comes before the
						// progress dialog is created, so nothing is shown and nothing is uploaded.
						final InputStream in = getContentResolver().openInputStream(mSaveImageUri);
						final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.image_loading);
						dialog.showAllowingStateLoss(getSupportFragmentManager(), DialogHelper.getTagOfRemovableDialog(getSupportFragmentManager()));

						api.addImage(in, mPhotoSource, new ApiCallbackWithCodesProcessing<String>(getSupportFragmentManager()) {

							@Override
							public void callback(final ApiResult<String> result) {
								super.callback(result);
								dialog.dismissAllowingStateLoss();
								// Only a non-null result marks the profile activated, returns
								// "res" = "ok" to the caller and reloads keeping the page
								// position.
								if (result.result != null) {
									Prefs.addBooleanProperty("profile_is_activated", true);
									final Intent intent = new Intent();
									intent.putExtra("res", "ok");
									setResult(RESULT_OK, intent);

									reloadData(true);
								}

								// Temporary files are deleted whether or not the upload succeeded.
								final File saveFile = new File(mSaveImageUri.getPath());
								if (saveFile.exists()) saveFile.delete();
								if (mImageCaptureUri != null) {
									final File captureFile = new File(mImageCaptureUri.getPath());
									if (captureFile.exists()) captureFile.delete();
								}
							}

						});
					} catch (final FileNotFoundException e) {
					}
				}
			});

			// The OK result is set at once, before the upload finishes.
			setResult(RESULT_OK);

			break;
		}
	}

	private void doCrop() {
		// The crop target is a new file in the external storage root, named with the current time
		// in milliseconds so each crop gets its own file.
		final String fname = "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		mSaveImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fname));

		final Intent intent = new Intent(this, CropImage.class);
		intent.setData(mImageCaptureUri);
		intent.putExtra("output", mSaveImageUri);
		intent.putExtra("scale", true);
		// Asks the crop screen for a scaled 960 by 960 square output with a 1:1 aspect ratio.
		final int sz = 960;
		intent.putExtra("outputX", sz);
		intent.putExtra("outputY", sz);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		startActivityForResult(intent, CROP_FROM_CAMERA);
	}

	/**
	 * The list order defines the cases below: 0 social picker, 1 camera, 2 gallery. Each case
	 * stores mPhotoSource, later sent with the upload, before starting its activity.
	 */
	public void makePhoto() {
		final String[] items = new String[] {getString(R.string.pick_photo_from_facebook), getString(R.string.select_image_source_camera), getString(R.string.select_image_source_gallery)};

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.select_image_source_title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				switch (item) {

				case 0:

					FlurryAgent.logEvent("Edit photo", AppUtils.getFlurryMap("Add photo", "Facebook"));
					mPhotoSource = "fb";
					Intent intent = new Intent(ProfileEditPhotoActivity.this, SocialImagesActivity.class);
					intent.putExtras(SocialImagesActivity.getIntentExtras("facebook", "Facebook"));
					startActivityForResult(intent, PICK_FROM_SOCIAL_NETWORK);
					break;
				case 1:
					FlurryAgent.logEvent("Edit photo", AppUtils.getFlurryMap("Add photo", "Camera"));

					mPhotoSource = "cam";

					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera is told to write the full image to a time-named file, and that
					// Uri is kept because the PICK_FROM_CAMERA branch crops from it rather than
					// from the returned data.
					final String fname = "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fname));

					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

					try {
						intent.putExtra("return-data", true);

						startActivityForResult(intent, PICK_FROM_CAMERA);
					} catch (final ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					FlurryAgent.logEvent("Edit photo", AppUtils.getFlurryMap("Add photo", "Gallery"));

					mPhotoSource = "gal";

					intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);

					startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);

					break;
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// Dismissing the chooser is logged as a discarded add.
				FlurryAgent.logEvent("Edit photo", AppUtils.getFlurryMap("Add photo", "Discard"));
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Needs mAdapter and mPager, so it is only called after a load has built them.
	 */
	private void updateWindowTitle() {
		final CharSequence title = mAdapter.getPageTitle(mPager.getCurrentItem());
		ab.setTitle(title);
	}

	/**
	 * Builds one new fragment per page from the shared photo list; placeholder pages get the Add
	 * layout and real photos the View layout.
	 */
	private class MyAdapter extends FragmentStatePagerAdapter {
		private List<UserProfilePhoto> mPhotos;
		private boolean lastIsAddForm;

		public MyAdapter(final FragmentManager fm, final List<UserProfilePhoto> photos) {
			super(fm);
			mPhotos = photos;
			// Computed once from the last entry, so the list must be non-empty; titles rely on
			// this flag until a new adapter is made.
			lastIsAddForm = mPhotos.get(mPhotos.size() - 1) == NEW_PHOTO;
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public ProfileEditPhotoFragment getItem(final int pos) {
			final LayoutType type = mPhotos.get(pos) == NEW_PHOTO ? LayoutType.Add : LayoutType.View;
			final ProfileEditPhotoFragment fragment = ProfileEditPhotoFragment.newInstance(mPhotos.get(pos), type);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(final int pos) {
			String string;
			// With 3 photos plus the placeholder (size 4, offset 1) page 1 shows the counter with
			// 2 and 3, and page 3 shows the plain label; at the limit the offset is 0.
			if (lastIsAddForm && pos == mPhotos.size() - 1) {
				string = getString(R.string.one_user_photos_label);
			} else {
				final int offset = lastIsAddForm ? 1 : 0;
				string = getString(R.string.one_user_photos_label_with_counter, pos + 1, mPhotos.size() - offset);
			}
			return string;
		}

	}

	/**
	 * View is a pager page for an existing photo, Add is the placeholder page and Edit is the
	 * single editor fragment.
	 */
	public static enum LayoutType {
		View, Edit, Add
	};

	/**
	 * One fragment class serves all three layouts; the type from its arguments picks the layout
	 * and which controls are wired.
	 */
	public static class ProfileEditPhotoFragment extends RoboSherlockFragment {
		private Button btnSetAsAvatar;
		private TextView tvIsAvatar;
		public static final String EXTRA_PHOTO_URL = "EXTRA_PHOTO_URL";
		public static final String EXTRA_LAYOUT_TYPE = "EXTRA_LAYOUT_TYPE";

		private boolean mAvatar;

		private ImageView ivPhoto;
		private UserProfilePhoto mPhoto;
		private String lastPhotoUrl;
		private LayoutType layoutType;
		private ViewGroup mActionContainer;
		private ViewGroup mParent;
		private View mSetAvatarContainer;

		@Inject
		private Api api;

		/**
		 * The whole photo object, not only its url, is stored under EXTRA_PHOTO_URL, and both
		 * values are kept in arguments so the pager can recreate the fragment.
		 */
		static ProfileEditPhotoFragment newInstance(final UserProfilePhoto photo, final LayoutType layoutType) {
			final ProfileEditPhotoFragment f = new ProfileEditPhotoFragment();

			final Bundle args = new Bundle();
			args.putSerializable(EXTRA_PHOTO_URL, photo);
			args.putSerializable(EXTRA_LAYOUT_TYPE, layoutType);
			f.setArguments(args);

			return f;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			layoutType = (LayoutType)getArguments().getSerializable(EXTRA_LAYOUT_TYPE);
			mPhoto = (UserProfilePhoto)getArguments().getSerializable(EXTRA_PHOTO_URL);

			View res;

			// View pages use their own layout; Edit and Add share one.
			switch (layoutType) {
			case View:
				res = inflater.inflate(R.layout.profile_edit_photo_fragment_view, container, false);
				break;
			default:
				res = inflater.inflate(R.layout.profile_edit_photo_fragment, container, false);
			}

			// The container is kept so adjustLayout can measure the space it gives to the page.
			mParent = container;
			btnSetAsAvatar = (Button)LayoutHelper.findViewById(res, R.id.btnSetAsAvatar);
			tvIsAvatar = (TextView)LayoutHelper.findViewById(res, R.id.tvIsAvatar);
			mActionContainer = (ViewGroup)LayoutHelper.findViewById(res, R.id.actionContainer);
			mSetAvatarContainer = (View)LayoutHelper.findViewById(res, R.id.setAvatarContainer);
			ivPhoto = (ImageView)LayoutHelper.findViewById(res, R.id.ivPhoto);

			return res;
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// For Edit and Add the photo area is made as tall as the window is wide, giving a
			// square image slot.
			if (layoutType != LayoutType.View) {
				btnSetAsAvatar.setTypeface(FontsHelper.robotoRegular());
				tvIsAvatar.setTypeface(FontsHelper.robotoRegular());
				btnSetAsAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						setAsAvatar();
					}
				});

				ivPhoto.getLayoutParams().height = LayoutHelper.getWindowWidth();
			}

			// The overlay is looked up before the switch because the Edit branch removes it from
			// the root view.
			final View overlay = getView().findViewById(R.id.overlay);

			loadImage();

			switch (layoutType) {
			case Edit:
				((ViewGroup)getView()).removeView(overlay);
				mActionContainer.addView(LayoutInflater.from(getActivity()).inflate(R.layout.profile_edit_photo_btn, mActionContainer, false));
				final ImageButton actionBtn = (ImageButton)mActionContainer.findViewById(R.id.btn);
				actionBtn.setImageResource(R.drawable.profile_delete_photo_btn);
				actionBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						deleteImage();
					}
				});

				mSetAvatarContainer.setVisibility(View.VISIBLE);
				final Button btnSetAsAvatar = (Button)mSetAvatarContainer.findViewById(R.id.btnSetAsAvatar);
				btnSetAsAvatar.setTypeface(FontsHelper.robotoRegular());

				break;
			case View:
				// On view pages the like button is disabled and the likers button appears only
				// when the photo has at least one like.
				getView().findViewById(R.id.btnLike).setEnabled(false);
				adjustLikes();
				LikesHelper.updateLikes(getActivity(), getView(), mPhoto, null, true);

				if (mPhoto.likes != null && mPhoto.likes.count > 0) {
					final View ibShowLikers = getView().findViewById(R.id.ibShowLikers);
					ibShowLikers.setVisibility(View.VISIBLE);
				}
				break;
			case Add:
				// On the placeholder page both the overlay and the action button start the
				// add-photo chooser in the activity.
				overlay.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.pbUserPhotoLoading).setVisibility(View.GONE);
				mActionContainer.addView(LayoutInflater.from(getActivity()).inflate(R.layout.profile_edit_photo_btn, mActionContainer, false));
				final ImageButton actionBtn1 = (ImageButton)mActionContainer.findViewById(R.id.btn);
				actionBtn1.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.PROFILE_ADD_PHOTO_BTN));
				actionBtn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						((ProfileEditPhotoActivity)getActivity()).addImage();
					}
				});
				overlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						((ProfileEditPhotoActivity)getActivity()).addImage();
					}
				});
				break;
			}

			// Heights are zero until the first measure, so adjustLayout is retried on each global
			// layout and the listener removes itself once it returns true.
			if (layoutType != LayoutType.View) {
				getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						final boolean res = adjustLayout();
						if (res) {
							getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
			}
		}

		private void loadImage() {
			// Skipped while mPhoto is null, as in the Edit fragment before updateEditView; the
			// image is requested at window width.
			if (mPhoto != null) ImageHelper.loadImage(mPhoto.url, LayoutHelper.getWindowWidth(), ivPhoto, false, true, null);
		}

		private RelativeLayout.LayoutParams getRlParams(final View v) {
			return (RelativeLayout.LayoutParams)v.getLayoutParams();
		}

		private boolean adjustLayout() {
			boolean adjusted = false;
			if (getActivity() != null) {
				final int avatarHeight = mSetAvatarContainer.getVisibility() == View.VISIBLE ? mSetAvatarContainer.getHeight() : 0;
				final int actionHeight = mActionContainer.getHeight();
				if (mParent.getHeight() != 0 && (actionHeight != 0 || mActionContainer.getVisibility() != View.VISIBLE)
						&& (avatarHeight != 0 || mSetAvatarContainer.getVisibility() != View.VISIBLE)) {
					int height = mParent.getHeight() - avatarHeight;
					final int windowWidth = LayoutHelper.getWindowWidth();
					// центрирование

					final View middleLine = getView().findViewById(R.id.middleLine);
					final float density = getResources().getDisplayMetrics().density;

					if (height - windowWidth - actionHeight - 40 * density > 0) {
						final float d = height - windowWidth - actionHeight;
						final float d2 = d / 2;
						middleLine.getLayoutParams().height = (int)(d2 + actionHeight / 2);
						getRlParams(mActionContainer).addRule(RelativeLayout.BELOW, R.id.middleLine);
						getRlParams(mActionContainer).topMargin = -actionHeight / 2;
					} else {
						// Shrinks the photo only when it would not fit with a third of the action
						// row; e.g. height 740, width 720, action 120 gives -20, so the side
						// becomes 740 - 80 = 660.
						if (height - windowWidth - actionHeight / 3 < 0) {
							final int sz = height - actionHeight * 2 / 3;
							ivPhoto.getLayoutParams().width = sz;
							ivPhoto.getLayoutParams().height = sz;
						}
						middleLine.setVisibility(View.GONE);
						getRlParams(mActionContainer).addRule(RelativeLayout.BELOW, R.id.imageContainer);
						getRlParams(mActionContainer).topMargin = -actionHeight / 3;
					}
					mActionContainer.requestLayout();

					adjusted = true;
				}
			}
			return adjusted;
		}

		/**
		 * Once the photo container has a size it stops listening, and if it is taller than wide
		 * its weight is dropped and its height set to its width, making it square.
		 */
		private void adjustLikes() {
			final View photoContainer = getView().findViewById(R.id.photoContainer);
			photoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (photoContainer.getHeight() > 0 && photoContainer.getWidth() > 0) {
						photoContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						if (photoContainer.getHeight() > photoContainer.getWidth()) {
							final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)photoContainer.getLayoutParams();
							lp.weight = 0;
							lp.height = photoContainer.getWidth();
							photoContainer.requestLayout();
						}
					}
				}
			});
		}

		public void updateEditView(final UserProfilePhoto photo, final boolean isAvatar) {
			mAvatar = isAvatar;
			mPhoto = photo;

			// The image is reloaded only when the url changes; lastPhotoUrl starts null, so the
			// first call always loads.
			if (!TextUtils.equals(lastPhotoUrl, mPhoto.url)) {
				ivPhoto.setImageBitmap(null);
				loadImage();
				lastPhotoUrl = mPhoto.url;
			}

			// The avatar photo shows the label, any other photo shows the set-as-avatar button.
			if (mAvatar) {
				tvIsAvatar.setVisibility(View.VISIBLE);
				btnSetAsAvatar.setVisibility(View.GONE);
			} else {
				tvIsAvatar.setVisibility(View.GONE);
				btnSetAsAvatar.setVisibility(View.VISIBLE);
			}
		}

		public void setAsAvatar() {
			// Does nothing once the fragment is detached from the activity.
			if (getActivity() != null) {
				((ProfileEditPhotoActivity)getActivity()).setAsAvatar(mPhoto.url);
			}
		}

		public void deleteImage() {
			if (getActivity() != null) ((ProfileEditPhotoActivity)getActivity()).deleteImage(mPhoto.url);
		}

	}

	/**
	 * Edit mode is left and the pager shown at once, before the new data arrives.
	 */
	void reloadData(final boolean savePagePosition) {
		setResult(RESULT_OK);
		loadPhotos(savePagePosition);
		mEditMode = false;
		invalidateOptionsMenu();
		pagerContainer.setVisibility(View.VISIBLE);
		editorContainer.setVisibility(View.GONE);

	}

	void addImage() {
		makePhoto();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Saves the three values that onActivityResult needs if the activity is recreated while
		// the camera or crop screen is open.
		super.onSaveInstanceState(outState);
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
		outState.putParcelable("mSaveImageUri", mSaveImageUri);
		outState.putString("mPhotoSource", mPhotoSource);
	}

	void setAsAvatar(final String imageUrl) {
		FlurryAgent.logEvent("Edit photo", AppUtils.getFlurryMap("Edit photo", "Make photo as home"));

		// The shown url is translated to the server's name and then to a bare file name for the
		// request.
		final String serverUrl = mPhotosUrlsOnServer.get(imageUrl);
		final String fileName = AppUtils.getUrlFileName(serverUrl);

		final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.loading);
		dialog.show(getSupportFragmentManager(), null);
		api.setAvatar(fileName, new ApiCallbackWithCodesProcessing<Boolean>(this) {

			@Override
			public void callback(final ApiResult<Boolean> result) {
				super.callback(result);
				dialog.dismissCatchingAllStateExceptions();
				// Reloads whether or not the call succeeded and does not keep the page position.
				reloadData(false);
			}

		});
	}

	void deleteImage(final String imageUrl) {
		FlurryAgent.logEvent("Edit photo", AppUtils.getFlurryMap("Edit photo", "Delete photo"));

		final String serverUrl = mPhotosUrlsOnServer.get(imageUrl);
		final String fileName = AppUtils.getUrlFileName(serverUrl);

		final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.loading);
		dialog.show(getSupportFragmentManager(), null);
		api.removeImage(fileName, new ApiCallbackWithCodesProcessing<Boolean>(this) {

			@Override
			public void callback(final ApiResult<Boolean> result) {
				super.callback(result);
				dialog.dismissCatchingAllStateExceptions();
				// Keeps the page position; loadPhotos clamps it when the last page was removed.
				reloadData(true);
			}

		});

	}
}

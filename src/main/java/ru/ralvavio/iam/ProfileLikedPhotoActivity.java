/*
 * Shows one user's photos over a blurred background, starting from a given photo. Callers build
 * the extras with getIntentExtras, and onCreate reads them back and adds OneUserPhotosFragment
 * under the tag "fragment".
 */
package ru.ralvavio.iam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.models.UserProfilePhoto;

public class ProfileLikedPhotoActivity extends IamActivity {

	private static final String EXTRA_PHOTO = "EXTRA_PHOTO";
	private static final String EXTRA_USER_ID = "EXTRA_USER_ID";

	@InjectView(R.id.ivBackground)
	private ImageView ivBackground;

	public static Bundle getIntentExtras(UserProfilePhoto photo, String userId) {
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_PHOTO, photo);
		args.putString(EXTRA_USER_ID, userId);
		return args;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_liked_photo_activity);

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment");

		// On recreation the fragment manager restores the fragment under the same tag, so this
		// lookup prevents a second copy from being added.
		if (fragment == null) {
			UserProfilePhoto photo = (UserProfilePhoto) getIntent().getSerializableExtra(EXTRA_PHOTO);
			String userId = getIntent().getStringExtra(EXTRA_USER_ID);
			fragment = OneUserPhotosFragment.newInstance(photo, userId);

			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment, "fragment").commit();
		}

		ImageHelper.setBlurBackgroundWithMyProfile(ivBackground, null);

	}
}

/*
 * Shows a single profile photo with pinch zoom and a like button for it. newInstance packs the
 * photo and its owner's id into arguments, and onActivityCreated reads them back. It then loads
 * the full image over a cached smaller preset and starts two requests, one for the like status and
 * one for the profile data; their callbacks may finish in either order. The like button turns on
 * only after both have arrived, and only if the returned profile's id differs from the owner id.
 * Liking or unliking changes the photo's like count and user list in place and redraws the likes
 * area. The hosting activity calls savePhoto and resetScale.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.UserMyProfileResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LikesHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfilePhoto;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;
import ru.ralvavio.iam.widget.IamToastImage;

import uk.co.senab.photoview.PhotoView;

public class OneUserPhotosFragment extends RoboSherlockFragment {
	private static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	private static final String EXTRA_PHOTO = "EXTRA_PHOTO";
	/**
	 * Keeps the photo and id in arguments, not fields, so they survive the framework recreating
	 * the fragment.
	 */
	static OneUserPhotosFragment newInstance(UserProfilePhoto photo, String userId){
		OneUserPhotosFragment fragment = new OneUserPhotosFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_PHOTO, photo);
		args.putString(EXTRA_USER_ID, userId);
		fragment.setArguments(args);
		return fragment;
	}
	private SherlockFragmentActivity activity;
	private AQuery aq;
	private Profile profile;
	/**
	 * A weak reference to the loaded bitmap; savePhoto does nothing if the bitmap was never loaded
	 * or has been released.
	 */
	private WeakReference<Bitmap> mBitmap;
	/**
	 * Set by onAttach and onDetach; resetScale checks it before touching the view.
	 */
	private boolean mDetached;
	@InjectView(R.id.ibShowLikers)
	private ImageButton ibShowLikers;
	
	@InjectView(R.id.photoContainer)
	private View photoContainer;
	@InjectView(R.id.likesContainer)
	private View likesContainer;
	
	@InjectView(R.id.btnLike)
	private Button btnLike;
	@Inject
	private Api api;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.one_user_photos_fragment, container, false);
		return res;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getSherlockActivity();
		aq = new AQuery(activity);
		photo = (UserProfilePhoto) getArguments().getSerializable(EXTRA_PHOTO);
		userId = getArguments().getString(EXTRA_USER_ID);
		
		int screenWidth = LayoutHelper.getWindowWidth();

		// A smaller image cached earlier under this key, if any, becomes the preset shown while
		// the full URL loads.
		Bitmap preset = aq.getCachedImage(photo + "/"+ Prefs.getIntProperty("smallImageWidth"));
		// Makes the photo view square, with its height equal to the screen width.
		getView().findViewById(R.id.ivPhoto).getLayoutParams().height = screenWidth;
		((AQuery)aq.id(getView().findViewById(R.id.ivPhoto)).progress(getView().findViewById(R.id.pbUserPhotoLoading))).image(photo.url, false, true, 0, 0,
				new BitmapAjaxCallback() {
					{
						preset(preset);
						ratio(1.f);
					}

					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						// Ignored if the view was destroyed before the load finished or if no
						// bitmap came back.
						if (getView() != null && bm != null) {
							mBitmap = new WeakReference<Bitmap>(bm);
							((PhotoView) getView().findViewById(R.id.ivPhoto)).setImageDrawable(new BitmapDrawable(getResources(), bm));
						}
					}

				});
		(aq.id(getView().findViewById(R.id.ivPhoto))).clicked(this, "finishThis");

		final String objectId  = AppUtils.getUrlFileName(photo.url);
		// INVISIBLE rather than GONE keeps the likers button's space in the layout when there are
		// no likes.
		if(photo.likes.count > 0)
			ibShowLikers.setVisibility(View.VISIBLE);
		else
			ibShowLikers.setVisibility(View.INVISIBLE);
		
		
		// Stays disabled until both requests below have finished.
		btnLike.setEnabled(false);
		// The anonymous object gives both callbacks a shared liked flag.
		new Object(){
			Boolean liked;
			private void loaded(){
				// Both callbacks call loaded, but it proceeds only once liked and profile are both
				// set, so whichever finishes second enables the button. For example, if the like
				// status arrives first, profile is still null and loaded returns; when the profile
				// arrives, loaded completes.
				if(liked == null || profile == null)
						return;
				mLiked = liked;
				if(!userId.equals(profile.id))
					btnLike.setEnabled(true); 
			}
			void doIt(){
				api.likedObject(userId, objectId, photo.likes.users, "profile_photo", new ApiCallback<Boolean>() {
					
					@Override
					public void callback(ApiResult<Boolean> result) {
						// A null result and a false result both count as not liked.
						if(result.result != null && result.result)
							liked = true;
						else
							liked = false;
						if(getActivity() != null)
							LikesHelper.updateLikeButton(getActivity(), btnLike, liked);
						loaded();
						
					}
				});
				api.getUserProfileWithMyProfile(userId, false, new ApiCallback<UserMyProfileResult>() {

					@Override
					public void callback(ApiResult<UserMyProfileResult> result) {

						if (result.result != null) {
							profile = result.result.profile;
							// Keeps user only when present; its name and gender feed the analytics
							// calls in the click handler.
							if(result.result.user != null)
								user = result.result.user;
							updateLikes();
							loaded();

						}
					}
				});
			}
		}.doIt();
		btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a like or unlike request is pending.
				if(mLikeBeingUpdated)
					return;
				EasyTracker.getTracker().sendEvent("User profile", "like-user-photo", (user != null ? user.name : null) + " (" + userId + ")", null);
				// Returns before the pending flag is set, so the button stays usable after the
				// user returns from activation.
				if(!Prefs.getBooleanProperty("profile_is_activated")){
					Intent intent = new Intent(getActivity(), FirstAuthActivity.class);
					startActivity(intent);
					return;
				}
				mLikeBeingUpdated = true;
				btnLike.setEnabled(false);
				
				String myGender = AppUtils.getFlurryGender(profile);
				String userGender = AppUtils.getFlurryGender(user);

				// mLiked decides whether this tap unlikes or likes.
				if(mLiked){
					FlurryAgent.logEvent("Dislike", AppUtils.getFlurryMap("Gender who dislike", myGender));
					FlurryAgent.logEvent("Dislike", AppUtils.getFlurryMap("Gender whos disliked", userGender));

					FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Dislike photo"));
					api.unlikePhoto(userId, objectId, new ApiCallback<Boolean>() {
						
						@Override
						public void callback(ApiResult<Boolean> result) {
							// The flag and button reset, and mLiked is set, whatever the result.
							// The button look, count and user list change only on a true result.
							mLikeBeingUpdated = false;
							btnLike.setEnabled(true);
							mLiked = false;
							if(result.result != null && result.result){
								if(getActivity() != null)
									LikesHelper.updateLikeButton(getActivity(), btnLike, mLiked);
								// Removes the viewer's profile id from the users list; for
								// example, [me, a] with count 2 becomes [a] with count 1.
								photo.likes.count --;
								List<String> list = AppUtils.arrayToList(photo.likes.users);
								list.remove(profile.id);
								photo.likes.users = list.toArray(new String[list.size()]);
								updateLikes();
							}
						}
					});
					
				} else {
					
					FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Like photo"));
					FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Like photo"));

					FlurryAgent.logEvent("Like", AppUtils.getFlurryMap("Gender who like", myGender));					
					FlurryAgent.logEvent("Like", AppUtils.getFlurryMap("Gender whos liked", userGender));

					api.likePhoto(userId, objectId, new ApiCallback<Boolean>() {
						
						@Override
						public void callback(ApiResult<Boolean> result) {
							mLikeBeingUpdated = false;
							btnLike.setEnabled(true);
							mLiked = true;
							if(result.result != null && result.result){
								new IamToastImage(App.getContext()).show("liked_object");
								if(getActivity() != null)
									LikesHelper.updateLikeButton(getActivity(), btnLike, mLiked);
								photo.likes.count ++;
								List<String> list = AppUtils.arrayToList(photo.likes.users);
								// Inserts the profile id at the front; for example, [a] becomes
								// [me, a] and the count goes from 1 to 2.
								list.add(0, profile.id);
								photo.likes.users = list.toArray(new String[list.size()]);
								updateLikes();
							}
						}
					});
				}
			}
		});
		
		adjustLayout();
	}
	
	private void adjustLayout() {
		// Waits until the container has a nonzero size, then removes the listener, so the check
		// runs once.
		photoContainer.getViewTreeObserver().addOnGlobalLayoutListener(
			    new ViewTreeObserver.OnGlobalLayoutListener() {
			    @Override
			    public void onGlobalLayout() {
			        if((photoContainer.getHeight() > 0) && (photoContainer.getWidth() > 0)) {
			        	photoContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			        	// When the container is taller than it is wide, for example 720x1000, its
			        	// weight is dropped and its height wraps its content instead of filling
			        	// the space.
			        	if(photoContainer.getHeight() > photoContainer.getWidth()) {
			        		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) photoContainer.getLayoutParams();
			        		lp.weight = 0;
			        		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			        		photoContainer.requestLayout();
			        	}		 
			        }
			    }
			});
	}

	private UserProfilePhoto photo;
	private String userId;
	private User user;
	private boolean mLikeBeingUpdated;


	private void updateLikes() {
		if(profile == null || getActivity() == null)
			return;
		// The last argument is true when the photo belongs to the returned profile.
		LikesHelper.updateLikes(getActivity(), likesContainer, photo, userId, userId.equals(profile.id));
	}
	private boolean mLiked;
	@Override
	public void onAttach(Activity activity){
		mDetached = false;
		super.onAttach(activity);
	}

   @Override
    public void onDetach(){
    	mDetached = true;
    	super.onDetach();
    }
	/**
	 * AQuery calls this by name through clicked(this, "finishThis"), so renaming it stops
	 * tap-to-close.
	 */
	public void finishThis(){
		activity.finish();
	}
	public void savePhoto(){
		if(mBitmap == null)
			return;
		// The bitmap may have been collected since loading.
		final Bitmap bitmap = mBitmap.get();
		if(getActivity() != null && bitmap != null)
		{
			final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.gallery_photo_saving_process);
			dialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(), null);
			new AsyncTask<Void, Void, Boolean>(){
				String filePath;
				@Override
				protected Boolean doInBackground(Void... params) {
					// Saves off the UI thread; a null path counts as failure.
					filePath = ImageHelper.saveImageToGallery(bitmap);
					return filePath != null; 
				}
				@Override
				protected void onPostExecute(Boolean result) {
					dialog.dismissCatchingAllStateExceptions();
					// If the fragment has left its activity by now, the progress dialog still
					// closes but no result dialog appears.
					if(getActivity() != null){
						if(result){
							IamInfoAlertDialog.newInstance(getActivity().getString(R.string.gallery_photo_saved)).showCatchingAllStateExceptions(getActivity().getSupportFragmentManager(), null);
						} else
							IamInfoAlertDialog.newInstance(R.string.gallery_photo_save_error).showCatchingAllStateExceptions(getActivity().getSupportFragmentManager(), null);
					}
				}
				
			}.execute();
		}
	}
	public void resetScale() {
		// Resets the zoom to scale 1 at focal point 0,0 without animation; it is skipped if there
		// is no view or the fragment is detached.
		if(getView() != null && !mDetached)
			((PhotoView) getView().findViewById(R.id.ivPhoto)).setScale(1, 0, 0, false);
	}
	
}

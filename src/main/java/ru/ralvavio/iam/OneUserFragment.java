/*
 * Shows one user's profile screen. After the activity is created, it binds the views, wires the
 * click handlers and asks the injected Api for the user together with the viewer's own profile.
 * From that callback, updateView fills the photo, status, distance, about, looks and note,
 * fillInterests splits interests into matching and other chips, and fillWall draws up to three
 * wall posts. The loaded user and viewer profile live in mUser and myProfile, which later
 * callbacks and click listeners read. The fragment is registered on the default EventBus in
 * onActivityCreated and unregistered in onDestroy, and bus events refresh the unread badge, the
 * circles button, the user and the wall.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.api.UserGiftsResult;
import ru.ralvavio.iam.api.UserMyProfileResult;
import ru.ralvavio.iam.events.CirclesUpdatedEvent;
import ru.ralvavio.iam.events.FeedCommentsChangedEvent;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.MessagesReadEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.CommentsHelper;
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LikesHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamScrollView;
import ru.ralvavio.iam.widget.IamToastImage;

public class OneUserFragment extends RoboSherlockFragment{
	/**
	 * Argument key for the fly-mode flag. onCreateView reads it into mInFlyMode, which makes
	 * updateView use distanceInFlyMode instead of distance and show the fly arrow icon.
	 */
	private static final String PARAM_IN_FLY_MODE = "PARAM_IN_FLY_MODE";
	
	/**
	 * Banner injected by RoboGuice from the layout. It starts hidden, becomes visible only from
	 * onReceiveAd and is destroyed in onDestroy.
	 */
	@InjectView(R.id.adView)
	private com.google.ads.AdView adView;
	
	/**
	 * Injected client through which every server and local-store request in this fragment goes.
	 * Results come back through ApiCallback instances, whose bodies check getActivity or getView
	 * before touching the UI where they need it.
	 */
	@Inject private Api api;
	
	@InjectView(R.id.tvStatus) private TextView tvStatus;
	@InjectView(R.id.rlStatus) private RelativeLayout rlStatus;
	private ImageView ivDistanceArrow; 
	
	@InjectView(R.id.btComplain) private Button btComplain;
	
	private TextView tvAbout;
	private TextView tvAboutLabel;
	private TextView tvProfLabel;
	
	/**
	 * Holds the about and profession blocks as a whole. loadUser hides it for empty or not loaded
	 * users and shows it for ordinary users.
	 */
	private View rlAboutAndProf;
	@InjectView(R.id.rlProf) private RelativeLayout rlProf;
	
	private TextView tvProfession;
	
	private TextView tvLookHeight;
	private TextView tvLookBody;
	private TextView tvLookWeight;
	private TextView tvLookLabel;
	private TextView tvInterestsLabel;
	private TextView tvInterestsMatch;
	
	@InjectView(R.id.rlLook) private RelativeLayout rlLook;
	private RelativeLayout rlInterests;
	
	
	@InjectView(R.id.vLookHeight) private View vLookHeight;
	@InjectView(R.id.vLookWeight) private View vLookWeight;
	private ImageView ivBackground;
	/**
	 * Round avatar. onActivityCreated sets its height from the window width, and updateView passes
	 * that same height as the size of the photo it loads.
	 */
	private ImageView ivPhoto;
	private ProgressBar pbUserPhotoLoading;
	private ImageView ivStatusEmpty;
	private TextView tvDistance;
	/**
	 * Opens the photo gallery just as a tap on the avatar does. Its label is set to the number of
	 * photos when the user has any.
	 */
	private Button btCamera;
	private ImageButton ibCircles;
	private ImageButton ibMutual;
	private ImageButton ibChat;
	/**
	 * Viewer's note about this user. A tap opens EditNoteActivity, and a UsersChangedEvent
	 * rewrites its text right away.
	 */
	private TextView notesText;
	
	/**
	 * Unread-message badge, driven only by updateStatus.
	 */
	private RelativeLayout rlChatMessages;
	private TextView tvChatMessages;
	
	private TextView tvNameAndAge;
	
	
	private IamScrollView scrollView;
	/**
	 * Inflates the layout without attaching it to container, because the fragment manager attaches
	 * the returned view. The fly flag is read here, so getArguments must be non-null: the fragment
	 * has to be built through newInstance or getBoolean is called on null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.oneuser_fragment, container, false);
		mInFlyMode = getArguments().getBoolean(PARAM_IN_FLY_MODE);
		return  res;
	}
	
	/**
	 * Creates a fragment for the user in normal mode, with the fly flag false.
	 */
	static OneUserFragment newInstance(String userId){
		return newInstance(userId, false);
	}
	
	/**
	 * Stores the user id under "userId" and the fly flag under PARAM_IN_FLY_MODE. The instance
	 * reads both back through getArguments, which the framework keeps when it re-creates the
	 * fragment.
	 */
	static OneUserFragment newInstance(String userId, boolean inFlyMode){
		OneUserFragment f = new OneUserFragment();

        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putBoolean(PARAM_IN_FLY_MODE, inFlyMode);
        f.setArguments(args);

        return f;
	}
	
	/**
	 * Request codes checked in onActivityResult. The interest search result reloads the viewer's
	 * interests, and the circles editor result repaints the circles button.
	 */
	private static final int INTERESTS_FILTER_REQUEST = 345, REQUEST_GROUPS = 1;
	/**
	 * Request code used when WallActionsDialog is opened from a wall post's more-actions button.
	 */
	private static final int EDIT_WALL = 10;
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		
		int screenWidth = LayoutHelper.getWindowWidth();
		
		ivBackground = (ImageView) getView().findViewById(R.id.ivBackground);
		ivPhoto = (ImageView) getView().findViewById(R.id.ivPhoto);
		pbUserPhotoLoading = (ProgressBar) getView().findViewById(R.id.pbUserPhotoLoading);
		ivStatusEmpty = (ImageView) getView().findViewById(R.id.ivStatusEmpty);
		tvDistance = (TextView) getView().findViewById(R.id.tvDistance);
		ivDistanceArrow = (ImageView) getView().findViewById(R.id.ivDistanceArrow);
		btCamera = (Button)getView().findViewById(R.id.btCamera);
		ibCircles = (ImageButton) getView().findViewById(R.id.ibCircles);
		ibMutual =  (ImageButton) getView().findViewById(R.id.ibMutual);
		ibChat = (ImageButton) getView().findViewById(R.id.ibChat);
		
		rlChatMessages = (RelativeLayout) getView().findViewById(R.id.rlChatMessages);
		tvChatMessages =(TextView) getView().findViewById(R.id.tvChatMessages);
		
		tvNameAndAge = (TextView) getView().findViewById(R.id.tvNameAndAge);
		tvAbout = (TextView)getView().findViewById(R.id.tvAbout);
		tvAboutLabel = (TextView)getView().findViewById(R.id.tvAboutLabel);
		tvProfLabel = (TextView) getView().findViewById(R.id.tvProfLabel);
		
		tvProfession = (TextView) getView().findViewById(R.id.tvProfession);
		
		tvLookHeight = (TextView) getView().findViewById(R.id.tvLookHeight);
		tvLookBody = (TextView) getView().findViewById(R.id.tvLookBody);
		tvLookWeight = (TextView) getView().findViewById(R.id.tvLookWeight);
		tvLookLabel = (TextView) getView().findViewById(R.id.tvLookLabel);
		
		rlInterests = (RelativeLayout) getView().findViewById(R.id.rlInterests);
		tvInterestsLabel = (TextView) getView().findViewById(R.id.tvInterestsLabel);
		tvInterestsMatch = (TextView) getView().findViewById(R.id.tvInterestsMatch);
		
		scrollView = (IamScrollView) getView().findViewById(R.id.scrollView);
		
		
		rlAboutAndProf = getView().findViewById(R.id.rlAboutAndProf);
		
		llWallItemsContainer = (LinearLayout)getView().findViewById(R.id.llWallItemsContainer);
		flWall = (FrameLayout) getView().findViewById(R.id.flWall);
		
		// Opens the full wall of the loaded user. The wall frame and the footer's more button
		// share it, and it reads mUser.id at click time, so it needs a loaded user.
		allEventsClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						OneUserFragment.this.getActivity(), UserWallActivity.class);
				intent.putExtras(UserWallActivity
						.getIntentExtras(mUser.id));
				OneUserFragment.this.startActivity(intent);
				
			}
		};
		flWall.setOnClickListener(allEventsClickListener);
		
		notesText = (TextView) getView().findViewById(R.id.notesText);
		// The avatar height equals the window width minus its left and right margins. For example,
		// a 720 px window with 24 px margins on each side gives 720 − 48 = 672 px.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) (ivPhoto.getLayoutParams());
		int dp = lp.leftMargin +lp.rightMargin;
		ivPhoto.getLayoutParams().height = screenWidth - dp;
		// Registered here and unregistered in onDestroy, so the onEventMainThread handlers receive
		// events while the fragment lives.
		EventBus.getDefault().register(this);
		btComplain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				complain();
			}
		});
		// The user's gifts (on the own page, my gifts): the latest are fetched, then all are shown
		// from the local store.
		getView().findViewById(R.id.btnGifts).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// userId is read at click time from the arguments. The own-page flag passed on is
				// true only when the viewer profile is loaded and has that same id.
				final String userId = getArguments().getString("userId");
				// The callback does not look at the result. It opens the gifts screen once the
				// request has finished, whether it succeeded or not, provided the fragment is
				// still attached.
				api.getLatestGifts(userId, GiftsViewAllActivity.GIFTS_PER_PAGE, new ApiCallback<UserGiftsResult>() {

					@Override
					public void callback(ApiResult<UserGiftsResult> result) {
						if (getActivity() != null) {
							Intent intent = new Intent(getActivity(), GiftsViewAllActivity.class);
							intent.putExtras(GiftsViewAllActivity.getIntentExtras(userId, myProfile != null && userId.equals(myProfile.id)));
							startActivity(intent);
						}
					}
				});
			}
		});
		
		ivPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showUserPhotos();
				
			}
		});
		btCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showUserPhotos();
			}
		});
		
		// Placeholder avatar until the user arrives. updateView later replaces it with the cached
		// photo or a default for the user's sex.
		ivPhoto.setImageBitmap(ImageHelper.getDefaultRoundAvatar(null, true));
		
		ibChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guarded because a click can land after the fragment is detached. The host is
				// cast to OneUserActivity, so chat only works when this fragment lives in that
				// activity.
				if(getActivity() != null){
					EasyTracker easyTracker = EasyTracker.getTracker();
					easyTracker.sendEvent("User profile", "start chat", "tap", null);
					
					
					((OneUserActivity)getActivity()).startChat();		
				}				
			}
		});
		
		
		interestsContainer = (ViewGroup)  getView().findViewById(R.id.interestsContainer);
		
		 // Shared by every interest chip, which gets the interest text from the view tag set in
		 // fillInterests. Without the profile_is_activated key, the viewer is sent to
		 // FirstAuthActivity instead of the search.
		 interestClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(!Prefs.containsKey("profile_is_activated")){
					Intent intent = new Intent(OneUserFragment.this.getActivity(),
							FirstAuthActivity.class);
		    		OneUserFragment.this.startActivity(intent);
				}
				else{
					String interest = (String) v.getTag();
					
					EasyTracker easyTracker = EasyTracker.getTracker();
					easyTracker.sendEvent("Interest", "Interest search", interest, null);
					
					// Started for a result so that onActivityResult, on INTERESTS_FILTER_REQUEST,
					// can reload the viewer's interests and redraw the matches.
					Intent intent = UsersActivity.getStartIntent(getActivity(), UsersInterestsFragment.class, UsersInterestsFragment.getArguments(interest));
					startActivityForResult(intent, INTERESTS_FILTER_REQUEST);
				}
			}
			
		};
		
		// fromServer false skips the extra getUsersProfiles request and goes straight to the
		// combined user-and-viewer request.
		loadUser(false);
		
		// No known value and no forcing, but userInCircles is still null on the first call, so
		// this call asks the Api.
		updateCirclesButtonBackground(null, false);
		
				
		// Hidden until onReceiveAd fires, so no empty banner area shows when no ad arrives.
		adView.setVisibility(View.GONE);
		final AdRequest r = new com.google.ads.AdRequest();
		// Targeting from the viewer profile is added only if myProfile is already set at this
		// point, which happens only when the loadUser callback has already run.
		if(myProfile != null ){
			if(myProfile.sex != null){
				// Sex 1 maps to male, and any other non-null value maps to female.
				if (myProfile.sex.intValue() == 1){
					r.setGender(AdRequest.Gender.MALE);
				}else{
					r.setGender(AdRequest.Gender.FEMALE);
				}
			}
			if(myProfile.birthday != null){
				// The birthday is parsed with the year-month-day pattern. A value that does not
				// parse is skipped, and the request goes out without a birthday.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date ddd = sdf.parse(myProfile.birthday);
					r.setBirthday(ddd);
				} catch (Exception e) {
				}
			}
		}
		// The ad request is issued on the main thread, where the ad view lives
		adView.post(new Runnable()  {
			public void run() {
				adView.loadAd(r);
				
			}
	    });
		
		
		
	    // Set after the post call but before the load itself runs. The posted Runnable cannot run
	    // until this lifecycle method returns on the main thread, so the listener is in place for
	    // the first response.
	    adView.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveAd(Ad arg0) {
				adView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPresentScreen(Ad arg0) {
				
			}
			
			@Override
			public void onLeaveApplication(Ad arg0) {
				
			}
			
			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				adView.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onDismissScreen(Ad arg0) {
				
			}
		});
		
	}
	private RelativeLayout btAddWallMessage;
	/**
	 * @param fromServer Загрузить ли ленту с сервера?
	 */
	private void fillWall(boolean fromServer) {
		if (fromServer) { 
			api.loadWallFeedList(mUser.id, 0, true,
					new ApiCallback<PaginatedSearchResult<FeedItem>>() {

						@Override
						public void callback(
								final ApiResult<PaginatedSearchResult<FeedItem>> result) {
							fillWallInternal(result);
						}

					});
		}else{
			api.loadWallFeedListFromDB(mUser.id, 0, true,
					new ApiCallback<PaginatedSearchResult<FeedItem>>() {

						@Override
						public void callback(
								final ApiResult<PaginatedSearchResult<FeedItem>> result) {
							fillWallInternal(result);
						}

					});
		}
	}

	/**
	 * Last wall items received. FeedCommentsChangedEvent checks this list to decide whether the
	 * wall needs a reload.
	 */
	private List<FeedItem> feeds;

	/**
	 * Wall frame. Clicking it opens the full wall, and it is hidden when a result has no items.
	 */
	private FrameLayout flWall;

	private LinearLayout llWallItemsContainer;

	private View.OnClickListener allEventsClickListener;

	// Shows up to three wall posts and a footer with the total count
	@SuppressWarnings("rawtypes")
	private void fillWallInternal(final ApiResult<PaginatedSearchResult<FeedItem>> result) {
		
		
		
		// A failed or empty result hides the whole wall frame. Only items of type "wall" are
		// drawn, and the loop stops after three of them. The footer is still added when none of
		// the items was a wall post.
		if (result.result != null && !result.result.items.isEmpty()) {
				feeds = result.result.items;
				Activity activity = getActivity();
				// A result that arrives after the fragment left its activity only updates feeds
				// and draws nothing.
				if(activity != null){
					flWall.setVisibility(View.VISIBLE);
					// Cleared first because the wall is refilled on every updateView and on
					// comment events. Without this, rows would pile up.
					llWallItemsContainer.removeAllViews();
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					int wallCounter = 0;
					for (final FeedItem item : result.result.items) {
						if(wallCounter >= 3)break;
						if (item.type.equals("wall")) {
							wallCounter++;
							
							View itemView = inflater.inflate(R.layout.item_events, null);
							final TextView tvBody = (TextView)itemView.findViewById(R.id.tvBody);
							final ImageView ivBody = (ImageView)itemView.findViewById(R.id.ivBody);
							TextView tvDistance = (TextView)itemView.findViewById(R.id.tvDistance);
							TextView tvDate = (TextView)itemView.findViewById(R.id.tvDate);
							ImageView ivEventsType = (ImageView)itemView.findViewById(R.id.ivEventsType);
							ImageView ivAvatar = (ImageView)itemView.findViewById(R.id.ivAvatar);
							
							TextView tvName = (TextView)itemView.findViewById(R.id.tvName);
							RelativeLayout rlContent = (RelativeLayout)itemView.findViewById(R.id.rlContent);
							
							
							
							final Button btnLike = (Button)itemView.findViewById(R.id.btnLike);
							final ImageButton ibMoreActions = (ImageButton)itemView.findViewById(R.id.ibMoreActions);
							final ImageButton ibShowLikers = (ImageButton)itemView.findViewById(R.id.ibShowLikers);
							final View commentsContainer = (View)itemView.findViewById(R.id.commentsTopContainer);
							
							
							
							
							Button btnComments = (Button)itemView.findViewById(R.id.btnComments);
							
							
							// With zero likes, the likers button keeps its layout space but is
							// invisible.
							if(item.likesCount == 0){
								ibShowLikers.setVisibility(View.INVISIBLE);
							}
							btnComments.setText(""+item.commentsCount);
							btnComments.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									if (Prefs.getBooleanProperty("profile_is_activated")) {
										Intent intent = new Intent(
												OneUserFragment.this.getActivity(),
												OneFeedActivity.class);
										
										intent.putExtras(OneFeedActivity
												.getIntentExtras(item.mid));
										
										OneUserFragment.this.startActivity(intent);
									} else {
										OneUserFragment.this.startActivity(new Intent(
												OneUserFragment.this.getActivity(), FirstAuthActivity.class));
									}
								}
							});
							
							ibShowLikers.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									FlurryAgent.logEvent(
											"People who liked event",
											AppUtils.getFlurryMap("Gender who watch", AppUtils.getFlurryGender(myProfile),
													"Age who watch", String.valueOf(AgeHelper.getAge(myProfile)),
													"Liked content", AppUtils.getFeedItemType(item)));
									
									Intent intent = new Intent(getActivity(),
											UsersLikedActivity.class);
									// UsersLikedActivity takes a FeedItemJSON. item.likes is
									// stored as one string, and SQLHelper.stringToArray turns it
									// into the id array of the likes block.
									FeedItemJSON feed = new FeedItemJSON();
									feed.likes = new FeedItemJSON.Likes();
									if(item.likes != null)
										feed.likes.users = SQLHelper.stringToArray(item.likes);
									feed.likes.count = item.likesCount;
									intent.putExtras(UsersLikedActivity.getIntentExtras(feed, item.user.id,
											item.isMe));
									startActivity(intent);
								}
							});
							
							// Every row shows the profile owner's name and avatar from mUser, not
							// item.user.
							tvName.setText(NameHelper.makeUserName(mUser.name, mUser.age, mUser.notLoadedProfile));
							ImageHelper.setAvatar(mUser, ivAvatar, null);
								// Text and photo are each shown unless the field is exactly the
								// empty string.
								if(!"".equals(item.fdata_text)){
									tvBody.setText(item.fdata_text);
									
									tvBody.setVisibility(View.VISIBLE);
								}
								else{
									tvBody.setVisibility(View.GONE);
								}
								
								if(!"".equals(item.fdata_photo)){
									int imageWidth = rlContent.getWidth();
									ImageHelper.loadImage(item.fdata_photo, imageWidth, ivBody, false, true, new ImageHelper.BitmapCallback() {
										
										@Override
										public void onResult(Bitmap bitmap) {
											LogHelper.d("-TAG-", "onResult ["+item.fdata_photo+"] bitmap = " + bitmap);
										}
									});
									
									ivBody.setVisibility(View.VISIBLE);
									ivBody.setPadding(0,0,0,10);
								}
								else{
									ivBody.setVisibility(View.GONE);
								}
							
							btnLike.setText(""+item.likesCount);
							// date_create is in seconds. Multiplying by the long 1000L gives
							// milliseconds without int overflow: for example, 1,400,000,000 s
							// becomes 1,400,000,000,000 ms.
							tvDate.setText(DateHelper.getChatDate(item.date_create*1000L));
							tvDistance.setText(UnitsHelper.getDistance(item.distance));
							ivEventsType.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_WALL));
							CommentsHelper.configComments(item.comments, commentsContainer);
							// The viewer's own posts cannot be liked. The click listener is
							// removed and the button is drawn as not liked.
							if (item.isMe) {
								btnLike.setOnClickListener(null);
								LikesHelper.updateLikeButton(getActivity(), btnLike, false);
								
							}else{
								// Counted as liked when the viewer's id is in the post's likers.
								// Without myProfile or without likes, it stays not liked.
								boolean liked = false;
								if (myProfile != null) {
									if (item.likes != null) {
										if (AppUtils.arrayContains(SQLHelper.stringToArray(item.likes), myProfile.id)) {
											liked = true;
										}
									}
								}
								
								LikesHelper.updateLikeButton(getActivity(), btnLike, liked);	
								final boolean initiallyLiked = liked;
								// State kept per button. mLikeBeingUpdated drops taps while a
								// request is pending, and mLiked carries the current state from
								// one tap to the next, starting from the value computed above.
								btnLike.setOnClickListener(new View.OnClickListener() {
									boolean mLikeBeingUpdated = false;
									boolean mLiked = initiallyLiked;
									

									@Override
									public void onClick(View v) {
										if (!mLikeBeingUpdated) {

											if (!Prefs.getBooleanProperty("profile_is_activated")) {
												Intent intent = new Intent(OneUserFragment.this.getActivity(),
														FirstAuthActivity.class);
												OneUserFragment.this.startActivity(intent);
											}
											
											else {
												// The flag is set and the button disabled before the
												// request, so a second tap cannot send a duplicate
												// like or unlike.
												mLikeBeingUpdated = true;
												btnLike.setEnabled(false);
												
												if (mLiked) {
													api.unlikeFeed(item.user.id,
															item.id,
															new ApiCallback<Boolean>() {
																
																@Override
																public void callback(
																		ApiResult<Boolean> result) {
																	// The pending flag and the button are released on
																	// every outcome. The button look, the count and the
																	// likers string change only on a true result.
																	mLikeBeingUpdated = false;
																	mLiked = false;
																	btnLike.setEnabled(true);
																	
																	if (result.result != null
																			&& result.result) {
																		LikesHelper.updateLikeButton(getActivity(), btnLike, mLiked);
																		
																		FlurryAgent.logEvent("Event dislike", AppUtils.getFlurryMap(
																				"Gender who dislike event", AppUtils.getFlurryGender(myProfile),
																				"Age who dislike event", String.valueOf(AgeHelper.getAge(myProfile)),
																				"Content disliked", AppUtils.getFeedItemType(item),
																				"Dislike screen", "Event"));
																		// Keeps the local copy in step. For example, count 3
																		// with likers [a, me, b] becomes count 2 with [a,
																		// b].
																		item.likesCount--;
																		List<String> list = AppUtils.arrayToList(SQLHelper.stringToArray(item.likes));
																		list.remove(myProfile.id);
																		item.likes = SQLHelper.arrayToString(list.toArray(new String[list.size()]));
																		btnLike.setText(""+item.likesCount);
																	} 
																}
															});
												} else {
													api.likeFeed(item.user.id,
															item.id,
															new ApiCallback<Boolean>() {
																
																@Override
																public void callback(
																		ApiResult<Boolean> result) {
																	mLikeBeingUpdated = false;
																	btnLike.setEnabled(true);
																	mLiked = true;
																	if (result.result != null
																			&& result.result) {
																		new IamToastImage(App.getContext()).show("liked_object");
																		
																		LikesHelper.updateLikeButton(getActivity(), btnLike, mLiked);

																		FlurryAgent.logEvent("Event liked", AppUtils.getFlurryMap(
																				"Gender who like event", AppUtils.getFlurryGender(myProfile),
																				"Age who like", String.valueOf(AgeHelper.getAge(myProfile)),
																				"Gender whos event liked", AppUtils.getFlurryGender(item.user),
																				"Content liked", AppUtils.getFeedItemType(item),
																				"Like", "User profile"));
																		// The viewer's id goes to the front. For example,
																		// count 2 with likers [a, b] becomes count 3 with
																		// [me, a, b].
																		item.likesCount++;
																		List<String> list = AppUtils.arrayToList(SQLHelper.stringToArray(item.likes));
																		list.add(0, myProfile.id);
																		item.likes = SQLHelper.arrayToString(list.toArray(new String[list.size()]));
																		btnLike.setText(""+item.likesCount);
																		
																
																		
																	} 
																}
															});
												}
											}
										}
									}
									
								});
							}
							
							
							// Runs after the like listener is wired. For own posts or a profile
							// that is not activated, the button is disabled and the actions menu
							// hidden. Otherwise the button is enabled and the menu opens
							// WallActionsDialog.
							if (item.isMe || !Prefs.getBooleanProperty("profile_is_activated")) {
								btnLike.setEnabled(false);
								ibMoreActions.setVisibility(View.GONE);
							}else{
								btnLike.setEnabled(true);
								ibMoreActions.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										

										Intent intent = new Intent(OneUserFragment.this.getActivity(), WallActionsDialog.class);
										intent.putExtras(WallActionsDialog.getIntentExtras(item.user.id, item.mid));
										// Opened for a result with EDIT_WALL, passing the post
										// author's id and the item's mid.
										startActivityForResult(intent, EDIT_WALL);
										
									}
						
								});
								
							}
							llWallItemsContainer.addView(itemView);
							
							
						}
						
					}
					
					
					// The footer repeats the owner's name and avatar, shows the total post count
					// and has a button that opens the full wall, as the frame does.
					View itemView= inflater.inflate(R.layout.item_events_profile_footer, null);
					ImageView ivAvatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
					TextView tvName = (TextView)itemView.findViewById(R.id.tvName);
					ImageButton ibMoreWallPosts = (ImageButton)itemView.findViewById(R.id.ibMoreWallPosts);
					TextView tvEventsCounter = (TextView) itemView.findViewById(R.id.tvEventsCounter);
					ImageView ivEventsType = (ImageView)itemView.findViewById(R.id.ivEventsType);
					
					ivEventsType.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_WALL));
					
					ibMoreWallPosts.setOnClickListener(allEventsClickListener);
					tvName.setText(NameHelper.makeUserName(mUser.name, mUser.age, mUser.notLoadedProfile));
					ImageHelper.setAvatar(mUser, ivAvatar, null);
					// totalCount comes from the paginated result, not from the rows drawn. For
					// example, "Total 12" can sit under three posts.
					tvEventsCounter.setText("Total "+result.result.totalCount);
					
					llWallItemsContainer.addView(itemView);
				}
				
				
			}else{
				flWall.setVisibility(View.GONE);
			}
		

	}

	private boolean mInFlyMode;
	
	/**
	 * Profile owner and viewer profile. Both are null until a loadUser callback passes its checks,
	 * and many listeners read them at click time.
	 */
	private User mUser;
	private Profile myProfile;

	private ViewGroup interestsContainer;

	private View.OnClickListener interestClickListener;
	
	
	/**
	 * With fromServer true, it first fires getUsersProfiles with no callback. In both cases it
	 * then asks for the user together with the viewer's profile. The callback ignores results
	 * without a user, or that arrive after the view is gone. Otherwise it sets mUser and
	 * myProfile, posts the user on the EventBus, decides which action buttons show, then draws
	 * interests and the rest of the screen.
	 */
	private void loadUser(final boolean fromServer) {
		final String userId = getArguments().getString("userId");
		if(fromServer){
			api.getUsersProfiles(Arrays.asList(userId), true, null);
		}
		// The callback base class is given this fragment, and super.callback runs before anything
		// else in the callback body.
		api.getUserProfileWithMyProfile(userId, true, new ApiCallbackWithCodesProcessing< UserMyProfileResult>(OneUserFragment.this) {
			
			
			@Override
			public void callback(
					ApiResult< UserMyProfileResult> result) {
				super.callback(result);
				
				if(result.result != null && result.result.user != null && getView() != null){
					mUser = result.result.user;
					myProfile = result.result.profile;
					// Posted on each successful load, so other subscribers get the same user
					// object this fragment shows.
					broadcastUser(mUser);
					
					// Own profile, empty or not loaded profiles get no user actions
					if(result.result.profile.id.equals(userId)){
						btComplain.setVisibility(View.INVISIBLE);
						ibChat.setVisibility(View.INVISIBLE);
						ibCircles.setVisibility(View.INVISIBLE);
						ibMutual.setVisibility(View.INVISIBLE);
						btCamera.setVisibility(View.VISIBLE);
					}else if(UserHelper.isEmptyUser(mUser) || mUser.notLoadedProfile){
						btComplain.setVisibility(View.INVISIBLE);
						ibChat.setVisibility(View.INVISIBLE);
						ibCircles.setVisibility(View.INVISIBLE);
						ibMutual.setVisibility(View.INVISIBLE);
						btCamera.setVisibility(View.GONE);
						rlAboutAndProf.setVisibility(View.GONE);
						rlLook.setVisibility(View.GONE);
						
						
					}else{
						btComplain.setVisibility(View.VISIBLE);
						ibChat.setVisibility(View.VISIBLE);
						ibCircles.setVisibility(View.VISIBLE);
						ibMutual.setVisibility(View.VISIBLE);
						btCamera.setVisibility(View.VISIBLE);
						rlAboutAndProf.setVisibility(View.VISIBLE);
						rlLook.setVisibility(View.VISIBLE);
						
						if(btAddWallMessage != null)btAddWallMessage.setVisibility(View.GONE);
					}
					
					// The list passed in holds the viewer's own interests. fillInterests uses them
					// only to mark which of the user's interests match.
					fillInterests(Arrays.asList(result.result.profile.interests));
					
					updateView();
				}else{
					LogHelper.i("-TAG-", "error loading user "+userId);
				}
				
				}
		});
	}

	/**
	 * Draws every profile block from mUser, so mUser must be set. Each call rebuilds the mutual,
	 * circles and note click handlers, refreshes the unread badge, and finally reloads the wall
	 * from the server.
	 */
	private void updateView() {
		ImageHelper.setDefaultBg(ivBackground);
		
		
		String avatar = UserHelper.getAvatarUrl(mUser);
		ImageHelper.setBlurBackground(avatar, ivBackground);
		
		// The avatar falls back in order: the small rounded cached photo when there is an URL,
		// then the default round avatar for the user's sex.
		Bitmap bitmap = null;
		if (avatar != null) {
			bitmap = ImageHelper.getSmallUserRoundedPhoto(avatar);
		}
		if (bitmap == null) {
			bitmap = ImageHelper.getDefaultRoundAvatar(mUser.sex, true);
		}
		
		if (bitmap != null)
			ivPhoto.setImageBitmap(bitmap);
		getView().findViewById(R.id.avatarContainer).setBackgroundResource(R.drawable.user_horizontal_line);
		
		// The full rounded photo is loaded only when the user has photos. It is sized by the
		// avatar height set in onActivityCreated, and receives the current bitmap and the progress
		// bar.
		if (mUser.photos != null&& mUser.photos.length > 0) {
			ivPhoto.requestFocus();
			ImageHelper.setUserRoundedPhoto(ivPhoto.getLayoutParams().height, avatar, ivPhoto, bitmap,
					null, pbUserPhotoLoading);
			btCamera.setText("" + mUser.photos.length);
		}
		
		// Null draws the offer-off drawable, 0 the offer-on drawable and 1 the friendship-on
		// drawable. Any other value leaves the background as it was.
		if(mUser.mutual == null){
			ibMutual.setBackgroundResource(R.drawable.user_mutual_imagebutton_offer_off);
		}else{
			switch (mUser.mutual){
				case 0:
					ibMutual.setBackgroundResource(R.drawable.user_mutual_imagebutton_offer_on);
					break;
				case 1:
					ibMutual.setBackgroundResource(R.drawable.user_mutual_imagebutton_friendship_on);
					break;	
			}
		}
		
		ibMutual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!Prefs.containsKey("profile_is_activated")){
					EasyTracker easyTracker = EasyTracker.getTracker();
					easyTracker.sendEvent("create profile", "create", "add mutual on OneUserFragment", null);
					
					Intent intent = new Intent(getActivity(),
							FirstAuthActivity.class);
		    		startActivity(intent);
				}else{
					EasyTracker easyTracker = EasyTracker.getTracker();
					easyTracker.sendEvent("User profile", "become friend", "tap", null);
					
					String myGender =  AppUtils.getFlurryGender(myProfile);
					String userGender = AppUtils.getFlurryGender(mUser);
					// A mutual value of 0 or 1 makes the tap remove the link. Null or any other
					// value makes it add one. In both cases only the drawable changes on a true
					// result.
					if(mUser.mutual != null && (mUser.mutual == 0 || mUser.mutual == 1)){
						FlurryAgent.logEvent("Delete from friends", AppUtils.getFlurryMap("Gender who delete", myGender, "Gender whos deleted", userGender));
						api.removeMutual(mUser.id, new ApiCallbackWithCodesProcessing<Boolean>(getFragmentManager()){

							@Override
							public void callback(ApiResult<Boolean> result) {
								super.callback(result);
								if(result.result != null && result.result){
									ibMutual.setBackgroundResource(R.drawable.user_mutual_imagebutton_offer_off);
								}
							}
							
						});
					}else{
						FlurryAgent.logEvent("Add to friend", AppUtils.getFlurryMap("Gender who add", myGender, "Gender whos added", userGender));
						FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Add Friend") );
						FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Add to friend") );
						api.addMutual(mUser.id, new ApiCallbackWithCodesProcessing<Boolean>(getFragmentManager()){

							@Override
							public void callback(ApiResult<Boolean> result) {
								super.callback(result);
								if(result.result != null && result.result){
									toast.show("mutual_offer");
									ibMutual.setBackgroundResource(R.drawable.user_mutual_imagebutton_offer_on);
								}
							}
							
						});
					}
				}
			}
		});
		
		
		// Null and the empty string both count as no status. The empty-status image then replaces
		// the status block.
		if (mUser.status == null || "".equals(mUser.status)) {
			ivStatusEmpty.setVisibility(View.VISIBLE);
			rlStatus.setVisibility(View.GONE);
			tvStatus.setVisibility(View.GONE);
		} else {
			ivStatusEmpty.setVisibility(View.GONE);
			rlStatus.setVisibility(View.VISIBLE);
			tvStatus.setVisibility(View.VISIBLE);
			
			tvStatus.setText(mUser.status);
		}
		
		ibCircles.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Prefs.containsKey("profile_is_activated")){
					EasyTracker easyTracker = EasyTracker.getTracker();
					easyTracker.sendEvent("create profile", "create", "edit circles on OneUserFragment", null);
					
					Intent intent = new Intent(OneUserFragment.this.getActivity(),
							FirstAuthActivity.class);
		    		OneUserFragment.this.startActivity(intent);
				}
				else{
					if(getActivity() != null){
						EasyTracker easyTracker = EasyTracker.getTracker();
						easyTracker.sendEvent("User profile", "circle", "tap", null);
						
						startActivityForResult(EditCirclesActivity.getStartIntent(OneUserFragment.this.getActivity(),mUser), REQUEST_GROUPS);
					}
				}
			}
		});
		
		// In fly mode the distance comes from distanceInFlyMode, otherwise from distance.
		Long distance;
		if (mInFlyMode) {
			distance = mUser.distanceInFlyMode;
		} else {
			distance = mUser.distance;
		}
		
		// An unknown distance on a loaded profile shows the lock icon. Otherwise fly mode shows
		// the fly icon, and in other cases the arrow keeps whatever image it had.
		if (distance == null && !mUser.notLoadedProfile) {
			ivDistanceArrow.setImageResource(R.drawable.user_distance_lock);
		} else if (mInFlyMode) {
			ivDistanceArrow.setImageResource(R.drawable.user_distance_fly);
		}
		
		tvDistance.setText(UserHelper.getDistanceTime(getActivity(), mUser, mInFlyMode));
		
		
		// Section labels are upper-cased in the device locale. Repeating this on every load leaves
		// text that is already upper-case unchanged.
		tvAboutLabel.setText(tvAboutLabel.getText().toString().toUpperCase(Locale.getDefault()));
		tvProfLabel.setText(tvProfLabel.getText().toString().toUpperCase(Locale.getDefault()));
		tvLookLabel.setText(tvLookLabel.getText().toString().toUpperCase(Locale.getDefault()));
		tvInterestsLabel.setText(tvInterestsLabel.getText().toString().toUpperCase(Locale.getDefault()));
		
		
		tvNameAndAge.setText(NameHelper.makeUserName(mUser.name, mUser.age, mUser.notLoadedProfile));
		
		
		
		if (mUser.about == null || "".equals(mUser.about)) {
			tvAbout.setVisibility(View.GONE);
		} else {
			tvAbout.setText(mUser.about);
			tvAbout.setVisibility(View.VISIBLE);
		}
		
		if (mUser.profession == null || "".equals(mUser.profession)) {
			rlProf.setVisibility(View.GONE);
		} else {
			tvProfession.setText(mUser.profession);
			rlProf.setVisibility(View.VISIBLE);
		}

		// The looks block shows when any of height, weight or figure is non-null and non-zero.
		// Zero counts the same as not set.
		if ((mUser.height != null && mUser.height != 0) || (mUser.weight != null && mUser.weight != 0)
				|| (mUser.figure != null && mUser.figure != 0)) {
			rlLook.setVisibility(View.VISIBLE);
		} else {
			rlLook.setVisibility(View.GONE);
		}
		if(mUser.height == null || mUser.height == 0){
			tvLookHeight.setVisibility(View.GONE);
		}else{
			tvLookHeight.setVisibility(View.VISIBLE);
			
			String heightStr = getString(R.string.profile_type_height);
			tvLookHeight.setText(heightStr + ": " + UnitsHelper.getUserHeight(mUser.height));

		}
		if(mUser.weight == null || mUser.weight == 0){
			tvLookWeight.setVisibility(View.GONE);
		}else{
			// The separator views are shown with the later fields: vLookHeight when weight exists
			// and vLookWeight when figure exists.
			vLookHeight.setVisibility(View.VISIBLE);
			tvLookWeight.setVisibility(View.VISIBLE);
			
			String weight = getString(R.string.profile_type_weight);
			tvLookWeight.setText(weight + ": " + UnitsHelper.getUserWeight(mUser.weight));
					
			
		}
		
		if(mUser.figure == null || mUser.figure == 0){
			tvLookBody.setVisibility(View.GONE);
		}else{
			// figure is used directly as an index into this string array. Zero never reaches this
			// line because of the check above.
			String[] array = getResources().getStringArray(R.array.profile_type_figure_with_empty);
			vLookWeight.setVisibility(View.VISIBLE);
			tvLookBody.setVisibility(View.VISIBLE);
			String key = getString(R.string.profile_type_body);
			tvLookBody.setText(key + ": " + array[mUser.figure]);
					
			
		}

		
		notesText.setText(mUser.note != null? mUser.note : "");
		// Sex 0 picks the female hint. Null or any other value picks the male one.
		if(mUser.sex != null && mUser.sex ==0){
			notesText.setHint(R.string.note_hint_female);
		}
		else{
			notesText.setHint(R.string.note_hint_male);
		}
		notesText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Prefs.containsKey("profile_is_activated")){
					EasyTracker easyTracker = EasyTracker.getTracker();
					easyTracker.sendEvent("create profile", "create", "edit note on OneUserFragment", null);
					
					Intent intent = new Intent(getActivity(),
							FirstAuthActivity.class);
		    		startActivity(intent);
				}else{
					if(getActivity() != null){
						Intent intent = new Intent(getActivity(), EditNoteActivity.class);
			    		intent.putExtras(EditNoteActivity.getIntentExtras(mUser.id, mUser.note != null? mUser.note : ""));
			    		startActivity(intent);
					}
				}
			}
		});
		
		// The badge is refreshed from the user's unread count before the wall is fetched from the
		// server.
		updateStatus(mUser);
		fillWall(true);
	}

	/**
	 * Normalizes the viewer's interests in place, then splits the user's interests into matching
	 * and other chips. Matching chips come first under an "x of y" counter, and the rest follow. A
	 * null list returns at once and leaves the old chips. Called from loadUser and after an
	 * interest search returns.
	 */
	private void fillInterests(List<String> my_interests ) {
		if(my_interests == null)return;
		int l = my_interests.size();
		for(int i = 0; i < l; i++){
			// set writes into the list passed in. Because callers build it with Arrays.asList, the
			// backing interests array changes as well.
			my_interests.set(i, InterestsHelper.normalizeInterest(my_interests.get(i)));
		}
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		if (mUser.interests == null||mUser.interests.length == 0) {
			rlInterests.setVisibility(View.GONE);
			interestsContainer.setVisibility(View.GONE);
		} else {
			rlInterests.setVisibility(View.VISIBLE);
			interestsContainer.setVisibility(View.VISIBLE);
			
			// Old chips are removed so that repeated calls do not duplicate them.
			interestsContainer.removeAllViews();
			int l_count = 0;
			
			List<String> matched_interests = new ArrayList<String>();
			List<String> not_matched_interests = new ArrayList<String>();
			
			if(mUser.interests != null){
				for(String inter: mUser.interests){
					inter = InterestsHelper.normalizeInterest(inter);
					LogHelper.i("-TAG-", "--- inter = "+inter);
					// A user interest matches when its normalized, US-lower-cased form is in the
					// normalized viewer list. The chip itself shows the normalized text, which is
					// not lower-cased.
					if(my_interests != null && my_interests.contains(InterestsHelper.normalizeInterest(inter).toLowerCase(Locale.US))){
						l_count++;
						matched_interests.add(inter);
					}else{
						not_matched_interests.add(inter);
					}
				}
			}
			
			if(!matched_interests.isEmpty()){
				tvInterestsMatch.setVisibility(View.VISIBLE);
				// The counter is filled from the interests_matched format with the number of
				// matches and the user's total. For example, two matches out of five interests
				// give 2 and 5.
				tvInterestsMatch.setText(String.format(Locale.US,getString(R.string.interests_matched), l_count, mUser.interests.length));
				
				for(String inter: matched_interests){
					View interest = inflater.inflate(R.layout.item_interest_match, null);
					TextView tvName = (TextView) interest.findViewById(R.id.tvName);
					tvName.setText(inter);
					// The tag carries the interest text that interestClickListener sends to the
					// search.
					interest.setTag(inter);
					interest.setOnClickListener(interestClickListener);
					interestsContainer.addView(interest);
				}
			}else{
				tvInterestsMatch.setVisibility(View.GONE);
			}
			
			
			
			if(!not_matched_interests.isEmpty()){
				
				for(String inter: not_matched_interests){
					View interest = inflater.inflate(R.layout.item_interest, null);
					TextView tvName = (TextView) interest.findViewById(R.id.tvName);
					tvName.setText(inter);
					interest.setTag(inter);
					interest.setOnClickListener(interestClickListener);
					interestsContainer.addView(interest);
				}
			}
			
		}
	}

	private void updateStatus(User user) {
		updateStatus(user.newMessagesCount);
	}
	
	
	
	/**
	 * Counts above 9 show "9+": for example, 12 shows "9+" and 3 shows "3". Zero or a negative
	 * count hides the badge. A positive count makes it visible only when no user is loaded yet or
	 * the user is not empty, but the text is set in either case.
	 */
	private void updateStatus(int newMessagesCount) {
		if (newMessagesCount > 0) {
			if (mUser == null || !UserHelper.isEmptyUser(mUser)) {
				rlChatMessages.setVisibility(View.VISIBLE);
			}

			if (newMessagesCount > 9) {
				tvChatMessages.setText("9+");
			} else {
				tvChatMessages.setText(""+newMessagesCount);
			}
		} else {
			rlChatMessages.setVisibility(View.GONE);
		}
	}
	/**
	 * Cached circles membership. It is null until the first answer, which is why the first call
	 * goes to the Api.
	 */
	private Boolean userInCircles = null;
	/**
	 * An explicit value wins. Otherwise the cached value is used unless forceRequestFromApi is
	 * set, and if neither applies the Api is asked, with a null or failed answer counted as not in
	 * circles. update2 both caches the value and sets the drawable.
	 */
	private void updateCirclesButtonBackground(final Boolean _inCircles, final boolean forceRequestFromApi) {
		
		
		new Object(){
			void update2(boolean inCircles){
				userInCircles = inCircles;
				if (inCircles){
					ibCircles.setBackgroundResource(ThemeHelper.getUserNotesButtonActive());
				}
				else{
					ibCircles.setBackgroundResource(R.drawable.user_notes_imagebutton_inactive);
				}
			}
			void update(){
				if(_inCircles != null){
					update2(_inCircles);
				}else{
					if(userInCircles != null && !forceRequestFromApi){
						update2(userInCircles);
					}else{
						api.userInCircles(getArguments().getString("userId"), new ApiCallback<Boolean>(){

							@Override
							public void callback(ApiResult<Boolean> result) {
								boolean res = result.result != null && result.result;
								update2(res);
							}
							
						});
					}
				}
			}
		}.update();
	}
	/**
	 * EventBus payload carrying the user this fragment just loaded or received.
	 */
	public static class UserReceivedEvent{
		public User user;
	}
	private void broadcastUser(User user) {
		UserReceivedEvent event = new UserReceivedEvent();
		event.user = user;
		EventBus.getDefault().post(event );
	}
	
	//to be invoked  on main thread by eventBus
	@SuppressWarnings("unused")
	public void onEventMainThread(MessagesArrivedEvent event){
		// Only events for this page's user update the badge, using the unread count carried by the
		// event.
		String userId = getArguments().getString("userId");
		if(userId.equals(event.userId)){
			updateStatus(event.unreadMessagesNumber);
		}
	}
	@SuppressWarnings("unused")
	public void onEventMainThread(MessagesReadEvent event){
		String userId = getArguments().getString("userId");
		if(userId.equals(event.userId)){
			// Messages for this user were read, so the badge is hidden.
			updateStatus(0);
		}
	}
	
	
	@SuppressWarnings("unused")
	public void onEventMainThread(CirclesUpdatedEvent event){
		// Circles changed somewhere else. The cached value is bypassed and the Api is asked again.
		updateCirclesButtonBackground(null, true);
	}
	
	@SuppressWarnings("unused")
	public void onEventMainThread(UsersChangedEvent event){
		// Ignored until the first load has set mUser.
		if (mUser == null){
			return;
		}
		
		String userId = getArguments().getString("userId");
		User user = UserHelper.findUserInList(event.users, userId);
		// Acts only when the list holds this user and it differs according to UserHelper.equals.
		// The new user is broadcast and stored, the note text is updated at once if the view
		// exists, and a reload without the server request follows.
		if(user != null && !UserHelper.equals(mUser, user)){
			
			broadcastUser(user);
			
			mUser = user;
			if(getView() != null){
				notesText.setText(mUser.note != null? mUser.note : "");
			}
			
			loadUser(false);
		}
	}

	
	@SuppressWarnings("unused")
	public void onEventMainThread(FeedCommentsChangedEvent event){
		FeedItem search = new FeedItem();
		search.mid = event.mid;
		// contains compares a probe item that has only mid set against the shown items through
		// FeedItem.equals. The wall is refetched only on a hit.
		if(feeds !=null && feeds.contains(search))
			fillWall(true);
		

	}
	
	/**
	 * The gallery is opened by the user id from the arguments, so it works before the profile has
	 * loaded.
	 */
	public void showUserPhotos() {
		Intent intent = new Intent(getActivity(), OneUserPhotosActivity.class);
		String userId = getArguments().getString("userId");
		intent.putExtra("userId", userId);
		startActivity(intent);
	}
	
	
	
	/**
	 * The complaint tap is always tracked, with name and id once loaded, or the bare id before
	 * that. Without activation, the viewer goes to FirstAuthActivity with this activity's class
	 * and its extras plus the user id under the return keys; the host must be OneUserActivity for
	 * that cast. With activation, ComplainActivity opens for the user.
	 */
	public void complain() {
		String data;
		if(mUser != null){
			data = mUser.name + " (" + mUser.id + ")";
		}else{
			data = getArguments().getString("userId");
		}
		EasyTracker easyTracker = EasyTracker.getTracker();
		easyTracker.sendEvent("User profile", "complain", data, null);
		
		if(!Prefs.containsKey("profile_is_activated")){
			EasyTracker easyTracker1 = EasyTracker.getTracker();
			easyTracker1.sendEvent("create profile", "create", "complain on OneUserFragment", null);
			
			Intent intent = new Intent(getActivity(),
					FirstAuthActivity.class);
			
			intent.putExtra("activity_to_return_to", OneUserActivity.class);
			
			
			Bundle bundle = ((OneUserActivity)getActivity()).getIntentBundle();
			String userId = getArguments().getString("userId");
			bundle.putString("userId", userId);
			intent.putExtra("extras_of_activity_to_return_to", bundle);
			
			
    		startActivity(intent);
		}else{
			startActivity(ComplainActivity.getStartIntent(getActivity(), getArguments().getString("userId"), false));
		}
	}
	
	@Override
	public void onDestroy() {
		// Unregistering pairs with the register call in onActivityCreated. The ad view is released
		// here as well.
		EventBus.getDefault().unregister(this);
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
	}
	
	
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	/**
	 * Public entry that also fires the getUsersProfiles request before the combined
	 * user-and-viewer request.
	 */
	public void refreshUserFromServer(){
		loadUser(true);
		
	}

	/**
	 * Returns null until the first successful load.
	 */
	public User getmUser() {
		return mUser;
	}

	/**
	 * Replaces the user without redrawing anything. The next updateView or listener call sees the
	 * new value.
	 */
	public void setmUser(User mUser) {
		this.mUser = mUser;
	}
	
	/**
	 * Toast shown after a successful mutual request. It is created with the application context
	 * when the fragment object is constructed.
	 */
	final IamToastImage toast = new IamToastImage(App.getContext());
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == INTERESTS_FILTER_REQUEST){
				api.getMyProfile(new ApiCallbackWithCodesProcessing<Profile>(this) {
					
					@Override
					public void callback(ApiResult<Profile> result) {
						super.callback(result);
						if(result.result != null){
							fillInterests(Arrays.asList(result.result.interests));
						}
					}
					
				});
			}
			if (requestCode == REQUEST_GROUPS){
				updateCirclesButtonBackground(data.getBooleanExtra("RESULT_EXTRA_IN_CIRCLE", false), false);
			}
		}
	}
}

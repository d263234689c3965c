/*
 * Shows one wall feed entry with its comment thread, reached from an app link, from a notification
 * or from extras built by getIntentExtras. After onCreate resolves the entry id, updateFeedItem
 * loads the entry, then starts loadComments and fetches the author's profile, which fills the list
 * header and wires the like, likers and more-actions buttons. The fields item, userId, user,
 * profile and commentsCount are filled by those async callbacks, so the send and like handlers
 * read whatever they hold at tap time. The menu toggles an edit mode in the comments adapter, and
 * each edit action goes through a confirm dialog that calls back into performAction with the
 * comment's position.
 */
package ru.ralvavio.iam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.CommentsAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.UserMyProfileResult;
import ru.ralvavio.iam.helpers.ActionBarHelper;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LikesHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.Notifications;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.CommentItem;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamConfirmDialog;
import ru.ralvavio.iam.widget.IamToastImage;

public class OneFeedActivity extends IamActivity {

	private static final String TAG = "-TAG- " + OneFeedActivity.class.getName();
	@InjectView(R.id.ptrContainer)
	private PullToRefreshListView mPullRefreshListView;
	private ListView		listView;
	/**
	 * Extra key for the entry id, shared by getIntentExtras, the rebuilt link intent and the read
	 * in onCreate.
	 */
	private static final String PARAM_MID = "mid";
	public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
	public static final String EXTRA_NOTIFICATION_ENTITY_ID = "EXTRA_NOTIFICATION_ENTITY_ID";

	private List<CommentItem> mCommentsItems = new ArrayList<CommentItem>();
	private CommentsAdapter mAdapter;


	@InjectView(R.id.ivBackground)
	private ImageView ivBackground;

	@InjectView(R.id.btnClose)
	private ImageButton btnClose;

	@InjectView(R.id.btnSend)
	private ImageButton btnSend;

	@InjectView(R.id.etNewMessage)
	private EditText etNewMessage;

	@InjectView(R.id.dummyFocusView)
	private View dummyFocusView;

	@Inject
	private Api api;
	private View headerView;
	private AQuery aq;
	private FeedItem item;

	private Button btnLike;
	private Button btnComments;
	private String userId;
	private Profile profile;
	private ImageButton ibMoreActions;
	private int commentsCount;
	private ImageButton ibShowLikers;
	private User user;
	private String mid;

	/**
	 * Builds the extras callers put on the launch intent; a null id is rejected because every load
	 * on this screen is keyed by it.
	 */
	public static Bundle getIntentExtras(String mid) {
		if (mid == null) {
			throw new IllegalArgumentException("mid is null");
		}

		Bundle res = new Bundle();
		res.putString(PARAM_MID, mid);

		return res;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.one_feed_activity);

		this.setTitle(R.string.wall);
		aq = new AQuery(this);

		// если открыта ссылка
		Intent intent = getIntent();
		String action = intent.getAction();
		Uri data = intent.getData();
		// For a link the second path segment is the entry id: segments [wall, abc] give mid "abc".
		// The intent is replaced by one carrying only that extra, so the common extras read below
		// finds it.
		if (Intent.ACTION_VIEW.equals(action)) {

			List<String> parameters = data.getPathSegments();
			if (parameters.size() > 1) {
				mid = parameters.get(1);

				intent = new Intent();
				intent.putExtra(PARAM_MID, mid);
				setIntent(intent);

				// Without a client id the splash screen opens; with one but no accepted licence,
				// the licence screen opens. Either way this activity finishes and returns before
				// any view is wired.
				if (Prefs.getStringProperty("client_id") == null || !Prefs.getBooleanProperty("license_agreement_accept")) {
                    Intent i;
                    if (Prefs.getStringProperty("client_id") == null) {
                        i = new Intent(this, SplashActivity.class);
                    } else {
                        i = new Intent(this, LicenseAgreementActivity.class);
                    }
					// These flags start the target in a new task and clear activities above an
					// existing instance.
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
					return;
				}
			}
		}
		mid = getIntent().getStringExtra(PARAM_MID);

		// A launch from a notification marks that notification's entity as handled.
		if (getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
			Notifications.feedLikeNotificationDone(getIntent().getStringExtra(EXTRA_NOTIFICATION_ENTITY_ID));
		}

		ab = getSupportActionBar();

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		// Pull-to-refresh reloads comments from the server and re-fetches the entry. Before the
		// first entry load has set userId, the comments part does nothing.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				hideKeyboard();
				loadComments(true);
				updateFeedItem();
			}
		});



        listView = mPullRefreshListView.getRefreshableView();

		// The header is added before setAdapter; on older Android versions a header added after
		// the adapter is set is not supported.
		headerView = LayoutInflater.from(this).inflate(R.layout.item_events_full, null);
		listView.addHeaderView(headerView);

		mAdapter = new CommentsAdapter(this, mCommentsItems);

		listView.setAdapter(mAdapter);
        // The list stays hidden until the author's profile has loaded.
        listView.setVisibility(View.GONE);

		// Own comments get a delete prompt and others a complaint prompt. The position placed in
		// params is read back by IamConfirmDialogComment.
		mAdapter.setEditActionListener(new CommentsAdapter.OnCommentEditActionListener() {
			@Override
			public void onCommentEditAction(CommentItem item, int position) {
				String s;
				if (item.isMine) {
					s = getString(R.string.delete_comment_confirmation);
				} else {
					s = getString(R.string.complain_comment_confirmation);
				}
				Bundle params = new Bundle();
				params.putInt("position", position);
		        IamConfirmDialog delDialog = IamConfirmDialog.newInstance(IamConfirmDialogComment.class, null,
		        		s, params, true, getString(android.R.string.ok));
		        delDialog.show(getSupportFragmentManager(), null);
			}
		});


		updateFeedItem();

		// Stays disabled until the text watcher sees non-blank text.
		btnSend.setEnabled(false);

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// user and item are set only after both async loads succeed, so taps before that
				// are ignored.
				if (user == null || item == null) {
					return;
				}
				btnSend.setEnabled(false);

				final String body = etNewMessage.getText().toString();

				// A whitespace-only body is not posted and the button stays disabled until the
				// text changes again.
				if (!("".equals(body.trim()))) {
					etNewMessage.setText("");

					// On success the comments are re-read without forcing the server, and the
					// shown count is bumped locally instead of re-fetching the entry.
					api.addCommentMessage(user.id, body, item.mid, new ApiCallbackWithCodesProcessing<Boolean>(OneFeedActivity.this) {
						@Override
						public void callback(ApiResult<Boolean> result) {
							super.callback(result);
							if (result.result != null) {
								loadComments(false);
								commentsCount++;
								if (btnComments != null) {
									btnComments.setText("" + commentsCount);
								}
							}
						}
					});
				}
			}
		});

		// Clearing focus onto the dummy view lets the focus listener fire again the next time the
		// field is tapped.
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				etNewMessage.setText("");
				btnClose.setVisibility(View.GONE);
				etNewMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_edit_text_pen,0,0,0);
				dummyFocusView.requestFocus();
			}
		});

		etNewMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});

		// Here the check only asks whether the key exists, while the like checks below read its
		// boolean value.
		etNewMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// This checks only that the key exists, not that it is true. Without the key,
					// focus is dropped and authorization opens instead of switching on the chat
					// controls.
					if (!Prefs.containsKey("profile_is_activated")) {
						etNewMessage.clearFocus();
						startAuthActivity();
						return;
					}
					sendText();
				}
			}
		});

		etNewMessage.addTextChangedListener(new TextWatcher() {

			// Tracks which background is applied, so it is swapped only when the text moves
			// between one line and several.
			private boolean singleLine = true;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				btnSend.setEnabled(!TextUtils.isEmpty(s.toString().trim()));

				if (etNewMessage.getLineCount() > 1) {
					if (singleLine) {
						LayoutHelper.setBackgroundPreservingPaddings(etNewMessage, ThemeHelper.getDrawableResId(ThemeHelper.CHAT_TEXT_BALLON_MULTIPLE_LINES));
						singleLine = false;
					}
				} else {
					if (!singleLine) {
						LayoutHelper.setBackgroundPreservingPaddings(etNewMessage, ThemeHelper.getDrawableResId(ThemeHelper.CHAT_TEXT_BALLON_SINGLE_LINE));
						singleLine = true;
					}
				}
			}
		});
	}

	/**
	 * Uses the input field's window token, so it hides the keyboard opened for the comment field.
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow (etNewMessage.getWindowToken(), 0);
	}

	/**
	 * Posts nothing. It logs a "Commented" analytics event with the viewer's gender, age and the
	 * entry type, then shows the close button and removes the pen icon. It runs on tap and on
	 * focus of the input field.
	 */
	private void sendText() {
		FlurryAgent.logEvent("Commented", AppUtils.getFlurryMap("Gender who coment", AppUtils.getFlurryGender(profile),
				"Age who comment", String.valueOf(AgeHelper.getAge(profile)), "Content comment", AppUtils.getFeedItemType(item)));
		btnClose.setVisibility(View.VISIBLE);
		etNewMessage.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
	}

	/**
	 * Two-step chain: the entry request must return before the profile request and the first
	 * comments load can start, because both need the author id.
	 */
	private void updateFeedItem() {
		api.loadOneFeed(mid, new ApiCallback<FeedItem>() {
			@Override
			public void callback(ApiResult<FeedItem> result) {
				// A null result leaves the previous item and header untouched.
				if (result.result != null) {
					item = result.result;
					// The author id is what loadComments and the profile request are keyed by.
					userId = item.user.id;

					loadComments(true);

					// profile from this result acts as the viewer: its id is what like and unlike
					// add to or remove from the likes list.
					api.getUserProfileWithMyProfile(userId, false, new ApiCallbackWithCodesProcessing<UserMyProfileResult>(OneFeedActivity.this.getSupportFragmentManager()) {
						@Override
						public void callback(ApiResult<UserMyProfileResult> result) {

								super.callback(result);
								// If any part is missing the header is not bound and the list
								// stays hidden.
								if(result.result == null || result.result.user == null || result.result.profile == null) return;

                            listView.setVisibility(View.VISIBLE);

							profile = result.result.profile;
							user = result.result.user;

							if (user != null) {
								ImageHelper.setDefaultBg(ivBackground);
			    				String avatar = UserHelper.getAvatarUrl(user);
			    				ImageHelper.setBlurBackground(avatar, ivBackground);
							}

							// Header views are looked up again on every run, so a refresh rebinds
							// the same header.
							ImageView ivAvatar = (ImageView)headerView.findViewById(R.id.ivAvatar);
							ImageView ivEventsType = (ImageView)headerView.findViewById(R.id.ivEventsType);
							ImageView ivBody = (ImageView)headerView.findViewById(R.id.ivBody);
							TextView tvBody = (TextView)headerView.findViewById(R.id.tvBody);

				            TextView tvName = (TextView)headerView.findViewById(R.id.tvName);
				            TextView tvDate = (TextView)headerView.findViewById(R.id.tvDate);
				            TextView tvDistance = (TextView)headerView.findViewById(R.id.tvDistance);
				            LinearLayout layout = (LinearLayout)headerView.findViewById(R.id.llLikesAndMore);

				            btnLike = (Button)headerView.findViewById(R.id.btnLike);
				            ibMoreActions = (ImageButton)headerView.findViewById(R.id.ibMoreActions);
				            btnComments = (Button)headerView.findViewById(R.id.btnComments);
				            ibShowLikers = (ImageButton) headerView.findViewById(R.id.ibShowLikers);

				            // INVISIBLE rather than GONE keeps the row layout fixed when there are
				            // no likes.
				            if (item.likesCount == 0) {
				            	ibShowLikers.setVisibility(View.INVISIBLE);
				            } else {
				            	ibShowLikers.setVisibility(View.VISIBLE);
				            }

		            		ibShowLikers.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									FlurryAgent.logEvent("People who liked event", AppUtils.getFlurryMap("Gender who watch", AppUtils.getFlurryGender(profile),
											"Age who watch", String.valueOf(AgeHelper.getAge(profile)), "Liked content", AppUtils.getFeedItemType(item)));
									Intent intent = new Intent(OneFeedActivity.this,
											UsersLikedActivity.class);

									// Builds the likes payload for the likers screen from the
									// stored likes string. users stays unset when there is no
									// likes string, while the count is always copied.
									FeedItemJSON feed = new FeedItemJSON();
									feed.likes = new FeedItemJSON.Likes();
									if (item.likes != null) {
										feed.likes.users = SQLHelper.stringToArray(item.likes);
									}
									feed.likes.count = item.likesCount;
									intent.putExtras(UsersLikedActivity.getIntentExtras(feed, item.user.id, item.isMe));

									startActivity(intent);
								}
							});

							// Falls back to a default round avatar chosen by sex when the user has
							// no photo URL.
							String avatar = UserHelper.getAvatarUrl(user.photos);
		    				if (avatar == null) {
		    					ImageHelper.setDefaultRoundAvatar(ivAvatar, user.sex, true);
		    				} else {
		    					ImageHelper.setUserRoundedPhoto(ivAvatar.getLayoutParams().width, avatar, ivAvatar, null);
		    				}

		    				ivAvatar.setOnClickListener(new View.OnClickListener() {
			    				@Override
			    				public void onClick(View view) {
			    					Intent intent = new Intent(OneFeedActivity.this, OneUserActivity.class);
				    				intent.putExtra("userId", item.user.id);
				    				ArrayList<String> ids = new ArrayList<String>(1);
				    				ids.add(item.user.id);
				    				intent.putExtra("ids", ids);
									startActivity(intent);
			    				}
							});

		    				ivBody.setPadding(0, 0, 0, 10);

				            tvName.setText(NameHelper.makeUserName(user.name, user.age, user.notLoadedProfile));
				            // date_create is in seconds and is scaled to milliseconds, e.g. 90
				            // becomes 90000.
				            tvDate.setText(DateHelper.getChatDate((long)item.date_create * 1000L));
				            tvDistance.setText(UnitsHelper.getDistance(Long.valueOf(item.distance)));

							int maxWidth = LayoutHelper.getWindowWidth();

							// Only "wall" entries fill the text, photo and type icon; other types
							// leave those header views as inflated.
							if (item.type.equals("wall")) {
								if (TextUtils.isEmpty(item.fdata_text)) {
									tvBody.setVisibility(View.GONE);
								} else {
									tvBody.setVisibility(View.VISIBLE);
									tvBody.setText(item.fdata_text);
								}

								if (item.fdata_photo == null) {
									ivBody.setVisibility(View.GONE);
								} else {
									ivBody.setVisibility(View.VISIBLE);
									// The window width is appended to the photo URL, e.g. a
									// 720-pixel window requests ".../720". The two true flags
									// enable memory and file caching.
									aq.id(ivBody).image(item.fdata_photo + "/" + maxWidth, true, true, 0, 0, null,
										AQuery.FADE_IN, 1.0f);
								}

								ivEventsType.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_WALL));
							}


					        // Liking is off for one's own entry and for a non-activated profile;
					        // in the second case authorization opens right away.
					        if (item.isMe || ! Prefs.getBooleanProperty("profile_is_activated")) {
					            btnLike.setEnabled(false);
					            if (!item.isMe) {
									startAuthActivity();
					            }
					        } else {
					            btnLike.setEnabled(true);
					        }

						    // More actions are offered only to an activated profile; the dialog's
						    // result comes back under EDIT_ACTIONS.
						    if (Prefs.getBooleanProperty("profile_is_activated")) {
								ibMoreActions.setOnClickListener(new View.OnClickListener() {
					        		@Override
					        		public void onClick(View v) {
					    				Intent intent = new Intent(OneFeedActivity.this, WallActionsDialog.class);
					    				intent.putExtras(WallActionsDialog.getIntentExtras(item.user.id, item.mid));
					    				startActivityForResult(intent, EDIT_ACTIONS);
					        		}
					        	});
							} else {
								ibMoreActions.setVisibility(View.GONE);
							}

					        configLikes(item);

					        btnLike.setText("" + item.likesCount);

					        btnComments.setText("" + item.commentsCount);

					        // Seeds the local counter that sending and deleting comments then
					        // adjust without a reload.
					        commentsCount = item.commentsCount;
						}
					});
				}
			}
		});

		// This runs as soon as the request is issued, not when it returns.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until userId is known. Otherwise it fetches the "feed" comments for mid,
	 * optionally forcing the server. On success it replaces the whole list. The refresh indicator
	 * is stopped whatever the result.
	 */
	private void loadComments(final boolean fromServer) {
		if (userId != null) {
			LogHelper.i(TAG, "loadComments mid = " + mid);
			api.getComments(mid, "feed", userId, fromServer, new ApiCallback<List<CommentItem>>() {
				@Override
				public void callback(ApiResult<List<CommentItem>> result) {
					mPullRefreshListView.onRefreshComplete();

					if (result.result != null) {
						mCommentsItems.clear();
						mCommentsItems.addAll(result.result);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

    /**
     * Request code for the more-actions dialog.
     */
    private static final int EDIT_ACTIONS = 3;

	/**
	 * Own entries get the not-liked look and no click listener. For others, the liked state is
	 * whether the viewer's profile id is in the parsed likes string.
	 */
	private void configLikes(final FeedItem item) {
        if (item.isMe) {
        	LikesHelper.updateLikeButton(this, btnLike, false);
        } else {
        	boolean liked = profile != null && item.likes != null
        			&& AppUtils.arrayContains(SQLHelper.stringToArray(item.likes), profile.id);
        	LikesHelper.updateLikeButton(this, btnLike, liked);

 			// Each listener keeps its own liked flag starting from this value. mLikeBeingUpdated
 			// ignores taps while a request is pending.
 			final boolean likedAtStart = liked;

 			btnLike.setOnClickListener(new View.OnClickListener() {
 				boolean mLiked = likedAtStart;
 				boolean mLikeBeingUpdated = false;

 				@Override
 				public void onClick(View v) {
 					if (!mLikeBeingUpdated) {
 						if (!Prefs.getBooleanProperty("profile_is_activated")) {
 							startAuthActivity();
 						} else {
							mLikeBeingUpdated = true;
	 						btnLike.setEnabled(false);

	 						if (mLiked) {
     							api.unlikeFeed(item.user.id, item.id, new ApiCallback<Boolean>() {
     								@Override
     								public void callback(ApiResult<Boolean> result) {
 										// The pending flag and mLiked reset whatever the result;
 										// the button look, count and likes string change only on a
 										// true result.
 										mLikeBeingUpdated = false;
										mLiked = false;
										btnLike.setEnabled(true);

     									if (result.result != null && result.result) {
     										LikesHelper.updateLikeButton(OneFeedActivity.this, btnLike, mLiked);

     										FlurryAgent.logEvent("Event dislike", AppUtils.getFlurryMap("Gender who dislike event",  AppUtils.getFlurryGender(profile),
     								                "Age who dislike event", String.valueOf(AgeHelper.getAge(profile)),
     								                "Content disliked", AppUtils.getFeedItemType(item),
     								                "Dislike screen", "Event"));

     										// Example: 3 likes become 2, and the viewer's id is
     										// dropped from the stored likes string.
     										item.likesCount--;
     										List<String> list = AppUtils.arrayToList(SQLHelper.stringToArray(item.likes));
     										list.remove(profile.id);
     										item.likes = SQLHelper.arrayToString(list.toArray(new String[list.size()]));

     										btnLike.setText("" + item.likesCount);
     									}
     								}
     							});
	 						} else {
	 							api.likeFeed(item.user.id, item.id, new ApiCallback<Boolean>() {
	 								@Override
	 								public void callback(ApiResult<Boolean> result) {
	 									mLikeBeingUpdated = false;
										btnLike.setEnabled(true);
	 									mLiked = true;

	 									if (result.result != null && result.result) {
	 										// After a like there is at least one liker, so the
	 										// likers button is shown.
	 										new IamToastImage(App.getContext()).show("liked_object");
	 										ibShowLikers.setVisibility(View.VISIBLE);

	 										LikesHelper.updateLikeButton(OneFeedActivity.this, btnLike, mLiked);

	 										 FlurryAgent.logEvent("Event liked", AppUtils.getFlurryMap("Gender who like event", AppUtils.getFlurryGender(profile),
	 								                "Age who like", String.valueOf(AgeHelper.getAge(profile)),
	 								                "Gender whos event liked", AppUtils.getFlurryGender(item.user),
	 								                "Content liked", AppUtils.getFeedItemType(item),
	 								               "Like", "Event"));

	 										item.likesCount++;
	 										List<String> list = AppUtils.arrayToList(SQLHelper.stringToArray(item.likes));
	 										// The viewer's id is put first in the likes list, and
	 										// the count rises, e.g. 0 to 1.
	 										list.add(0, profile.id);
	 										item.likes = SQLHelper.arrayToString(list.toArray(new String[list.size()]));

	 										btnLike.setText("" + item.likesCount);
	 									}

	 								}
	 							});
	 						}
 						}
 					}
 				}
 			});
        }
    }

	/**
	 * On confirm, hands the stored position to the hosting activity; nothing happens once the
	 * dialog is detached.
	 */
	public static class IamConfirmDialogComment extends IamConfirmDialog {
	    @Override
	    public void onPositiveClick() {
	    	if (getActivity() != null) {
	    		((OneFeedActivity) getActivity()).performAction(getParams().getInt("position"));
	    	}
	    }
	}

	/**
	 * The edit item appears only when the activation key exists, and its icon reflects edit mode;
	 * toggleEditMode rebuilds the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		menu.clear();
		if (Prefs.containsKey("profile_is_activated")) {
	    	int iconRes = mEditMode ? R.drawable.ab_edit_comments_active : R.drawable.ab_edit_comments;
	        menu.add(1, 1, 1, R.string.ab_hint_edit).setIcon(iconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
        return true;
    }

	/**
	 * Item id 1 is the edit toggle added in onCreateOptionsMenu; home closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
    		case 1:
    			toggleEditMode();
    			break;
	        //предыдущая активити
	        case android.R.id.home:
	        	finish();
	            break;
	        default:
	            break;
	    }
    	return true;
	}

	/**
	 * While editing, Back leaves edit mode instead of closing the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mEditMode) {
			toggleEditMode();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private boolean mEditMode;

	/**
	 * Entering edit mode swaps in a custom action bar whose Done button toggles back. Leaving it
	 * restores title, home-as-up and logo on the bar stored in the inherited ab field.
	 */
	private void toggleEditMode() {
		mEditMode = !mEditMode;

		mAdapter.setEditMode(mEditMode);
		invalidateOptionsMenu();
		if (mEditMode) {
			View actionBar = LayoutInflater.from(this).inflate(R.layout.profile_action_bar, null);
			ActionBar ab = getSupportActionBar();
	        ab.setCustomView(actionBar);
	        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

	        TextView btnDone = (TextView) actionBar.findViewById(R.id.btnDone);
	        btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEditMode();
				}
			});
		} else {
			ab.setCustomView(null);
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
	        ab.setDisplayShowHomeEnabled(true);
	        ab.setDisplayHomeAsUpEnabled(true);
	        ab.setDisplayUseLogoEnabled(true);
	        ActionBarHelper.updateActionBar(ab, null);
		}
	}

	/**
	 * position indexes mCommentsItems, and larger values are ignored. An own comment is deleted on
	 * the server with no callback, and it is removed from the list and the count right away
	 * without waiting. Any other comment gets a complaint and a toast.
	 */
	public void performAction(int position) {
		if (position < mCommentsItems.size()) {
			CommentItem item = mCommentsItems.get(position);
			if (item.isMine) {
        		// удалить
        		api.removeCommentMessage(userId, item.mid, null);
        		commentsCount--;

        		if (btnComments != null) {
        			btnComments.setText("" + commentsCount);
        		}

				mCommentsItems.remove(position);
				mAdapter.notifyDataSetChanged();
        	} else {
        		// пожаловаться
        		api.addComplainCommentMessage(item.mid, null);
        		new IamToastImage(App.getContext()).show(R.drawable.complain_toast);
        	}
		}
	}

	/**
	 * Passes this class as the screen to return to after authorization.
	 */
	private void startAuthActivity() {
		Intent intent = new Intent(this, FirstAuthActivity.class);
		intent.putExtra("activity_to_return_to", OneFeedActivity.class);

		startActivity(intent);
	}
}

/*
 * Binds a list of feed items to ListView rows. It picks one of two row layouts and fills in the
 * avatar, name, date and distance, plus a body that depends on the item's type string. Rows are
 * recycled through a ViewHolder stored as the row's tag. Each new row is also held by a weak
 * reference so that setInActionMode can reach every live row. A FeedCommentsChangedEvent,
 * delivered through EventBus after registration in the constructor, patches comment data in place.
 * The like button calls the Api and updates the item's likes string and count in the callback,
 * checking the button's tag first to confirm the row still shows that item.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.FirstAuthActivity;
import ru.ralvavio.iam.OneFeedActivity;
import ru.ralvavio.iam.OneUserActivity;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.UsersLikedActivity;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.FeedCommentsChangedEvent;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.CommentsHelper;
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LikesHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamToastImage;
import ru.ralvavio.iam.widget.TouchInterceptingRelativeLayout;

public class EventsAdapter extends BaseAdapter {
	private static final String TAG = "-TAG- " + EventsAdapter.class.getName();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
	/**
	 * Held by reference, not copied; the adapter writes back into these items (comments, likes,
	 * checked), so the caller sees those changes.
	 */
	private List<FeedItem> items;
	private boolean oneUserWall = false;
	private boolean oneUser;
	private Profile profile;
	private final Api api;
	private OnEventsActionClickListener eventsActionClickListener;
	/**
	 * Weak references let rows the ListView drops be garbage collected; cleared entries are pruned
	 * in addView.
	 */
	private List<WeakReference<TouchInterceptingRelativeLayout>> mViews = new ArrayList<>();
	/**
	 * Last value passed to setInActionMode, applied to rows inflated later as well as existing
	 * ones.
	 */
	private boolean mInActionMode;

	public EventsAdapter(Context context, List<FeedItem> items, List<String> interests, Profile profile, Api api, boolean oneUser) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		this.items = items;
		this.profile = profile;
		this.api = api;
		this.oneUser = oneUser;
		// Registration is what makes EventBus deliver FeedCommentsChangedEvent to
		// onEventMainThread.
		EventBus.getDefault().register(this);
	}

	/**
	 * EventBus invokes this on the main thread because of its method name. Every item whose mid
	 * matches gets the new preview and count, including duplicates. TextUtils.equals also matches
	 * two null mids. The list is refreshed only if at least one item matched.
	 */
	public void onEventMainThread(FeedCommentsChangedEvent e) {
		LogHelper.i(TAG, "FeedCommentsChangedEvent  " + e.mid + "   " + e.commentsPreview);
		boolean updated = false;

		for (FeedItem item : items) {
			if (TextUtils.equals(item.mid, e.mid)) {
				item.comments = e.commentsPreview;
				item.commentsCount = e.commentsCount;
				updated = true;
			}
		}

		if (updated) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must stay in step with the four values getItemViewType can return.
		return 4;
	}

	/**
	 * Maps the type string to a recycling bucket. Any type not listed, such as set_avatar or
	 * about_change, falls into 0 alongside new_photo. item.type must be non-null or equals throws.
	 */
	@Override
	public int getItemViewType(int position) {
		FeedItem item = items.get(position);
		int type = 0;
		if (item.type.equals("new_photo")) {
			type = 0;
		} else if (item.type.equals("status_change")) {
			type = 1;
		} else if (item.type.equals("user_intro")) {
			type = 2;
		} else if (item.type.equals("wall")) {
			type = 3;
		}
		return type;
	}

	/**
	 * Caches findViewById lookups for one row so recycled rows skip the searches.
	 */
	class ViewHolder {
		ImageView ivEventsType, ivBody;
		TextView tvBody;
		TextView tvName;
		ImageView ivAvatar;
		TextView tvDate;
		TextView tvDistance;

		LinearLayout llLikesAndMore;
		Button btnLike;
		ImageButton ibShowLikers;
		Button btnComments;
		ImageButton ibMoreActions;

		View commentsContainer;
	}

	@Override
	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView may still be null here; the AQuery is only used later to load into
        // holder.ivBody, which is addressed directly by id.
        final AQuery aq = new AQuery(convertView);
		ViewHolder holder = null;
		final FeedItem item = items.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
            if (convertView instanceof Checkable) {
                if (((ListView) parent).getChoiceMode() != ListView.CHOICE_MODE_NONE) {
                } else {
                    ((Checkable) convertView).setChecked(false);
                }
            }
			// Profile screens use a different row layout, but both are expected to expose the same
			// view ids.
			if (oneUser) {
				convertView = mLayoutInflater.inflate(R.layout.item_events_in_profile, null);
			} else {
				convertView = mLayoutInflater.inflate(R.layout.item_events, null);
			}

			holder.ivEventsType = (ImageView) convertView
					.findViewById(R.id.ivEventsType);
			holder.ivBody = (ImageView) convertView.findViewById(R.id.ivBody);
			holder.tvBody = (TextView) convertView.findViewById(R.id.tvBody);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.ivAvatar);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.tvDistance = (TextView) convertView
					.findViewById(R.id.tvDistance);

			holder.llLikesAndMore = (LinearLayout) convertView
					.findViewById(R.id.llLikesAndMore);
			holder.btnLike = (Button) convertView.findViewById(R.id.btnLike);
			holder.ibShowLikers = (ImageButton) convertView
					.findViewById(R.id.ibShowLikers);
			holder.btnComments = (Button) convertView
					.findViewById(R.id.btnComments);
			holder.ibMoreActions = (ImageButton) convertView
					.findViewById(R.id.ibMoreActions);
			holder.commentsContainer = convertView.findViewById(R.id.commentsTopContainer);

			// These visibility changes run only when a row is first inflated, based on the item
			// that created it. The per-type blocks further down reset visibility on every bind for
			// new_photo, set_avatar and wall.
			if (item.type.equals("new_photo")) {
				holder.tvBody.setVisibility(View.GONE);
			}
			if (item.type.equals("user_intro")) {
				holder.ivBody.setVisibility(View.GONE);
			}
			if (item.type.equals("about_change")) {
				holder.ivBody.setVisibility(View.GONE);
			}
			if (item.type.equals("profession_change")) {
				holder.ivBody.setVisibility(View.GONE);
			}
			if (item.type.equals("wall")) {
				// Adds 10 px of bottom padding under a wall photo.
				holder.ivBody.setPadding(0, 0, 0, 10);
			}

			if (convertView == null)
				return null;

			convertView.setTag(holder);
			// The cast requires the root of both layouts to be a TouchInterceptingRelativeLayout.
			// The new row is tracked and given the current action-mode state.
			TouchInterceptingRelativeLayout v = (TouchInterceptingRelativeLayout) convertView;
			addView(v);
			v.setActionModeEnabled(mInActionMode);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Without a choice mode, a Checkable row is unchecked and item.checked is cleared, so the
        // highlight further down cannot stick.
        if (convertView instanceof Checkable) {
            if (((ListView) parent).getChoiceMode() != ListView.CHOICE_MODE_NONE) {

            } else {
                ((Checkable) convertView).setChecked(false);
                item.checked = false;
            }
        }

		// Reassigned on every bind so the listener captures the item now shown, not the one that
		// created the row.
		holder.ibShowLikers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("People who liked event", AppUtils.getFlurryMap("Gender who watch", AppUtils.getFlurryGender(profile), "Age who watch", String.valueOf(AgeHelper.getAge(profile)), "Liked content", AppUtils.getFeedItemType(item)));
				Intent i = new Intent(mContext, UsersLikedActivity.class);

				// Builds a FeedItemJSON holding only the likers and the like count, which is what
				// UsersLikedActivity receives. item.likes is a serialized string that is split
				// back into an array.
				FeedItemJSON f = new FeedItemJSON();
				f.likes = new FeedItemJSON.Likes();

				if (item.likes != null) {
					f.likes.users = SQLHelper.stringToArray(item.likes);
				}
				f.likes.count = item.likesCount;

				i.putExtras(UsersLikedActivity.getIntentExtras(f, item.user.id, item.isMe));
				mContext.startActivity(i);

			}
		});

		ImageHelper.setAvatar(item.user, holder.ivAvatar, null);

		holder.tvName.setText(NameHelper.makeUserName(item.user.name, item.user.age, item.user.notLoadedProfile));

        // Checked rows get a translucent white background with alpha 0x44. Other rows are reset to
        // transparent, which matters for recycled views.
        if(item.checked){
            convertView.setBackgroundColor(0x44FFFFFF);
        } else{
            convertView.setBackgroundColor(0);
        }

		// date_create is in seconds. The long literal keeps the multiplication out of int range:
		// 3,000,000 s times 1000 is 3,000,000,000, which would overflow an int.
		holder.tvDate.setText(DateHelper.getChatDate(item.date_create * 1000L));
		holder.tvDistance.setText(UnitsHelper.getDistance(item.distance));

        // The window width is passed as the requested image width for photos.
        int maxWidth = LayoutHelper.getWindowWidth();

		// Only wall items show a comments preview; every other type hides the container.
		if (!item.type.equals("wall")) {
			holder.commentsContainer.setVisibility(View.GONE);
		}

		if (item.type.equals("new_photo") || item.type.equals("set_avatar")) {
			holder.ivBody.setVisibility(View.VISIBLE);
			// The image URL is item.data plus "/" plus the width, so a width of 1080 appends
			// "/1080". The two true flags enable AQuery's memory and file caches, and the image
			// fades in only when it is fetched from the network.
			aq.id(holder.ivBody).image(item.data + "/" + maxWidth, true, true, 0, 0, null,
					AQuery.FADE_IN_NETWORK, 1.0f);
			holder.ivEventsType.setImageResource(ThemeHelper
					.getDrawableResId(ThemeHelper.EVENTS_TYPE_NEW_PHOTO));
			holder.btnLike.setVisibility(View.VISIBLE);
			holder.ibShowLikers.setVisibility(View.VISIBLE);
			holder.btnComments.setVisibility(View.GONE);
		}

		if (item.type.equals("status_change")) {
			holder.tvBody.setText(item.data.toString());
			holder.ivEventsType.setImageResource(ThemeHelper
					.getDrawableResId(ThemeHelper.EVENTS_TYPE_STATUS_CHANGED));
			holder.btnLike.setVisibility(View.GONE);
			holder.ibShowLikers.setVisibility(View.GONE);
			holder.btnComments.setVisibility(View.GONE);
		}

		if (item.type.equals("user_intro")) {
			// Only a sex value of 0 selects the female text; a null user, a null sex or any other
			// value selects the male text.
			if (item.user == null || item.user.sex == null || item.user.sex != 0) {
				holder.tvBody.setText(R.string.event_user_intro_man);
			} else {
				holder.tvBody.setText(R.string.event_user_intro_female);
			}
			holder.ivEventsType.setImageResource(ThemeHelper
					.getDrawableResId(ThemeHelper.EVENTS_TYPE_USER_INTRO));
			holder.btnLike.setVisibility(View.GONE);
			holder.ibShowLikers.setVisibility(View.GONE);
			holder.btnComments.setVisibility(View.GONE);
		}

		if (item.type.equals("wall")) {

			// Text and photo are each shown or hidden independently, so a wall post can have
			// either, both or neither.
			if (TextUtils.isEmpty(item.fdata_text)) {
				holder.tvBody.setVisibility(View.GONE);
			} else {
				holder.tvBody.setVisibility(View.VISIBLE);
				holder.tvBody.setText(item.fdata_text);
			}
			if (item.fdata_photo == null) {
				holder.ivBody.setVisibility(View.GONE);
			} else {
				holder.ivBody.setVisibility(View.VISIBLE);
				// Clears the previous bitmap so a recycled row does not show an old photo while
				// the new one loads.
				holder.ivBody.setImageBitmap(null);

				ImageHelper.loadImage(item.fdata_photo, maxWidth, holder.ivBody, true, true, null);
			}

			holder.ivEventsType.setImageResource(ThemeHelper
					.getDrawableResId(ThemeHelper.EVENTS_TYPE_WALL));
			holder.btnLike.setVisibility(View.VISIBLE);
			holder.ibShowLikers.setVisibility(View.VISIBLE);
			holder.btnComments.setVisibility(View.VISIBLE);

            CommentsHelper.configComments(item.comments, holder.commentsContainer);

		}

		// A user's own items cannot be liked, so the button is disabled for them.
		if (item.isMe) {
			holder.btnLike.setEnabled(false);
		} else {
			holder.btnLike.setEnabled(true);
		}

		// The more-actions callback receives the row position; without an activated profile the
		// button is hidden.
		if (Prefs.getBooleanProperty("profile_is_activated")) {
			holder.ibMoreActions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (eventsActionClickListener != null) {
						eventsActionClickListener.onClick(position);
					}
				}
			});
		} else {
			holder.ibMoreActions.setVisibility(View.GONE);
		}

		// configLikes runs before the counts are written, so the text set here replaces whatever
		// label it leaves.
		configLikes(holder, item);
		holder.btnLike.setText("" + item.likesCount);
		holder.btnComments.setText("" + item.commentsCount);

		holder.btnComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comments open the single-feed screen only for an activated profile; otherwise
				// the user is sent to FirstAuthActivity.
				if (Prefs.getBooleanProperty("profile_is_activated")) {
					Intent i = new Intent(mContext, OneFeedActivity.class);
					i.putExtras(OneFeedActivity.getIntentExtras(item.mid));
					mContext.startActivity(i);
				} else {
					mContext.startActivity(new Intent( mContext, FirstAuthActivity.class));
				}
			}
		});


		// control click on avatar
		holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                FlurryAgent.logEvent("Event to profile", AppUtils.getFlurryMap("Gender who transit to other profile", AppUtils.getFlurryGender(profile), "Age who transit to other profile", String.valueOf(AgeHelper.getAge(profile)), "Gender whos profile observe", AppUtils.getFlurryGender(item.user), "Age whos profile observe", String.valueOf(item.user.age)));
				// OneUserActivity receives the user id both directly and as a one-element ids
				// list.
				Intent intent = new Intent(mContext, OneUserActivity.class);
				intent.putExtra("userId", item.user.id);
				ArrayList<String> items = new ArrayList<String>(1);
				items.add(item.user.id);
				intent.putExtra("ids", items);
				mContext.startActivity(intent);
			}
		});

        // INVISIBLE rather than GONE keeps the button's space, so row layout stays steady; earlier
        // blocks make it visible again for other items.
        if(item.likesCount == 0){
            holder.ibShowLikers.setVisibility(View.INVISIBLE);
        }

		return convertView;
	}

	/**
	 * Prunes cleared references before adding, so the list holds only rows that still exist plus
	 * the new one.
	 */
	private void addView(TouchInterceptingRelativeLayout v) {

		Iterator<WeakReference<TouchInterceptingRelativeLayout>> i = mViews.iterator();
		while (i.hasNext()) {
			WeakReference<TouchInterceptingRelativeLayout> w = i.next();
			if (w.get() == null) {
				i.remove();
			}
		}

		mViews.add(new WeakReference<>(v));
	}

	/**
	 * Updates the flag for future rows and pushes the new state to every row still alive.
	 */
	public void setInActionMode(boolean b) {
		mInActionMode = b;
		for (WeakReference<TouchInterceptingRelativeLayout> w : mViews) {
			TouchInterceptingRelativeLayout view = w.get();
			if (view != null) {
				view.setActionModeEnabled(b);
			}
		}
	}

	/**
	 * Tagging the button with the item lets the asynchronous callbacks compare tags, so they touch
	 * the button only if the row has not been rebound to another item.
	 */
	private void configLikes(final ViewHolder holder, final FeedItem item) {

		holder.btnLike.setTag(item);
		if (item.isMe) {
			// visit my feed
			holder.btnLike.setOnClickListener(null);
			LikesHelper.updateLikeButton(mContext, holder.btnLike, false);

		} else {

			final boolean initiallyLiked;
			// The button starts as liked when the current profile's id appears in the item's likes
			// string; a null profile or null likes counts as not liked.
			if (profile != null && item.likes != null) {
				String[] userLikesList = SQLHelper.stringToArray(item.likes);
				initiallyLiked = AppUtils.arrayContains(userLikesList, profile.id);
			} else {
				initiallyLiked = false;
			}
			LikesHelper.updateLikeButton(mContext, holder.btnLike, initiallyLiked);

			holder.btnLike.setOnClickListener(new View.OnClickListener() {
				// Per-listener state: the busy flag ignores taps while a request is in flight, and
				// mLiked tracks the toggled state. A new listener is built on each bind, so both
				// start over from item.likes.
				boolean mLikeBeingUpdated;
				boolean mLiked = initiallyLiked;

				@Override
				public void onClick(View v) {
					if (!mLikeBeingUpdated) {
						if (!Prefs.getBooleanProperty("profile_is_activated")) {
							Intent intent = new Intent(mContext, FirstAuthActivity.class);
							mContext.startActivity(intent);
						} else {
							mLikeBeingUpdated = true;
							// Disabled until the callback runs, so the user gets visible feedback
							// that a request is pending.
							holder.btnLike.setEnabled(false);

							if (mLiked) {
								// need disliked
								api.unlikeFeed(item.user.id, item.id, new ApiCallback<Boolean>() {
									@Override
									public void callback(ApiResult<Boolean> result) {
										// The busy flag and button are reset before the result is
										// checked, so the button is usable again whether or not
										// the request succeeded, while the row still shows this item.
										mLikeBeingUpdated = false;
										mLiked = false;
										if (holder.btnLike.getTag() == item) {
											holder.btnLike.setEnabled(true);
										}

										if (result.result != null && result.result) {
                                            FlurryAgent.logEvent("Event dislike", AppUtils.getFlurryMap("Gender who dislike event", AppUtils.getFlurryGender(profile), "Age who dislike event", String.valueOf(AgeHelper.getAge(profile)), "Content disliked", AppUtils.getFeedItemType(item),"Dislike screen","List of all events"));

											if (holder.btnLike.getTag() == item) {
												LikesHelper.updateLikeButton(mContext, holder.btnLike, mLiked);
											}
											// On success the count is decremented, and the profile
											// id is removed from the likes string by converting it
											// to a list and back.
											item.likesCount -= 1;

											List<String> likesList = AppUtils.arrayToList(SQLHelper.stringToArray(item.likes));
											likesList.remove(profile.id);
											item.likes = SQLHelper.arrayToString(likesList.toArray(new String[likesList.size()]));

											if (holder.btnLike.getTag() == item) {
												holder.btnLike.setText(""+item.likesCount);
											}
										}
									}
								});
							} else {
								// need liked
								api.likeFeed(item.user.id, item.id, new ApiCallback<Boolean>() {
									@Override
									public void callback(ApiResult<Boolean> result) {
										// Mirrors the unlike path: the busy flag and button are
										// reset before the result is checked.
										mLikeBeingUpdated = false;
										if (holder.btnLike.getTag() == item) {
											holder.btnLike.setEnabled(true);
										}
										mLiked = true;

										if (result.result != null && result.result) {
											new IamToastImage(App.getContext()).show("liked_object");
											if (holder.btnLike.getTag() == item) {
												LikesHelper.updateLikeButton(mContext, holder.btnLike, mLiked);
											}
                                            FlurryAgent.logEvent("Event liked", AppUtils.getFlurryMap("Gender who like event", AppUtils.getFlurryGender(profile), "Age who like", String.valueOf(AgeHelper.getAge(profile)), "Gender whos event liked", AppUtils.getFlurryGender(item.user), "Content liked", AppUtils.getFeedItemType(item),"Like","List of all events"));

											// On success the count is incremented, and the profile
											// id is inserted at the front of the likes list before
											// it is serialized again.
											item.likesCount += 1;
											List<String> likesList = AppUtils.arrayToList(SQLHelper.stringToArray(item.likes));
											likesList.add(0, profile.id);
											item.likes = SQLHelper.arrayToString(likesList.toArray(new String[likesList.size()]));

											if (holder.btnLike.getTag() == item) {
												holder.btnLike.setText(""+item.likesCount);
											}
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
	 * Receives the position of the row whose more-actions button was tapped.
	 */
	public static interface OnEventsActionClickListener {
		public void onClick(int position);
	}

	public static interface OnEventsLikeClickListener {
		public void onClick(int position, boolean liked);
	}

	/**
	 * Stores the listener that the more-actions buttons call; with none set, those taps do
	 * nothing.
	 */
	public void setOnActionsListener(OnEventsActionClickListener listener) {
		eventsActionClickListener = listener;
	}

	public void setOneUserMode(boolean val) {
		oneUserWall = val;
	}
}

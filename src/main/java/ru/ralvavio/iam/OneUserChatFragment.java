/*
 * Shows one chat conversation with a single user and lets the local user send text, camera photos,
 * gallery images, locations, gifts and short recorded audio clips. onActivityCreated reads the
 * partner from the arguments, builds the list with a date-range button header and a spacer footer,
 * wires the action buttons and the text and audio forms, and then starts a load. Each load fetches
 * the own profile once, fetches the whole chat, rebuilds `items` with day headers and notifies the
 * adapter. Every successful send reloads the list and asks the hosting ChatsActivity to send
 * queued messages. EventBus events update delivery status, message content and own avatar, or
 * trigger reloads. A long press opens a multi-select action mode for copying or deleting messages,
 * and audio recording is a small state machine kept in the record button's tag.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adaptermodels.ChatAdapterModel;
import ru.ralvavio.iam.adapters.ChatAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.events.MessageChangedEvent;
import ru.ralvavio.iam.events.MessageMediaFileUploadedEvent;
import ru.ralvavio.iam.events.MessageStatusChangedEvent;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.AsyncTask;
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FileHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.Tuple2;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.RestMessage;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

/**
 * Several paths cast the host to ChatsActivity and to RoboSherlockFragmentActivity, so the
 * fragment expects to be placed in a ChatsActivity.
 */
public class OneUserChatFragment extends RoboSherlockFragment {
	/**
	 * Used by the log calls in onActivityResult; the other log calls use the literal "-TAG-".
	 */
	private String TAG = "-TAG- + OneUserChatFragment";

	/**
	 * Renders `items`; code that changes that list or its messages calls notifyDataSetChanged on
	 * it afterwards to redraw.
	 */
	private ChatAdapter adapter;
	private @InjectView(R.id.etNewMessage) EditText etNewMessage;
	private @InjectView(R.id.dummyFocusView) View dummyFocusView;
	private @InjectView(R.id.ivShadow) ImageView ivShadow;
	private @InjectView(R.id.actionsContainer) ViewGroup actionsContainer;
	private AQuery q;
	private ImageButton textFormCloseBtn;
	private @InjectView(R.id.textFormContainer) View textFormContainer;

	@Inject private Api api;
	/**
	 * Assigned in onActivityCreated and used by code that needs the host outside lifecycle calls:
	 * the action-mode menu, savePhoto, sendLocation and getActionModeTitle.
	 */
	private FragmentActivity activity;

	/**
	 * The chat partner, read from the "user" argument; its id is the target of every send and the
	 * filter for incoming events.
	 */
	private User user;
	/**
	 * The local user's profile; null until the first load fetches it, then replaced by
	 * MyProfileChangedEvent. Own rows take their avatar and sex from it.
	 */
	private Profile profile;


	/**
	 * Flat list rows: a row with `header` set is a day separator, any other row carries a message.
	 * A load clears it and builds it again from the server result.
	 */
	private ArrayList<ChatAdapterModel> items = new ArrayList<ChatAdapterModel>();
	/**
	 * Cleared at the end of the first chat load callback, so onResume reloads only after a first
	 * load has run.
	 */
	private boolean loadingMessagesFirstTime = true;
	/**
	 * Lower bound, in seconds, on the date_create of messages that are shown. -1 marks the next
	 * load as the first one, which sets it to the start of the newest message's day; 0 shows every
	 * message.
	 */
	private long last_time = -1;
	private ListView lvChat;
	/**
	 * Header view holding the three buttons that widen the shown date range; it is added to the
	 * list as its header row.
	 */
	private View list_header;
	private View m_list_footer;
	private Button btnShowAllMessages;
	private Button btnShowMonthMessages;
	private Button btnShowWeekMessages;

	private ActionMode mActionMode;
	/**
	 * Difference between the positions the ChatAdapter reports and ListView positions, which also
	 * count the header row. setItemChecked recomputes it by matching item ids and keeps it for
	 * later calls.
	 */
	private int m_adapter_offset = 0;
	private @InjectView(R.id.hsActions) LinearLayout hsActions;
	/**
	 * Records which end state the scroll listener last applied (not at end vs. at end), so the
	 * action labels are toggled only when that state changes.
	 */
	private int currentShadowDrawable;
    /**
     * Footer spacer height in dp while the action buttons are shown; the code multiplies it by
     * display density to get pixels, e.g. 150 dp at density 2.0 gives 300 px.
     */
    private static final int FOOTER_HEIGHT = 150; // dp
    /**
     * Footer height in dp while the full-width text form is open.
     */
    private static final int FOOTER_HEIGHT_SMALL = 80; // dp
	private @InjectView(R.id.audioFormContainer) View audioFormContainer;
	/**
	 * Kept as the record button's tag. Each value names what the next tap does, so StopRecording
	 * means a recording is in progress and StopPlayback means playback is running.
	 */
	private enum RecordingState {StartRecording, StopRecording, StartPlayback, StopPlayback};
	private @InjectView(R.id.btnCloseAudioForm) ImageButton btnCloseAudioForm;
	private @InjectView(R.id.tvRecordTime) TextView tvRecordTime;
	/**
	 * Created with the fragment and used to run both timers and the deferred list and layout
	 * updates.
	 */
	private Handler mHandler = new Handler();

    /**
     * One file is reused for every recording: a new recording overwrites it, and playback, the
     * duration probe and the upload all read from this path.
     */
    private static final String TEMP_FILE_PATH = FileHelper.APP_PUBLIC_TEMP_DIR + "/temp.3gp";
	private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * Wall-clock millisecond times; the start time drives the countdown and the stop time
     * identifies the latest duration probe in stopRecording.
     */
    private long     mRecordingStartTime;
    private long     mRecordingStopTime;
    private static final int MAX_RECORD_DURATION = 60; // seconds
    /**
     * Length of the current recording in whole seconds; stopPlayerTimer shows it again after
     * playback stops.
     */
    private int      mSecondsRecorded;
    /**
     * Counts down the remaining time. For example, 12.4 s after start, seconds is 12 and the label
     * shows 00:48. The timer reposts itself every 500 ms so the label changes within half a second
     * of each whole second, and at 60 s it calls stopRecording itself.
     */
    private Runnable mRecordingTimer = new Runnable() {
		@Override
		public void run() {
			int seconds = (int)((System.currentTimeMillis()-mRecordingStartTime)/1000);
			setRecordingDuration(MAX_RECORD_DURATION - seconds);
			if (seconds < MAX_RECORD_DURATION)
				mHandler.postDelayed(this, 500);
			else
				stopRecording();
		}
    };
    /**
     * Shows the time left in playback. Duration and position are in milliseconds, e.g. 9000 minus
     * 2500 gives 6500, which becomes 6 and shows 00:06. It keeps reposting until stopPlayerTimer
     * removes it.
     */
    private Runnable mPlayerTimer = new Runnable() {
		@Override
		public void run() {
			int seconds = (mPlayer.getDuration() - mPlayer.getCurrentPosition())/1000;
			setRecordingDuration(seconds);
			mHandler.postDelayed(this, 500);
		}
    };
	/**
	 * Set when the audio form opens and cleared after a successful audio send; the close button
	 * reads it to decide whether to log a close-without-sending event.
	 */
	private boolean mRecordNotSent;
	/**
	 * Gate for every load: while false, loadMessages only logs. loadMessagesNow() sets it.
	 */
	private boolean mLoadMessagesNow;

    /**
     * The values go into the arguments bundle so they survive recreation of the fragment;
     * onActivityCreated reads them back.
     */
    static OneUserChatFragment newInstance(User user, boolean loadMessagesNow) {
    	OneUserChatFragment f = new OneUserChatFragment();
      	Bundle args = new Bundle();
      	args.putSerializable("user", user);
      	args.putBoolean("loadMessagesNow", loadMessagesNow);
      	f.setArguments(args);
      	return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res =  inflater.inflate(R.layout.one_user_chat_fragment, container, false);

		return res;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity = getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The field that later callbacks read is assigned here.
        this.activity = getActivity();
        q = new AQuery(activity);

        // The content stays hidden behind a loading view until a chat load callback calls
        // hideLoadingShowContent.
        LayoutHelper.hideContentShowLoading(getView());

        user = (User)getArguments().getSerializable("user");
        mLoadMessagesNow = getArguments().getBoolean("loadMessagesNow");
        // The blurred background is set only when the partner has an avatar URL; otherwise the
        // layout's own background stays.
        String avatar = UserHelper.getAvatarUrl(user);
        if (avatar != null) {
        	ImageView ivBackground = (ImageView) getView().findViewById(R.id.ivBackground);
        	ImageHelper.setBlurBackground(avatar, ivBackground);
        }

        // Restores the camera target URI so a camera result that arrives after the fragment was
        // recreated can still find the photo file in savePhoto.
        if (savedInstanceState != null) {
        	mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
        	mSaveImageUri = savedInstanceState.getParcelable("mSaveImageUri");
        }

		// Avatar taps: an own message opens the profile editor. Otherwise the sender's profile
		// opens, unless the partner is an empty user or the fragment is detached.
		adapter = new ChatAdapter(activity, items, api, new ChatAdapter.OnAvatarClickListener() {
			@Override
			public void onClick(int position) {
				ChatAdapterModel item = items.get(position);
				if (item.myMessage) {
					Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
					startActivity(intent);
				}
				else if (!UserHelper.isEmptyUser(user) && getActivity() != null) {
					Intent intent = new Intent(getActivity(), OneUserActivity.class);
					ArrayList<String> ids = new ArrayList<String>();
					ids.add(item.message.from_id);
					intent.putExtra("ids", ids);
					intent.putExtra("userId", item.message.from_id);
					startActivity(intent);
				}
			}
		});

		textFormCloseBtn = (ImageButton)textFormContainer.findViewById(R.id.btnClose);

        lvChat = (ListView)getView().findViewById(R.id.lvChat);

    	// Header and footer are added before setAdapter, which older ListView versions require.
    	list_header = getActivity().getLayoutInflater().inflate(R.layout.chat_list_header, null);

    	btnShowAllMessages = (Button)list_header.findViewById(R.id.btnShowAllMessages);
    	btnShowMonthMessages = (Button)list_header.findViewById(R.id.btnShowMonthMessages);
    	btnShowWeekMessages = (Button)list_header.findViewById(R.id.btnShowWeekMessages);

    	lvChat.addHeaderView(list_header);
		// Blank spacer after the last message; its height changes as the bottom forms open and
		// close, so the last rows can scroll clear of them.
		m_list_footer = new View(getView().getContext());
    	ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
    			(int) (FOOTER_HEIGHT * getResources().getDisplayMetrics().density));
		m_list_footer.setLayoutParams(lp);
		lvChat.addFooterView(m_list_footer);
    	lvChat.setAdapter(adapter);
        lvChat.setItemsCanFocus(false);

        getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
    	adapter.notifyDataSetChanged();

    	// A long press starts the action mode only when none is running and checks the pressed
    	// row. The mode is also stored on the host ChatsActivity. Multiple choice is switched on
    	// before the row is checked, because checks are ignored in CHOICE_MODE_NONE.
    	adapter.setmOnMessageLongClickListener(new ChatAdapter.OnMessageLongClickListener() {
			@Override
			public boolean onLongClick(int position, long id) {
				Log.i("-TAG-", "Chat: onItemLongClick "+position);
				if (mActionMode == null) {
					mActionMode = ((RoboSherlockFragmentActivity) getActivity())
							.startActionMode(new AnActionModeOfEpicProportions());
					((ChatsActivity) getActivity()).mActionMode = mActionMode;
					lvChat.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					setItemChecked(position, id, true);
					mActionMode.setTitle(getActionModeTitle());
					adapter.setActionModeEnabled(true);
					Log.i("-TAG-", "Chat: onItemLongClick - ActionMode set. " + position);
				}
				return true;
			}
		});

    	// While the action mode is open, a tap toggles the row's check using the `checked` flag
    	// the adapter passes. Otherwise location, image, gift and contact messages open their
    	// viewer, and other types do nothing.
    	adapter.setmOnMessageClickListener(new ChatAdapter.OnMessageClickListener() {
			@Override
			public void onClick(int position, long id, boolean checked) {
				if (mActionMode != null) {
					setItemChecked(position, id, !checked);
					mActionMode.setTitle(getActionModeTitle());
					Log.i("-TAG-", "Chat: onItemClick - Message Selected"+position+"  "+ checked);
				} else {
					ChatAdapterModel item = items.get(position);
					if (item.message.type.equals("location") && getActivity() != null) {
						Intent intent = new Intent(getActivity(), OnePlaceMapActivity.class);
						// The map is given the sender id only for the partner's messages; own
						// locations pass null.
						String from_id = item.myMessage ? null : item.message.from_id;
						intent.putExtras(OnePlaceMapActivity.getIntentExtras(item.message.point, false, from_id));
						startActivity(intent);
					} else if (item.message.type.equals("image") && getActivity() != null) {
						Intent intent = new Intent(getActivity(), OnePhotoActivity.class);
						intent.putExtras(OnePhotoActivity.getIntentBundle(item.message));
						startActivity(intent);
					} else if (item.message.type.equals("gift") && getActivity() != null) {
						Intent intent = new Intent(getActivity(), GiftViewActivity.class);
						intent.putExtras(GiftViewActivity.getIntentBundle(item.message, !item.myMessage));
						startActivity(intent);
					} else if (item.message.type.equals("contact") && getActivity() != null) {
						Intent intent = new Intent(getActivity(), OneUserActivity.class);
						intent.putExtra("userId", item.message.user_id);
						intent.putExtra("ids", new ArrayList<String>(Arrays.asList(new String[] { item.message.user_id } )));
						startActivity(intent);
					}
				}
			}
		});

    	// Hides the action button labels while the end of the list is off screen and shows them at
    	// the end. For example, with 20 rows, first 10 and 8 visible, 18 < 20 and the labels are
    	// hidden. The work is posted so the layout changes happen outside the scroll callback.
    	lvChat.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) {
                    if (firstVisibleItem + visibleItemCount < totalItemCount &&
                            currentShadowDrawable != R.drawable.chat_shadow_70p) {
                        currentShadowDrawable = R.drawable.chat_shadow_70p;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showActionsText(false);
                                actionsContainer.requestLayout();
                            }
                        });
                    } else if (firstVisibleItem + visibleItemCount == totalItemCount &&
                            currentShadowDrawable != R.drawable.chat_shadow_100p) {
                        currentShadowDrawable = R.drawable.chat_shadow_100p;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showActionsText(true);
                                actionsContainer.requestLayout();
                            }
                        });
                    }
                }
			}

		});

    	// These run after the list is set up because their listeners read lvChat, the footer and
    	// the adapter.
    	initActions();
    	initTextMessageForm();
    	initAudioMessageForm();

    	//show messages
		btnShowAllMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Showing all messages makes the narrower ranges meaningless, so all three buttons
				// are hidden.
				btnShowAllMessages.setVisibility(View.GONE);
				btnShowWeekMessages.setVisibility(View.GONE);
				btnShowMonthMessages.setVisibility(View.GONE);
				// Zero as the lower bound lets every message through the filter in the load
				// callback.
				last_time = 0;
				// Any open action mode is finished before the reload, because the rebuilt rows
				// would no longer match the checked positions.
				if (mActionMode != null) {
					mActionMode.finish();
				}
				// addToTop keeps the previous top message in view after older messages are
				// inserted above it.
				loadMessages(false, true);
			}
		});

		btnShowMonthMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The week range lies inside the month range, so the week button is hidden too.
				btnShowWeekMessages.setVisibility(View.GONE);
				btnShowMonthMessages.setVisibility(View.GONE);
				long t = DateHelper.getTodayStart() / 1000;
				// 30 days is 2,592,000 seconds before the start of today.
				last_time = t - 30 * 24 * 60 * 60; //30 days
				if (mActionMode != null) {
					mActionMode.finish();
				}
				loadMessages(false, true);
			}
		});

		btnShowWeekMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnShowWeekMessages.setVisibility(View.GONE);
				long t = DateHelper.getTodayStart() / 1000;
				// 7 days is 604,800 seconds before the start of today.
				last_time = t - 7 * 24 * 60 * 60; //7days
				if (mActionMode != null) {
					mActionMode.finish();
				}
				loadMessages(false, true);
			}
		});


		// The first load scrolls to the newest message; it waits while mLoadMessagesNow is false.
		loadMessages(true);

		btnShowAllMessages.setTypeface(FontsHelper.robotoRegular());
		btnShowWeekMessages.setTypeface(FontsHelper.robotoRegular());
		btnShowMonthMessages.setTypeface(FontsHelper.robotoRegular());

		// Registered only after the list and adapter exist, since the event handlers use them;
		// onDestroy unregisters.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			lvChat.setSelection(adapter.getCount());
		}
		else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
		{
			lvChat.setSelection(adapter.getCount());
		}
	}

	/**
	 * The camera URIs are kept across recreation because the camera app can take the foreground
	 * long enough for the activity to be rebuilt.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
		outState.putParcelable("mSaveImageUri", mSaveImageUri);
	}

	// ListView management
	private void setItemChecked(int position, long id, boolean value) {
    	if(lvChat.getItemIdAtPosition(m_adapter_offset + position) != id) {
        	if(lvChat.getItemIdAtPosition(position + 1) == id) {
        		m_adapter_offset = 1;
        	}
        	else if(lvChat.getItemIdAtPosition(position - 1) == id) {
        		m_adapter_offset = -1;
        	}
        	else {
            	int n = lvChat.getCount();
            	for(int i = 0; i < n; ++i)
            		if(lvChat.getItemIdAtPosition(i) == id) {
            			m_adapter_offset = i - position;
            			break;
            		}
        	}
    	}

    	lvChat.setItemChecked(m_adapter_offset + position, value);
    }

	/**
	 * AQuery binds each click to a method by name, so sendImage, sendVideo, sendPhoto,
	 * sendLocation, sendGift and sendAudio are found by name on this fragment and must keep those
	 * names and take no arguments.
	 */
	private void initActions() {
		AQuery aq1 = q.id(getView().findViewById(R.id.actionImage).findViewById(R.id.btnAction)).clicked(this, "sendImage");
		aq1.typeface(FontsHelper.robotoRegular());
		AQuery aq2 = q.id(getView().findViewById(R.id.actionVideo).findViewById(R.id.btnAction)).clicked(this, "sendVideo");
		aq2.typeface(FontsHelper.robotoRegular());
		AQuery aq3= q.id(getView().findViewById(R.id.actionPhoto).findViewById(R.id.btnAction)).clicked(this, "sendPhoto");
		aq3.typeface(FontsHelper.robotoRegular());
		AQuery aq4 = q.id(getView().findViewById(R.id.actionLocation).findViewById(R.id.btnAction)).clicked(this, "sendLocation");
		aq4.typeface(FontsHelper.robotoRegular());
		AQuery aq5 = q.id(getView().findViewById(R.id.actionGift).findViewById(R.id.btnAction)).clicked(this, "sendGift");
		aq5.typeface(FontsHelper.robotoRegular());
		AQuery aq6 = q.id(getView().findViewById(R.id.actionAudio).findViewById(R.id.btnAction)).clicked(this, "sendAudio");
		aq6.typeface(FontsHelper.robotoRegular());
	}

    /**
     * The null check matters because this runs from a posted Runnable that can execute after the
     * view is gone; children without a label view are skipped.
     */
    private void showActionsText(boolean show) {
        int vis = show ? View.VISIBLE : View.GONE;
        if (getView() != null) {
            for (int i = 0; i < actionsContainer.getChildCount(); i++) {
                View tv = actionsContainer.getChildAt(i).findViewById(R.id.tvActionButtonText);
                if (tv != null)
                    tv.setVisibility(vis);
            }
        }
    }

    /**
     * Sends nothing itself: it expands the text form to full width, hides the action buttons,
     * shrinks the footer to 80 dp and drops the pen icon. Both the click and focus listeners of
     * the edit field call it. The analytics events are logged before the activation check, so taps
     * by users who are not activated are counted too.
     */
    public void sendText() {
		FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "text"));
		EasyTracker.getTracker().sendEvent("Chat", "text", user.name + " (" + user.id + ")", null);
    	if(!Prefs.containsKey("profile_is_activated")){
			startAuthActivity();
    	}
    	else {
            m_list_footer.getLayoutParams().height = (int) (FOOTER_HEIGHT_SMALL * getResources().getDisplayMetrics().density);
    		actionsContainer.setVisibility(View.GONE);
    		textFormCloseBtn.setVisibility(View.VISIBLE);
            etNewMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textFormContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			ivShadow.setImageResource(R.drawable.chat_shadow_100p);
    	}
    }

	private void initTextMessageForm() {
		// The send button starts disabled and is enabled only by the text watcher.
		final ImageButton btnSend = ((ImageButton)textFormContainer.findViewById(R.id.btnSend));

		etNewMessage.setText("");

		// match the send button height to the single-line edit text
		etNewMessage.getViewTreeObserver().addOnGlobalLayoutListener(
		    new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		                // The listener stays attached until a measured one-line layout occurs and
		                // only then removes itself. For example, an edit height of 48 px with 8 px
		                // top and bottom padding gives a 64 px button.
		                if (etNewMessage.getHeight() > 0) {
		                    if (etNewMessage.getLineCount() == 1) {
		                    	int height = etNewMessage.getHeight() +
		    								btnSend.getPaddingBottom() + btnSend.getPaddingTop();
		                    	etNewMessage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                        btnSend.getLayoutParams().height = height;
		                     }
		                }
		            }
		    });

		// Collapses the form: hides the keyboard, restores the actions, clears the text, the pen
		// icon, the width, the footer height and the shadow. Focus moves to the dummy view,
		// because the edit field gaining focus again would call sendText and expand the form.
		textFormCloseBtn.setOnClickListener(
				 new View.OnClickListener() {

				     @Override
				     public void onClick(View v) {
				    	 InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    	 imm.hideSoftInputFromWindow(etNewMessage.getWindowToken(), 0);
				    	 actionsContainer.setVisibility(View.VISIBLE);
				    	 etNewMessage.setText("");
				    	 textFormCloseBtn.setVisibility(View.GONE);
                         etNewMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_edit_text_pen, 0, 0, 0);
				    	 dummyFocusView.requestFocus();
                         textFormContainer.getLayoutParams().width = getResources().getDimensionPixelSize(
                                 R.dimen.chat_text_form_width);
                         m_list_footer.getLayoutParams().height = (int) (FOOTER_HEIGHT * getResources().getDisplayMetrics().density);
						 ivShadow.setImageResource(R.drawable.chat_shadow_70p);
				     }
				 }
		);


		// The click listener covers taps while the field already has focus; the focus listener
		// covers the first tap and keyboard navigation.
		etNewMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		etNewMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					sendText();
				}
			}
		});

        etNewMessage.setTypeface(FontsHelper.robotoRegular());
		etNewMessage.addTextChangedListener(new TextWatcher() {
            // Tracks which background is shown so it is swapped only when the line count crosses
            // one.
            private boolean singleLine = true;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send is enabled only for text that is not blank; the trim check also disables it
				// for whitespace-only input.
				if (s.length() == 0 || "".equals(etNewMessage.getText().toString().trim())) {
					btnSend.setEnabled(false);
				} else {
					btnSend.setEnabled(true);
				}
                if (etNewMessage.getLineCount() > 1) {
                    if (singleLine) {
                        LayoutHelper.setBackgroundPreservingPaddings(etNewMessage,
                                ThemeHelper.getDrawableResId(ThemeHelper.CHAT_TEXT_BALLON_MULTIPLE_LINES));
                        singleLine = false;
                    }
                } else {
                    if (!singleLine) {
                        LayoutHelper.setBackgroundPreservingPaddings(etNewMessage,
                                ThemeHelper.getDrawableResId(ThemeHelper.CHAT_TEXT_BALLON_SINGLE_LINE));
                        singleLine = true;
                    }
                }
			}
		});

		btnSend.setEnabled(false);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Prefs.containsKey("profile_is_activated")){
					startAuthActivity();
				} else {
					// Disabled at once so a second tap cannot send the same text; clearing the
					// field below keeps it disabled through the watcher.
					btnSend.setEnabled(false);
					String body = etNewMessage.getText().toString();
					if (!"".equals(body.trim())) {
						etNewMessage.setText("");
						FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "text"));

						// On success the list reloads scrolled to the bottom and the host is asked
						// to send queued messages.
						api.addTextMessage(user.id, body, new ApiCallbackWithCodesProcessing<MessageModel>(OneUserChatFragment.this) {
							@Override
							public void callback(ApiResult<MessageModel> result) {
								super.callback(result);
								if (result.result != null) {
									loadMessages(true);
									sendAllMessages();
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Guarded because API callbacks can arrive after the fragment has been detached.
	 */
	private void sendAllMessages() {
		if (getActivity() != null) {
			((ChatsActivity)getActivity()).sendMessages();
		}
	}

	// toggle methods using selected list view items
	private boolean listSelectionIsEmpty() {
		SparseBooleanArray ids = lvChat.getCheckedItemPositions();
		if(ids != null) {
			int n = ids.size();
			for(int i = 0; i < n; ++i)
				if(ids.valueAt(i))
					return false;
		}

		return true;
	}

	/**
	 * Clears only the entries whose value is true.
	 */
	private void uncheckListViewItems() {
    	SparseBooleanArray ids = lvChat.getCheckedItemPositions();
    	if(ids != null) {
        	int n = ids.size();
        	for(int i = 0; i < n; ++i)
            	if(ids.valueAt(i))
        			lvChat.setItemChecked(ids.keyAt(i), false);
    	}
	}

	/**
	 * Keys are ListView positions, so getItemAtPosition already accounts for the header row; every
	 * checked row is cast and read as a message row.
	 */
	private List<Long> getCheckedItemsDbIds() {
    	List<Long> res = new ArrayList<Long>();
    	SparseBooleanArray ids = lvChat.getCheckedItemPositions();
    	if (ids != null) {
        	int n = ids.size();
        	for (int i = 0; i < n; ++i)
            	if (ids.valueAt(i)) {
                	ChatAdapterModel item = (ChatAdapterModel) lvChat.getItemAtPosition(ids.keyAt(i));
                	res.add(item.message.getID());
            	}
    	}

    	return res;
    }

	/**
	 * Counts the checked rows and builds the title "N" plus the localized suffix. The copy menu
	 * item is shown only for exactly one text message. Two text messages give count 2 and hide
	 * copy. Rows with no message do not change typeText.
	 */
	private String getActionModeTitle() {
    	int count = 0;
    	boolean typeText = true;

    	SparseBooleanArray ids = lvChat.getCheckedItemPositions();
    	if(ids != null) {
        	int n = ids.size();
        	for (int i = 0; i < n; ++i) {
            	if (ids.valueAt(i)) {
                	++count;

                	ChatAdapterModel item = (ChatAdapterModel) lvChat.getItemAtPosition(ids.keyAt(i));
                	if(item != null && item.message != null && !"text".equals(item.message.type))
                		typeText = false;
            	}
        	}
    	}

    	if(count == 1 && typeText)
    		((RoboSherlockFragmentActivity)this.activity).findViewById(R.id.miCopyMessage).setVisibility(View.VISIBLE);
    	else
    		((RoboSherlockFragmentActivity)this.activity).findViewById(R.id.miCopyMessage).setVisibility(View.GONE);

    	return Integer.toString(count) + " " + this.getResources().getString(R.string.messages_selected);
    }

	/**
	 * The first resume comes before any load has finished, so this skips it and does not repeat
	 * the load from onActivityCreated; later resumes refresh without scrolling.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!loadingMessagesFirstTime)
			loadMessages(false);
	}

	@Override
	public void onDestroy() {
		// Unregistered before the audio cleanup so no event handler runs during teardown; the
		// cleanup releases the recorder, the player and the adapter's player.
		EventBus.getDefault().unregister(this);
		onStopAudioActivities();
		super.onDestroy();
	}

	/**
	 * Updates the delivery status of each row whose message id matches, then redraws the list.
	 */
	public void onEventMainThread(MessageStatusChangedEvent event) {
		for (ChatAdapterModel cm : items) {
			if (cm.message != null && cm.message.getID() == event.messageId) {
				cm.message.delivery_status = event.status;
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only uploads for this chat's partner trigger a reload.
	 */
	public void onEventMainThread(MessageMediaFileUploadedEvent event) {
		if (user.id.equals(event.userId)) {
			loadMessages(true);
		}
	}

	/**
	 * Only messages from this chat's partner trigger a reload scrolled to the bottom.
	 */
	public void onEventMainThread(MessagesArrivedEvent event) {
		if (user.id.equals(event.userId)) {
			loadMessages(true);
		}
	}

	/**
	 * Ignored until the profile is loaded. Avatar URLs and sex are compared, with two nulls
	 * counting as equal. Own rows are updated and redrawn only when one of them changed and own
	 * rows exist; the stored profile is replaced in every case.
	 */
	public void onEventMainThread(MyProfileChangedEvent event) {
		if (profile != null) {
			Profile newProfile = event.profile;
			String oldAvatar = UserHelper.getAvatarUrl(profile);
			String avatar = UserHelper.getAvatarUrl(newProfile);
			boolean sexSame = (profile.sex == null && newProfile.sex == null) ||
					(profile.sex != null && newProfile.sex != null && profile.sex.equals(newProfile.sex));
			profile = newProfile;
			if (!TextUtils.equals(oldAvatar, avatar) || !sexSame) {
				boolean hasMyMessages = false;
				for (ChatAdapterModel item : items) {
					if (item.myMessage) {
						item.sex = profile.sex;
						item.avatar = avatar;
						hasMyMessages = true;
					}
				}
				if (hasMyMessages) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Replaces the message on the first row with the same id; the row shows the new content the
	 * next time the adapter redraws.
	 */
	public void onEventMainThread(MessageChangedEvent event) {
		for (ChatAdapterModel item : items) {
			if (item.message != null && item.message.getID() == event.message.getID()) {
				item.message = event.message;
				break;
			}
		}
	}

	//Actions

	private Uri mImageCaptureUri;

	/**
	 * Request codes that onActivityResult switches on.
	 */
	private static final int PICK_FROM_CAMERA = 101;
	private static final int PICK_FROM_FILE = 103;
	private static final int SEND_LOCATION = 104;
	private static final int SEND_GIFT = 105;
	private Uri mSaveImageUri;

	/**
	 * The camera writes a timestamped jpg to the external storage root. Its URI is kept in
	 * mImageCaptureUri for onActivityResult, and savePhoto later deletes that file. If no camera
	 * app exists, the error is only printed.
	 */
	public void sendPhoto() {
		FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "image"));
		EasyTracker.getTracker().sendEvent("Chat", "Photo", user.name + " (" + user.id + ")", null);
		if(!Prefs.containsKey("profile_is_activated")){
			startAuthActivity();
		} else {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

			mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_"
					+ String.valueOf(System.currentTimeMillis()) + ".jpg"));

			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

				try {
					intent.putExtra("return-data", true);
					startActivityForResult(intent, PICK_FROM_CAMERA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Opens a chooser for any image; the picked URI comes back in the result intent's data.
	 */
	public void sendImage() {
		FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "image"));
		EasyTracker.getTracker().sendEvent("Chat", "Image", user.name + " (" + user.id + ")", null);
		if(!Prefs.containsKey("profile_is_activated")){
			startAuthActivity();
		} else {
			Intent intent = new Intent();

			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
		}
	}

	/**
	 * Opens the map picker at the last stored coordinates, formatted as "latitude,longitude"; the
	 * chosen place comes back as the "location" extra.
	 */
	public void sendLocation() {
		FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "location"));
		EasyTracker.getTracker().sendEvent("Chat", "Addres", user.name + " (" + user.id + ")", null);
		if(!Prefs.containsKey("profile_is_activated")){
			startAuthActivity();
		} else {
			Intent intent = new Intent(activity, OnePlaceMapActivity.class);
			intent.putExtras(OnePlaceMapActivity.getIntentExtras(Prefs.getFloatProperty("loc_latitude") + "," +
					Prefs.getFloatProperty("loc_longitude"), true, null));
			startActivityForResult(intent, SEND_LOCATION);
		}
	}

	/**
	 * The profile request only feeds an analytics event and runs alongside the chooser. The
	 * chooser gets the partner id, and on return onActivityResult only sends queued messages.
	 */
	public void sendGift() {
        FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "gift"));
        api.getMyProfile(new ApiCallback<Profile>() {
				@Override
				public void callback(ApiResult<Profile> result) {
		FlurryAgent.logEvent("Gift - choose user", AppUtils.getFlurryMap(
				"Gender who present a gift", AppUtils.getFlurryGender(result.result),
				"Gender who choosed", AppUtils.getFlurryGender(user)));
				}
		});
		EasyTracker.getTracker().sendEvent("Chat", "Send gift", user.name + " (" + user.id + ")", null);
		if(!Prefs.containsKey("profile_is_activated")){
			startAuthActivity();
		} else {

			Intent intent = new Intent(getActivity(), GiftChooserActivity.class);
			intent.putExtras(GiftChooserActivity.getIntentBundle(user.id, true));
			startActivityForResult(intent, SEND_GIFT);
		}
	}

	/**
	 * Swaps the action strip for the audio form, hides the shadow, resets the form and shrinks the
	 * footer to 10 dp.
	 */
	public void sendAudio() {
		FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "audio"));
		EasyTracker.getTracker().sendEvent("Chat", "audio-message", user.name + " (" + user.id + ")", null);
		if(Prefs.containsKey("profile_is_activated")){
			hsActions.setVisibility(View.GONE);
			audioFormContainer.setVisibility(View.VISIBLE);
			ivShadow.setVisibility(View.GONE);
			resetAudioForm();
			mRecordNotSent = true;
			m_list_footer.getLayoutParams().height = (int) (10 * getResources().getDisplayMetrics().density);
		} else {
			startAuthActivity();
    	}
	}

	/**
	 * Returns the form to its starting state: send disabled, button in StartRecording, timers
	 * stopped, label 00:00, and recorder and player released.
	 */
	private void resetAudioForm() {
		mSecondsRecorded = 0;
		View btnSend = audioFormContainer.findViewById(R.id.btnSend);
		btnSend.setEnabled(false);
		setRecordButtonInState(RecordingState.StartRecording);
		stopPlayerTimer();
		stopRecordingTimer();
		tvRecordTime.setText("00:00");
		releasePlayer();
		releaseRecorder();
	}

	/**
	 * The tag is the source of truth for the click handlers. While recording, the close button
	 * shows refresh, which discards the recording; the playback states keep that icon.
	 */
	private void setRecordButtonInState(RecordingState state) {
		ImageButton btnRecord = (ImageButton) audioFormContainer.findViewById(R.id.btnRecord);
		btnRecord.setTag(state);
		switch (state) {
		case StartRecording:
			btnRecord.setImageResource(R.drawable.start_recording_btn);
			btnCloseAudioForm.setImageResource(R.drawable.audio_close_btn);
			break;
		case StopRecording:
			btnCloseAudioForm.setImageResource(R.drawable.audio_refresh_btn);
			btnRecord.setImageResource(R.drawable.recording_in_progress_btn);
			break;
		case StartPlayback:
			btnRecord.setImageResource(R.drawable.playback_btn);
			break;
		case StopPlayback:
			btnRecord.setImageResource(R.drawable.stop_playback_btn);
			break;
		}
	}
	private void stopRecordingTimer() {
		mHandler.removeCallbacks(mRecordingTimer);
	}

	/**
	 * Runs the tick at once to show the first value; the tick then reposts itself.
	 */
	private void startRecordingTimer() {
		mRecordingTimer.run();
	}

	/**
	 * After stopping, the label goes back to the full recorded length.
	 */
	private void stopPlayerTimer() {
		mHandler.removeCallbacks(mPlayerTimer);
		setRecordingDuration(mSecondsRecorded);
	}

	private void startPlayerTimer() {
		mPlayerTimer.run();
	}

	/**
	 * Splits seconds into minutes and seconds, e.g. 75 becomes 01:15. Locale.US keeps the digits
	 * ASCII.
	 */
	private void setRecordingDuration(int seconds) {
		int minutes = seconds / 60;
		int sec = seconds % 60;
		tvRecordTime.setText(String.format(Locale.US, "%02d:%02d", minutes, sec));
	}

	/**
	 * Shows an estimate from the wall clock first. MediaRecorder.stop throws a RuntimeException
	 * when no valid audio was captured; then the form is reset and false is returned. Otherwise
	 * the recorder is released and the button switches to playback. A throwaway player reads the
	 * real duration, and the stopTime token lets only the latest probe update the label. Returns
	 * true even if the probe fails.
	 */
	private boolean stopRecording() {
		mSecondsRecorded = (int)((System.currentTimeMillis() - mRecordingStartTime)/1000);
		setRecordingDuration(mSecondsRecorded);
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
			resetAudioForm();
			return false;
		}
		releaseRecorder();
		stopRecordingTimer();

		setRecordButtonInState(RecordingState.StartPlayback);

		final MediaPlayer player = new MediaPlayer();
		player.reset();
		mRecordingStopTime = System.currentTimeMillis();
		final long stopTime = mRecordingStopTime;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (stopTime == mRecordingStopTime) {
					mSecondsRecorded = player.getDuration() / 1000;
					RecordingState state = (RecordingState) ((ImageButton) audioFormContainer.findViewById(R.id.btnRecord)).getTag();
					if (state == RecordingState.StartPlayback) {
						// User didn't touch anything during this amount of time, display the duration
						setRecordingDuration(mSecondsRecorded);
					}
				}
				// The probe player is released once its duration is read, so it never plays.
				mp.release();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.release();
				return true;
			}
		});

		try {
			player.setDataSource(TEMP_FILE_PATH);
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			player.release();
		} catch (SecurityException e) {
			e.printStackTrace();
			player.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			player.release();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
		}
		return true;
	}


	/**
	 * Null until the profile has been loaded; the analytics events then carry a null label.
	 */
	private String getProfileId() {
		return profile != null ? profile.id : null;
	}

	private void initAudioMessageForm() {
		final View btnSend = ((View) audioFormContainer.findViewById(R.id.btnSend));
		final View btnRecord = (View) audioFormContainer.findViewById(R.id.btnRecord);
		// Widens the send button's touch area to the form's full height and 30 dp past its right
		// edge, e.g. 60 px at density 2.0. It waits until both buttons are measured and then
		// removes itself.
		audioFormContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (btnSend.getWidth() > 0 && btnSend.getHeight() > 0 && btnRecord.getWidth() > 0 && btnRecord.getHeight() > 0) {
					audioFormContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					Rect rect = new Rect();
					rect.bottom = audioFormContainer.getHeight();
					rect.left = btnSend.getLeft();
					rect.right = (int) (btnSend.getRight() + 30 * getResources().getDisplayMetrics().density);
					audioFormContainer.setTouchDelegate(new TouchDelegate(rect, btnSend));
				}
			}
		});

		// In StartRecording the form closes and the action strip and footer return. In any other
		// state the recording is discarded and the form stays open.
		btnCloseAudioForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordingState state = (RecordingState)btnRecord.getTag();
				if (state == RecordingState.StartRecording) {
					if (mRecordNotSent) {
						EasyTracker.getTracker().sendEvent("Audio-message", "Close audio message", getProfileId(), null);
					}
					hsActions.setVisibility(View.VISIBLE);
					audioFormContainer.setVisibility(View.GONE);
					ivShadow.setVisibility(View.VISIBLE);
					dummyFocusView.requestFocus();
					m_list_footer.getLayoutParams().height = (int) (FOOTER_HEIGHT * getResources().getDisplayMetrics().density);
				} else {
					EasyTracker.getTracker().sendEvent("Audio-message", "Discard audio message", getProfileId(), null);
					resetAudioForm();
				}
			}
		});
		// Performs the action named by the current tag and moves to the next state.
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordingState state = (RecordingState) btnRecord.getTag();
				switch (state) {
				case StartRecording:
					EasyTracker.getTracker().sendEvent("Audio-message", "Record", getProfileId(), null);
					if (getActivity() != null) {
						((ChatsActivity) getActivity()).onRecordingStarted(OneUserChatFragment.this);
					}

					// MediaRecorder needs this order: source, then output format, then file and
					// encoder, then prepare and start.
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					mRecorder.setOutputFile(TEMP_FILE_PATH);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mRecorder.setAudioChannels(1); //mono
					// The recorder's own 60 000 ms limit ends a recording through onInfo,
					// alongside the countdown timer.
					mRecorder.setMaxDuration(MAX_RECORD_DURATION * 1000);
					mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
						@Override
						public void onInfo(MediaRecorder mr, int what, int extra) {
							if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) { // Stop recording
								stopRecording();
							}
						}
					});
					// If prepare fails, the recorder is released and the button stays in
					// StartRecording.
					try {
						mRecorder.prepare();
						mRecorder.start();
						setRecordButtonInState(RecordingState.StopRecording);
						mRecordingStartTime = System.currentTimeMillis();
						startRecordingTimer();
						// Send is enabled once recording starts, so a recording in progress can be
						// sent; the send handler stops it first.
						btnSend.setEnabled(true);
					} catch (IOException e) {
						e.printStackTrace();
						releaseRecorder();
					}
					break;
				case StopRecording:
					EasyTracker.getTracker().sendEvent("Audio-message", "Stop", getProfileId(), null);
					stopRecording();
					break;
				case StartPlayback:
					EasyTracker.getTracker().sendEvent("Audio-message", "Play", getProfileId(), null);
					setRecordButtonInState(RecordingState.StopPlayback);
					if (mPlayer == null) {
						mPlayer = new MediaPlayer();
						mPlayer.setVolume(1.0f, 1.0f);
					}

					// reset returns a reused player to the idle state, the only state in which
					// setDataSource is accepted.
					mPlayer.reset();
					mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Playback and the countdown start only after asynchronous
							// preparation.
							mPlayer.start();
							startPlayerTimer();
						}
					});

					mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// At the end of playback the label shows the full length again, the
							// button offers playback again and the player is freed.
							stopPlayerTimer();
							setRecordButtonInState(RecordingState.StartPlayback);
							releasePlayer();
						}
					});
					try {
						mPlayer.setDataSource(TEMP_FILE_PATH);
						mPlayer.prepareAsync();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case StopPlayback:
					// Stopping releases the player entirely; the next play creates a new one.
					EasyTracker.getTracker().sendEvent("Audio-message", "Pause", getProfileId(), null);
					setRecordButtonInState(RecordingState.StartPlayback);
					stopPlayerTimer();
					releasePlayer();
					break;
				}
			}
		});
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordingState state = (RecordingState) btnRecord.getTag();
				// A recording still in progress is stopped first so the file is finalised before
				// upload; one that fails to stop is not sent.
				if (state == RecordingState.StopRecording && !stopRecording()) {
					return;
				}
				// Playback is stopped before the upload so the player no longer holds the file.
				stopPlayerTimer();
				releasePlayer();
				FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "audio"));
				// On success the form is reset but stays open, the list reloads and queued
				// messages are sent. On failure nothing changes, so the same file can be sent
				// again.
				api.addAudioMessage(user.id, TEMP_FILE_PATH, new ApiCallback<MessageModel>() {
					@Override
					public void callback(ApiResult<MessageModel> result) {
						if (result.result != null) {
							mRecordNotSent = false;
							resetAudioForm();
							loadMessages(true);
							sendAllMessages();
						}
					}
				});
			}
		});
	}

	/**
	 * reset comes before release, and the field is nulled so later code sees that no recorder
	 * exists.
	 */
	private void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Package-private so the host can stop all audio as well as onDestroy. It also stops the
	 * adapter's own player.
	 */
	void onStopAudioActivities() {
		stopPlayerTimer();
		stopRecordingTimer();
		resetAudioForm();
		releasePlayer();
		releaseRecorder();
		adapter.stopPlayer();
	}

	/**
	 * Acts only on the first call. The flag is also written into the arguments so a recreated
	 * fragment loads without waiting.
	 */
	public void loadMessagesNow() {
		if (!mLoadMessagesNow) {
			mLoadMessagesNow = true;
			getArguments().putBoolean("loadMessagesNow", true);
			loadMessages(true);
		}
	}

	private void loadMessages(boolean scrollToBottom) {
		loadMessages(scrollToBottom, false);
	}

	/**
	 * The anonymous object runs two steps: make sure the profile is loaded, then fetch the chat.
	 * Rows need the profile for their own avatar and sex. If the profile call yields null, no chat
	 * request is made.
	 */
	private void loadMessages(final boolean scrollToBottom, final boolean addToTop) {
		if (!mLoadMessagesNow) {
			LogHelper.d("-TAG-", "wait loading of first fragment " + user.id);
		} else {
			LogHelper.i("-TAG-", "load messages " + user.id);
			new Object() {
				public void load() {
					if (profile == null) {
						api.getMyProfile(new ApiCallbackWithCodesProcessing<Profile>(OneUserChatFragment.this) {
							@Override
							public void callback(ApiResult<Profile> result) {
								super.callback(result);
								profile = result.result;
								if(profile != null){
									loadMessages();
								}
							}
						});
					} else {
						loadMessages();
					}
				}

				// Inside load(), calls to loadMessages() resolve to this no-argument method, not
				// to the fragment's methods.
				private void loadMessages() {
					api.getChatMessages(user.id, new ApiCallbackWithCodesProcessing<List<Tuple2<MessageModel, User>>>(OneUserChatFragment.this) {
						@Override
						public void callback(ApiResult<List<Tuple2<MessageModel, User>>> result) {
							super.callback(result);

							if (result.result != null) {
								// fid stays -1 when the old list had no message rows, which turns
								// off the keep-position step below.
								long fid = -1;
								// items[0] is always a date header, because the first message of
								// any load starts a new header. The first row with a message is
								// the top message; its id is kept so the view can return to it
								// after older messages are added above.
								for (ChatAdapterModel cam : items) {
									if (cam.message != null) {
										fid = cam.message.getID();
										break;
									}
								}
								// Cleared after fid is read; the list is rebuilt from the full
								// server result each time.
								items.clear();
								boolean firstLoading = (last_time == -1) ? true : false;
								boolean weekMessages = false;
								boolean monthMessages = false;
								boolean olderMessages = false;
								if (!result.result.isEmpty()) {
									Calendar time = Calendar.getInstance();
									// The last element is treated as the newest message. Its time
									// is moved to midnight; milliseconds are not cleared, but the
									// division by 1000 drops them. For example, 15:42:10 local
									// becomes 00:00:00 of the same day.
									time.setTimeInMillis(result.result.get(result.result.size() - 1).value1.date_create * 1000L);
									time.set(Calendar.HOUR, 0);
									time.set(Calendar.HOUR_OF_DAY, 0);
									time.set(Calendar.MINUTE, 0);
									time.set(Calendar.SECOND, 0);
									long last_day = time.getTimeInMillis() / 1000;
									long t = DateHelper.getTodayStart() / 1000;
									long y = DateHelper.getYesterdayStart() / 1000;
									// Both bounds are counted back from the start of today, in
									// seconds.
									long week = t - 7 * 24 * 60 * 60;
									long month = t - 30 * 24 * 60 * 60;

									// On the first load only the newest message's day is shown,
									// and older messages are sorted into ranges to choose the
									// header buttons. For example, with the newest message
									// yesterday, a message from 3 days ago sets weekMessages and
									// one from 40 days ago sets olderMessages.
									if (firstLoading) {
										last_time = last_day;
										for (Tuple2<MessageModel, User> mm : result.result) {
											if (mm.value1.date_create < last_day &&
													mm.value1.date_create >= week) {
												weekMessages = true;
											} else if (mm.value1.date_create < week &&
													mm.value1.date_create >= month) {
												monthMessages = true;
											} else if (mm.value1.date_create < month) {
												olderMessages = true;
											}
										}
									}
									// Header labels: today, yesterday, or the date formatted for
									// the default locale.
									String today = App.getContext().getString(R.string.messages_today);
									String yesterday = App.getContext().getString(R.string.messages_yesterday);
									DateFormat df = DateFormat.getDateInstance();
									String lastDateHeader = null;
									// Only messages at or after last_time are added. A header is
									// inserted whenever the label changes, so each run of messages
									// from one day gets one header.
									for (Tuple2<MessageModel, User> mm : result.result) {
										if (mm.value1.date_create >= last_time) {
											String s;
											if (mm.value1.date_create >= t) {
												s = today;
											} else if (mm.value1.date_create >= y) {
												s = yesterday;
											} else {
												s = df.format(new Date(mm.value1.date_create * 1000L));
											}
											if (!s.equals(lastDateHeader)) {
												lastDateHeader = s;
												ChatAdapterModel cm = new ChatAdapterModel();
												cm.header = lastDateHeader;
												items.add(cm);
											}
											addMessageToAdapterList(mm);
										}
									}
								}

								// All three ranges show all three buttons. A single range shows
								// only "all", which covers it. Two ranges show "all" plus the
								// nearer one: week with older gives all and week, month with older
								// gives all and month, and week with month gives all and week.
								if (firstLoading) {
									btnShowAllMessages.setVisibility(View.GONE);
									btnShowMonthMessages.setVisibility(View.GONE);
									btnShowWeekMessages.setVisibility(View.GONE);
									if(olderMessages && weekMessages && monthMessages) {
										btnShowAllMessages.setVisibility(View.VISIBLE);
										btnShowMonthMessages.setVisibility(View.VISIBLE);
										btnShowWeekMessages.setVisibility(View.VISIBLE);
									} else if ((olderMessages && !weekMessages && !monthMessages)
											|| (weekMessages && !monthMessages && !olderMessages)
											|| (monthMessages && !weekMessages && !olderMessages)) {
										btnShowAllMessages.setVisibility(View.VISIBLE);
									} else if (olderMessages || weekMessages || monthMessages) {
										btnShowAllMessages.setVisibility(View.VISIBLE);
										if (weekMessages) {
											btnShowWeekMessages.setVisibility(View.VISIBLE);
										}
										if (monthMessages && !weekMessages) {
											btnShowMonthMessages.setVisibility(View.VISIBLE);
										}
									}
								}
								adapter.notifyDataSetChanged();

								// A normal load jumps to the end. A load that added older messages
								// above instead finds the old top message and selects the row
								// above it, so the reader sees where the new content ends.
								if(scrollToBottom && !items.isEmpty()) {
									lvChat.setSelection(items.size() - 1);
								} else if (addToTop && fid > -1) {
									int n = lvChat.getCount();
									for(int i = 0; i < n; ++i) {
										Object item = lvChat.getItemAtPosition(i);
										if(item instanceof ChatAdapterModel) {
											ChatAdapterModel cam = (ChatAdapterModel)item;
											if(cam.message != null && cam.message.getID() == fid) {
												lvChat.setSelection(i > 0 ? i - 1 : i);
												break;
											}
										}
									}
								}

								// Schedules a delayed redraw of the list after the load.
								removeListSelection();
							}

							// Runs even when the result was null: the loading cover is removed,
							// the host is told the first fragment has loaded, and onResume reloads
							// from now on.
							if(getView() != null)
								LayoutHelper.hideLoadingShowContent(getView());
							if (getActivity() != null) {
								((ChatsActivity)getActivity()).firstFragmentLoaded();
							}
							loadingMessagesFirstTime = false;
						}
					});
				}

			}.load();
		}
	}

	/**
	 * The side is chosen by comparing from_id with the partner id. A match is the partner's
	 * message, with the partner's avatar and sex. Anything else, including a null from_id, is an
	 * own message using the profile. Contact messages whose contact user is null are not added.
	 */
	private void addMessageToAdapterList(Tuple2<MessageModel, User> mm) {
		ChatAdapterModel cm = new ChatAdapterModel();
		RestMessage message_im = new RestMessage();
		JsonHelper.copyFields(mm, message_im);
		cm.message = mm.value1;
		cm.contact = mm.value2;

		if (mm.value1.from_id != null && mm.value1.from_id.equals(user.id)) {
			cm.myMessage = false;
			cm.avatar = UserHelper.getAvatarUrl(user);
			cm.sex = user.sex;
		}
		else {
			cm.myMessage = true;
			if (profile != null) {
				cm.sex = profile.sex;
			}
			String profileAvatar = UserHelper.getAvatarUrl(profile);
			if (profileAvatar != null) {
				cm.avatar = profileAvatar;
			} else {
				cm.avatar = null;
			}
		}

		if (!cm.message.type.equals("contact")) {
			items.add(cm);
		} else if (cm.contact != null) {
			items.add(cm);
		}
	}

	/**
	 * Redraws the list 500 ms after a load; it changes no checked state itself.
	 */
	private void removeListSelection() {
    	mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 500);
	}

	/**
	 * Shows a progress dialog, then writes a resized copy to iAm/tmp under a timestamped name. If
	 * resizing fails, the original URI is uploaded instead. The upload result becomes an image
	 * message. The resized copy is deleted afterwards, and the original only when deleteAfterSave
	 * is true, which is the camera case.
	 */
	private void savePhoto(final boolean deleteAfterSave) {
		final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(
				2, R.string.image_loading);
		dialog.showAllowingStateLoss(activity.getSupportFragmentManager(),
				DialogHelper.getTagOfRemovableDialog(getActivity().getSupportFragmentManager()));
		final Uri resizedUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
				"/iAm/tmp/" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Resizes to the chat photo size and quality from Consts; a false result makes
                // onPostExecute fall back to the original.
                return ImageHelper.resizeBitmap(activity, mImageCaptureUri, resizedUri,
						Consts.PHOTO_CHAT_IMAGE_SIZE, Consts.PHOTO_CHAT_IMAGE_SIZE, Consts.PHOTO_CHAT_IMAGE_QUALITY);
            }

			@Override
			protected void onPostExecute(final Boolean resizeResult) {
				Uri uri = resizeResult ? resizedUri : mImageCaptureUri;
				try {
					InputStream in = activity.getContentResolver().openInputStream(uri);
					api.saveMediaToMediaStorage(in, "jpg",
        					new ApiCallbackWithCodesProcessing<String>(OneUserChatFragment.this) {
							@Override
							public void callback(ApiResult<String> result) {
								super.callback(result);
								// The dialog closes whether the upload worked or not; the message
								// is sent only when the upload returned a value.
								dialog.dismissAllowingStateLoss();
								if (result.result != null) {
									FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "image"));
									api.addImageMessage(user.id, result.result,
											new ApiCallbackWithCodesProcessing<MessageModel>(OneUserChatFragment.this) {
										@Override
										public void callback(
												ApiResult<MessageModel> result) {
											super.callback(result);
											if(result.result != null) {
												loadMessages(true);
												sendAllMessages();
											}
										}
									});
								}
								if (resizeResult) {
									File f = new File(resizedUri.getPath());
									if (f.exists()) {
										f.delete();
									}
								}
								if (deleteAfterSave) {
									File f = new File(mImageCaptureUri.getPath());
									if (f.exists()) {
										f.delete();
									}
								}
							}
						});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// If the file cannot be opened, the dialog is closed and nothing is sent.
					dialog.dismissAllowingStateLoss();
				}
			}
        }.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so every branch below assumes a successful
		// return.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_FROM_CAMERA:
				Log.i(TAG, "PICK_FROM_CAMERA");
				// The camera wrote to the file kept in mImageCaptureUri, which is deleted after
				// upload.
				savePhoto(true);
				break;
			case PICK_FROM_FILE:
				if(data != null){
					Log.i(TAG, "PICK_FROM_FILE");
					// A gallery image replaces the target URI and is not deleted, since the file
					// belongs to the gallery.
					mImageCaptureUri = data.getData();
					savePhoto(false);
				}
				break;
			case SEND_LOCATION:
				FlurryAgent.logEvent("Chat", AppUtils.getFlurryMap("Message", "location"));
				// The picker returns the place as the "location" string extra, which is sent as
				// is.
				api.addLocationMessage(user.id, data.getExtras().getString("location"),
						new ApiCallbackWithCodesProcessing<MessageModel>(OneUserChatFragment.this) {
					@Override
					public void callback(ApiResult<MessageModel> result) {
						super.callback(result);
						if(result.result != null) {
							loadMessages(true);
							sendAllMessages();
						}
					}
				});
				break;
			case SEND_GIFT:
				// After the gift screen returns, only queued messages are sent.
				sendAllMessages();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Drives the multi-select mode: it builds the menu, copies or deletes the checked messages,
	 * and restores single-tap behavior when the mode ends.
	 */
	public final class AnActionModeOfEpicProportions implements
			ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			((RoboSherlockFragmentActivity) activity).getSupportMenuInflater()
					.inflate(R.menu.chat_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			// Copies the body of checked text messages and finishes the mode after the first one.
			// The copy item is shown only when exactly one text message is checked.
			case R.id.miCopyMessage:
				{
					SparseBooleanArray ids = lvChat.getCheckedItemPositions();
					if (ids != null) {
						int n = ids.size();
						for (int i = 0; i < n; ++i) {
							if (ids.valueAt(i)) {
								ChatAdapterModel list_item = (ChatAdapterModel) lvChat.getItemAtPosition(ids.keyAt(i));
								if (list_item.message.type.equals("text") && getActivity() != null) {
									ClipboardManager clipboard = (ClipboardManager) getActivity()
											.getSystemService(Context.CLIPBOARD_SERVICE);
									if (clipboard != null && list_item.message != null
											&& list_item.message.body != null) {
										clipboard.setText(list_item.message.body);
									}
									mode.finish();
								}
							}
						}
					}
				}
				break;
			// The adapter is told which ids are about to go before the server call. On success the
			// list reloads and the mode closes; on failure the mode stays open with the same
			// selection.
			case R.id.miDeleteMessages: {
					List<Long> ids = getCheckedItemsDbIds();
					adapter.onMessageToBeDeleted(ids);
					api.deleteChatMessages(ids, new ApiCallbackWithCodesProcessing<Boolean>(OneUserChatFragment.this) {
						@Override
						public void callback(ApiResult<Boolean> result) {
							super.callback(result);
							if (result.result != null && result.result) {
								loadMessages(false);
								mode.finish();
							}
						}
					});
				}
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			((ChatsActivity)activity).mActionMode = null;
			uncheckListViewItems();
			lvChat.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
			adapter.setActionModeEnabled(false);
		}

	}

    /**
     * Public way to open the action mode with nothing checked; the title then shows a count of 0.
     */
    public void startActionMode() {
        if (mActionMode == null) {
            mActionMode = ((RoboSherlockFragmentActivity) getActivity())
                    .startActionMode(new AnActionModeOfEpicProportions());
            ((ChatsActivity) getActivity()).mActionMode = mActionMode;
            lvChat.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            mActionMode.setTitle(getActionModeTitle());
            adapter.setActionModeEnabled(true);
        }
    }

    /**
     * Every send action opens this screen instead of sending when the preference
     * "profile_is_activated" is missing.
     */
    public void startAuthActivity() {
        EasyTracker.getTracker().sendEvent("create profile", "create", "OneUserChatFragment", null);
        Intent intent = new Intent(getActivity(), FirstAuthActivity.class);
        startActivity(intent);
    }

}

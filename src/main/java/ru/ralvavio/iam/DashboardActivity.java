/*
 * Runs the app's home screen: the user's avatar and visibility label, an unread-message badge, a
 * stack of horizontal people rows, a server-node picker and a banner ad, plus buttons and menu
 * items that open the other screens. The rows are nearby, friends, interests and one per circle.
 * Profile, counts and rows are fetched through the injected Api with callbacks. The rows are kept
 * in mPeopleLists in display order, and the circle reconcile relies on that order.
 * updateHorizontalLists blocks overlapping refreshes with listsUpdateInProgress and a countdown
 * that each row decrements from afterItemsLoaded. onResume refreshes everything, then decides from
 * timestamps in Prefs whether to show the vote, share or location dialogs.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adaptermodels.DashboardPeopleAdapterModel;
import ru.ralvavio.iam.adapters.DashboardPeopleAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.dbmodels.CircleModel;
import ru.ralvavio.iam.events.CirclesUpdatedEvent;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.MessagesReadEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.AsyncTask;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ShowcaseHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.serverapi.ServerApiInternal;
import ru.ralvavio.iam.widget.HorizontalListView;
import ru.ralvavio.iam.widget.IamDialogFragment;

public class DashboardActivity extends TopActivity {

	/**
	 * Theme id recorded just before the preferences screen opens; onActivityResult compares it
	 * with the stored theme to decide whether to rebuild. Being static, it keeps its value across
	 * the rebuild that recreate starts.
	 */
	private static int saveTheme = 0;

	@Inject
    private Api api;
	
	@Inject
	private ServerApiInternal serverApiInternal;
	
	@InjectView(R.id.verticalLine)
	private View verticalLine;

	@InjectView(R.id.tvNewMessages)
	private TextView tvNewMessages;

    @InjectView(R.id.devNodeContainer)
    private LinearLayout devNodeContainer;
	
    @InjectView(R.id.contentContainer)
    private ViewGroup contentContainer;
    
    @InjectView(R.id.spinnerDevNode)
    private Spinner spinnerDevNode;

    @InjectView(R.id.etDevNode)
    private EditText etDevNode;
    
    @InjectView(R.id.btnSetDevNode)
    private Button btnSetDevNode;

    @InjectView(R.id.btnClearDevNode)
    private Button btnClearDevNode;

	@InjectView(R.id.ivPhoto) 
	private ImageView ivPhoto;

	@InjectView(R.id.ivBackground) 
	private ImageView ivBackground;

	@InjectView(R.id.pbUserPhotoLoading) 
	private ProgressBar pbUserPhotoLoading;

	@InjectView(R.id.content2) 
	private View content2;

	@InjectView(R.id.adView) 
	private AdView adView;

	@InjectView(R.id.tvVisibilityState)
	private TextView tvVisibilityState;

	private Profile profile;

	/**
	 * Shared by several navigation methods, each of which overwrites it before use; it carries no
	 * state from one call to the next.
	 */
	private Intent intent;
	
	/**
	 * AQuery bound to this activity; its id(...).clicked(this, "name") calls wire buttons to the
	 * public show... methods by name, so renaming those methods breaks the clicks without a
	 * compile error.
	 */
	private AQuery aq = new AQuery(this);
	
	/**
	 * Both request codes are 1, and onActivityResult tests only SETTINGS_REQUEST.
	 */
	private static final int ACTIVITY_CODE_FILTER = 1;

	private static final int SETTINGS_REQUEST = 1;

	/**
	 * Activation state the rows were last built for; updateHorizontalLists rebuilds every row when
	 * Prefs disagrees with it, because an inactive account shows only the nearby row.
	 */
	private boolean mActivatedAccount;

	/**
	 * Rows in screen order: index 0 nearby, then friends and interests for an activated account,
	 * then one CircleUsersList per circle from index 3. The circle reconcile casts entries from
	 * index 3 on, so that order must hold.
	 */
	private List<UsersList> mPeopleLists = new ArrayList<UsersList>();
	/**
	 * Set while a row refresh runs; a second updateHorizontalLists call in that time returns at
	 * once.
	 */
	private boolean listsUpdateInProgress = false;

	/**
	 * Records a circle reload asked for while a refresh was running; the countdown runnable in
	 * updateHorizontalLists picks it up when the refresh ends.
	 */
	private boolean mReloadCircles = false;

	private static final String LOCATION_DIALOG_TAG = "locationDialog";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // A stored shared user id opens that user's screen on top of the dashboard, once. The ids
        // list holds only that one id.
        if (Prefs.getStringProperty("PREFS_SHARE_USER_ID") != null) {
            // The new screen is started before the dashboard's own content is set, so the
            // dashboard stays underneath it.
            intent = new Intent(this, OneUserActivity.class);
            String id = Prefs.getStringProperty("PREFS_SHARE_USER_ID");
            // Deleting the key before starting the screen keeps later creations of the dashboard
            // from opening it again.
            Prefs.deleteKey("PREFS_SHARE_USER_ID");
            intent.putExtra("userId", id);
            intent.putExtra("ids", new ArrayList<String>(Arrays.asList(id)));
            startActivity(intent);
        }

        mActivatedAccount = Prefs.getBooleanProperty("profile_is_activated");

		setContentView(R.layout.dashboard_activity);
		
		setUpVerticalLine();
		
		ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayUseLogoEnabled(true);
		ab.setLogo(R.drawable.logo_small);
		
		// Content stays hidden until updateMyProfile's callback calls hideLoadingShowContent,
		// which it does whether or not the profile loaded.
		LayoutHelper.hideContentShowLoading(this);

		// The showcase overlay appears only while Prefs lacks the "showcase1" key.
		if (!Prefs.containsKey("showcase1")) {
			ShowcaseHelper mShowcase = new ShowcaseHelper(this, 1); 
			mShowcase.show();
		}
		LogHelper.d("-TAG-", "GCM ID present = [" + (Prefs.getStringProperty("C2DM_REGISTRATION_ID") != null) + "]"); 

		// The initial build of the rows; onResume calls this again, and the in-progress flag makes
		// that second call return if the first has not finished.
		updateHorizontalLists(false);

		tvVisibilityState.setTypeface(FontsHelper.robotoBlack());
       
        ((AQuery)aq.id(R.id.btnMessages)).clicked(this, "showMessagesActivity");        
        ((AQuery)aq.id(R.id.btnEvents)).clicked(this, "showEventsActivity");        
        ((AQuery)aq.id(R.id.btnFly)).clicked(this, "showFlyActivity");        
        ((AQuery)aq.id(R.id.btnFilter)).clicked(this, "showFilterActivity");        

        ((AQuery)aq.id(R.id.ivPhoto)).clicked(this, "showProfileEditActivity");
        
        tvNewMessages.setTypeface(FontsHelper.robotoBlack());

		LogHelper.i("-TAG-", "gcm id present = " + (Prefs.getStringProperty("C2DM_REGISTRATION_ID") != null));

		initDevNode();
		
			// The request is filled in by the profile callback below and loaded by the posted
			// runnable.
			AdRequest r = new AdRequest();
			
	      api.getMyProfile(false, new ApiCallback<Profile>() {

			@Override
			public void callback(ApiResult<Profile> result) {
				if (result.result != null) {
					if (result.result.sex != null) {
						// Sex value 1 maps to MALE and any other non-null value to FEMALE; a null
						// sex sets no gender.
						if (result.result.sex.intValue() == 1) {
							r.setGender(AdRequest.Gender.MALE);
						} else {
							r.setGender(AdRequest.Gender.FEMALE);
						}
					}
					if (result.result.birthday != null) {
						// Birthday is expected as "yyyy-MM-dd", e.g. "1990-05-17"; a string that
						// fails to parse leaves the birthday unset and is otherwise ignored.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						try {
							Date birthDate = sdf.parse(result.result.birthday);
							r.setBirthday(birthDate);
						} catch (Exception e) {
						}
					}
				}
			}});
		  
		
		  adView.post(new Runnable() {
	            @Override
	            public void run() {
	                  // The ad view is driven on the main thread, which loops.
	                  adView.loadAd(r);
	            }
	        });
	}

	/**
	 * Keeps the decorative vertical line at least as tall as the window. It also pins the line to
	 * the bottom of content2 when that content grows past the window. An anonymous object holds
	 * the two measured heights so both layout listeners can share them.
	 */
	private void setUpVerticalLine() {
		final View mainView = getWindow().findViewById(android.R.id.content);
		new Object() {
			int height = 0;
			int contentHeight = 0;
			void doIt() {
				mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Zero heights are skipped because layout passes run before the view is
						// measured.
						if (mainView.getHeight() > 0) {
							if (height != mainView.getHeight()) {
								height = mainView.getHeight();
								verticalLine.setMinimumHeight(height);
								verticalLine.requestLayout();
								// The window height is taken once: the listener removes itself
								// after the first non-zero height. The content2 listener stays
								// attached and calls laidout on each height change.
								mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								laidout();
							}
						}
					}
				});
		        content2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (content2.getHeight() > 0) {
							if (contentHeight != content2.getHeight()) {
								contentHeight = content2.getHeight();
								laidout();
							}
						}
					}
				});
			}
			
			// stretch the line to the bottom of the content only when the content is taller than the screen
			void laidout() {
				// Nothing changes until both heights are known. For example, window 1200 and
				// content 900 drops the alignment and the line keeps its 1200 minimum; content
				// 1500 aligns it to content2's bottom.
				if (height > 0 && contentHeight > 0) {
					if (contentHeight < height) {
						((RelativeLayout.LayoutParams) verticalLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, 0);
					} else {
						((RelativeLayout.LayoutParams) verticalLine.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content2);
					}
					verticalLine.requestLayout();
				}
			}
		}.doIt();
	}

	/**
	 * Shows the location prompt only when both the GPS and network providers are off.
	 */
	private void checkGps() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);  
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(LOCATION_DIALOG_TAG);
            // Looking up the tag first keeps repeated resumes from stacking several prompts.
            if (dialog == null) {
	            LocationDialog d = new LocationDialog();
	            d.show(getSupportFragmentManager(), LOCATION_DIALOG_TAG);
            }
        } else {
        	Log.i("-TAG-", "All OK");
        }
	}

	/**
	 * Fills the node spinner and wires the set and clear buttons. The spinner list is an empty
	 * entry at index 0, fifteen host URLs built from five names plus node1 to node10, and the
	 * "other" label last, for 17 entries.
	 */
	private void initDevNode() {
		List<String> defaultNodes = new ArrayList<String>();
		defaultNodes.add("dev3");
		defaultNodes.add("dev4");
		defaultNodes.add("test");
		defaultNodes.add("a");
		defaultNodes.add("b");
		for (int i = 1; i <= 10; ++i) {
			defaultNodes.add("node"+i);
		}
		for (int i = 0; i < defaultNodes.size(); ++i) {
			defaultNodes.set(i, String.format("https://%s.node-host.example", defaultNodes.get(i)));
		}
		// The empty entry at index 0 puts "" into the text field, and updateSetDevNodeButton then
		// disables the set button.
		defaultNodes.add(0, "");
		defaultNodes.add(getString(R.string.other_node));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, defaultNodes);
		spinnerDevNode.setAdapter(adapter);
		spinnerDevNode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				spinnerItemChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		// A stored node that matches an entry selects it. A stored node not in the list selects
		// the last entry, "other", whose field spinnerItemChanged clears.
		if (Prefs.getBooleanProperty("PREFS_DEV_NODE_SET")) {
			int index = defaultNodes.indexOf(Prefs.getStringProperty("PREFS_DEV_NODE"));
			if (index < 0) {
				index = defaultNodes.size()-1;
			}
			spinnerDevNode.setSelection(index);
		}
		// Called directly so the text field and set button match the selection without waiting on
		// the listener.
		spinnerItemChanged();
		updateSetDevNodeButton();
		btnSetDevNode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The typed text is stored as both the current and the dev node, and the profile
				// is then requested with the first argument true.
				String node = etDevNode.getText().toString();
				Prefs.addBooleanProperty("PREFS_DEV_NODE_SET", true);
				Prefs.addStringProperty("CURRENT_NODE", node);
				Prefs.addStringProperty("PREFS_DEV_NODE", node);
				api.getMyProfile(true, null);
			}});
		btnClearDevNode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etDevNode.setText("");
				// The flag is cleared and the node info reset on a background thread. The profile
				// is requested only in onPostExecute, so it goes out after the reset.
				Prefs.addBooleanProperty("PREFS_DEV_NODE_SET", false);
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						serverApiInternal.resetNodeInfoAndSearchNode();
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						api.getMyProfile(true, null);
					}
				}.execute();
			}});
		etDevNode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSetDevNodeButton();
			}
		});
	}

	/**
	 * Keeps the set button off while the field is empty, so an empty node is never stored from
	 * that button.
	 */
	private void updateSetDevNodeButton() {
		if (TextUtils.isEmpty(etDevNode.getText().toString())) {
			btnSetDevNode.setEnabled(false);
		} else {
			btnSetDevNode.setEnabled(true);
		}
	}

	private void spinnerItemChanged() {
		int pos = spinnerDevNode.getSelectedItemPosition();
		// The last spinner entry is the "other" label; choosing it shows an empty field for a
		// typed node, while any other entry hides the field and copies the entry's text into it.
		if (pos == spinnerDevNode.getAdapter().getCount()-1) {
			etDevNode.setVisibility(View.VISIBLE);
			etDevNode.setText("");
		} else {
			etDevNode.setVisibility(View.GONE);
			etDevNode.setText(spinnerDevNode.getSelectedItem().toString());
		}
	}

	@Override
	protected void onResume() {
		// topActivity is set only when it is still null, before the base class resume runs.
		if (topActivity == null) {
			topActivity = DashboardActivity.class;
		}
		super.onResume();
		
		updateMyProfile();
		updateNewMessagesCount();
		updateHorizontalLists(false);
		
		PackageManager pm = this.getPackageManager();
		ApplicationInfo appInfo;
		try {
			// The last-modified time of the installed package file stands in for the install time;
			// a package file that is replaced gets a new time, which makes the checks below pass
			// again.
			appInfo = pm.getApplicationInfo(getPackageName(), 0);		
			String appFile = appInfo.sourceDir;
			long installed = new File(appFile).lastModified();
			// one day after install
			long last = Prefs.getLongProperty("PREFS_LAST_TIME_VOTE_DIALOG_SHOWED");
			// The vote prompt shows when it was last shown before that install time and more than
			// 86,400,000 ms (one day) have passed. Storing now as the last-shown time then keeps
			// it from showing again for the same package file.
			if (last < installed && (System.currentTimeMillis() - installed) > 1000L * 60 * 60 * 24) {
				Prefs.addLongProperty("PREFS_LAST_TIME_VOTE_DIALOG_SHOWED", System.currentTimeMillis());
				new VoteDialog().showAllowingStateLoss(getSupportFragmentManager(), null);
			} 
			// three days after install, or when a postponed reminder is due
			last = Prefs.getLongProperty("PREFS_LAST_TIME_SHARE_DIALOG_SHOWED");
			long next = Prefs.getLongProperty("PREFS_NEXT_TIME_TO_SHOW_SHARE_DIALOG");
			// The share prompt is due when it was last shown before the install time and more than
			// 259,200,000 ms (three days) have passed, or when a "remind later" time is set and
			// has gone by.
			if ((last < installed && (System.currentTimeMillis() - installed) > 1000L * 60 * 60 * 24 * 3) 
					|| (next != 0 && next < System.currentTimeMillis())) {
				Prefs.addLongProperty("PREFS_LAST_TIME_SHARE_DIALOG_SHOWED", System.currentTimeMillis());			
				// Clearing the reminder time to 0 disables the second condition until "remind
				// later" is pressed again.
				Prefs.addLongProperty("PREFS_NEXT_TIME_TO_SHOW_SHARE_DIALOG", 0l);			
				new ShareDialog().showAllowingStateLoss(getSupportFragmentManager(), null);
			}
			Log.i("-TAG-", "time = " + installed);
			Log.i("-TAG-", "syst = " + System.currentTimeMillis());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}        

		// Runs on each resume, so returning from the location settings screen with a provider
		// enabled skips the prompt.
		checkGps();
	}

    public void showUsersActivity() {
    	intent = new Intent(this, UsersActivity.class);
    	startActivity(intent);    	
    }

    
    public void showMapActivity() {
        intent = new Intent(getBaseContext(), MapsActivity.class);
        startActivity(intent);
    }
    
    public void showProfileEditActivity() {
		// Only the presence of the key is tested, not its value; with no key the user goes through
		// FirstAuthActivity, which receives ProfileEditActivity as the screen to return to.
		if (!Prefs.containsKey("profile_is_activated")) {
			EasyTracker.getTracker().sendEvent("create profile", "create", "from dashboard", (Long) null);
  	        intent = new Intent(this, FirstAuthActivity.class);
  	        intent.putExtra("activity_to_return_to", ProfileEditActivity.class);
  	        startActivity(intent);
    	} else {
            intent = new Intent(this, ProfileEditActivity.class);
            startActivity(intent);    		
    	}
    }

    public void showEventsActivity() {
    	EasyTracker.getTracker().sendEvent("first screen", "activity wall", "tap", (Long) null);
        intent = new Intent(this, EventsActivity.class);
        startActivity(intent);    	
    }
    
    public void showMessagesActivity() {
    	EasyTracker.getTracker().sendEvent("first screen", "chat", "tap", (Long) null);
        intent = new Intent(this, MessagesActivity.class);
        startActivity(intent);
    }
	
    
    /**
     * Shows the unread count as a badge capped at "9+": 7 shows "7", 12 shows "9+", and 0 hides
     * the badge. A null result leaves the badge as it was.
     */
    private void updateNewMessagesCount() {
    	api.getNewMessagesCount(new ApiCallback<Integer>() {

			@Override
			public void callback(ApiResult<Integer> result) {
				if (result.result != null) {
					int res = result.result.intValue();
					if (res == 0) {
						tvNewMessages.setVisibility(View.GONE);
					} else {
						String s = res < 10 ? res + "" : "9+";
						tvNewMessages.setVisibility(View.VISIBLE);
						tvNewMessages.setText(s);
					}						
				}
			}});
    }
    
    /**
     * Applies a profile to the header. It is called from the profile request callback and from
     * onMyProfileChanged, and it stores the profile that other code reads later.
     */
    private void updateMyProfile(Profile newProfile) {

        profile = newProfile;

		updateVisibilityState(profile.visible);
		
		// The avatar is requested at the image view's layout width, so the layout must give
		// ivPhoto a fixed width.
		int avatarWidth = ivPhoto.getLayoutParams().width;
		String avatar = UserHelper.getAvatarUrl(profile);
		if (avatar != null) {
			ImageHelper.setUserRoundedPhoto(avatarWidth, avatar, ivPhoto, null, null, pbUserPhotoLoading);
		} else {
			// With no avatar URL, a default round bitmap chosen by sex is shown, and the spinner
			// is hidden here because no download will hide it.
			Bitmap bitmap = ImageHelper.getDefaultRoundAvatar(profile.sex, false);
			pbUserPhotoLoading.setVisibility(View.GONE);
			ivPhoto.setImageBitmap(bitmap);
		}
		
		String profileAvatar = UserHelper.getAvatarUrl(profile);
		if (profileAvatar != null) {
			// The blurred background is set only when an avatar exists; otherwise the previous
			// background stays.
			ImageHelper.setBlurBackground(profileAvatar, ivBackground);
		}
    }
    
    private void updateMyProfile() {
		// The profile result goes through the base callback first, then fills the header when
		// non-null.
		api.getMyProfile(new ApiCallbackWithCodesProcessing<Profile>(getSupportFragmentManager()) {

			@Override
			public void callback(ApiResult<Profile> result) {
				super.callback(result);
				profile = result.result;
				if (profile != null) {
					updateMyProfile(profile);
				} else {
					Log.i("-TAG-", "error loading profile");
				}
				LayoutHelper.hideLoadingShowContent(DashboardActivity.this);
			}});
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when the theme stored in Prefs differs from the one saved before the
        // preferences screen opened.
        if (requestCode == SETTINGS_REQUEST) {
            int theme = Prefs.getIntProperty("current_color_theme");
            if (saveTheme != theme) {
                saveTheme = Prefs.getIntProperty("current_color_theme");
                setTheme(ThemeHelper.getThemeResId(false, false));
                
                // The default avatar is reapplied when there are no photos, presumably because it
                // varies with the theme. The null checks let this run before any profile has
                // loaded.
                if (profile == null || profile.photos == null || profile.photos.length == 0) {
					Bitmap bitmap = ImageHelper.getDefaultRoundAvatar(profile != null ? profile.sex : null, false);
					ivPhoto.setImageBitmap(bitmap);                
                }
                
                // The overridden recreate below restarts the activity so the new theme applies.
                recreate();
            }
            
        }
    }
	
	/**
	 * Maps the visibility code to a label: 0 is visible, 1 is invisible, and any other value falls
	 * back to visible.
	 */
	private int getVisibilityModeText(int visibilityState) {
		switch (visibilityState) {
		case 0:
			return R.string.visible_to_all; 
		case 1:
			return R.string.invisible_to_all; 
		}
		return R.string.visible_to_all;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each prepare, so the share item appears as soon as the account is
        // activated and invalidateOptionsMenu is called.
        menu.clear();
        // Item ids 1, 2 and 4 are the cases that onOptionsItemSelected switches on.
        menu.add(1, 1, 1, R.string.ab_hint_edit_profile).setIcon(R.drawable.ab_icon_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (Prefs.getBooleanProperty("profile_is_activated")) {
        	menu.add(1, 2, 2, R.string.ab_hint_share).setIcon(R.drawable.ab_icon_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);        	
        }
		menu.add(1, 4, 4, R.string.ab_hint_preferences).setIcon(R.drawable.ab_icon_prefs).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
        	showProfileEditActivity();
        	break;
        case 2:
			// Sharing needs an activated account and a loaded profile; otherwise the tap does
			// nothing.
			if (Prefs.getBooleanProperty("profile_is_activated")) {
				if (profile != null) {
			        FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Features", "Share"));
			        FlurryAgent.logEvent("Own profile sharing", AppUtils.getFlurryMap("Gender", AppUtils.getFlurryGender(profile)));
					String body = getString(R.string.share_body, profile.id);

			        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							getString(R.string.share_subject));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(emailIntent,
							getString(R.string.title_share)));
				}
			}
        	break;
        case 4:
            // The current theme is saved before opening preferences so onActivityResult can tell
            // whether it changed.
            saveTheme = Prefs.getIntProperty("current_color_theme");
            startActivityForResult(new Intent(getBaseContext(), PrefsActivity.class), SETTINGS_REQUEST);
        	break;
        }

        return true;
    }
    
    public void showFlyActivity() {
    	EasyTracker.getTracker().sendEvent("first screen", "fly-feature", "tap", (Long) null);
        startActivity(new Intent(this, FlyActivity.class));
    }

    public void showFilterActivity() {
    	EasyTracker.getTracker().sendEvent("first screen", "filter", "tap", (Long) null);
        Intent intent = new Intent(this, SearchUsersActivity.class);
        startActivityForResult(intent, ACTIVITY_CODE_FILTER);
    }
	
	/**
	 * For an activated account, codes 0 and 1 choose the background and arrow. Any other code
	 * keeps the previous drawables but still sets the fallback text. An inactive account always
	 * gets the red create-profile label.
	 */
	private void updateVisibilityState(int visibilityState) {
		if (Prefs.getBooleanProperty("profile_is_activated")) {
			switch (visibilityState) {
			case 0: 
				tvVisibilityState.setBackgroundResource(R.drawable.dashboard_visible_on_bg);
				tvVisibilityState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dashboard_arrow_visible, 0, 0, 0);
				break;
			case 1:
				tvVisibilityState.setBackgroundResource(R.drawable.dashboard_visible_off_bg);
				tvVisibilityState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dashboard_arrow_invisible, 0, 0, 0);
				break;
			}
			tvVisibilityState.setText(getVisibilityModeText(visibilityState));	
		} else {
			tvVisibilityState.setBackgroundResource(R.drawable.dashboard_create_label_background_red); 
			tvVisibilityState.setText(R.string.create_profile);
			tvVisibilityState.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		}
	}

	@Override
	public void onEventMainThread(MessagesArrivedEvent event) {
		super.onEventMainThread(event);
		updateNewMessagesCount();
	}

	@Override
	public void onEventMainThread(MessagesReadEvent event) {
		super.onEventMainThread(event);
		updateNewMessagesCount();
	}
	
	/**
	 * A circle change forces a circle reload. If a refresh is running, the request is recorded and
	 * handled when that refresh finishes.
	 */
	public void onEventMainThread(CirclesUpdatedEvent event) {
		updateHorizontalLists(true);
	}
	
	/**
	 * Clears and rebuilds every row, alternating sides: nearby false, friends true, interests
	 * false, then circles continuing the alternation. The callback runs once the rows exist,
	 * either at once for an inactive account or after the circle request returns, even when that
	 * request fails.
	 */
	private void loadHorizontalLists(final Runnable onListsInitializedCallback) {
		contentContainer.removeAllViews();
		mPeopleLists.clear();
		boolean scroll = false;
		
		NearbyUsersList ul = new NearbyUsersList();
		mPeopleLists.add(ul);
		addPeopleList(ThemeHelper.getDrawableResId(ThemeHelper.DASHBOARD_NEARBY_LIST_BUTTON), 
				getString(R.string.nearby), ul, new Runnable() {
			@Override
			public void run() {
				startActivity(UsersActivity.getStartIntent(DashboardActivity.this, UsersCloseFragment.class));
			}
		}, scroll);
		
		scroll = !scroll;
		if (!Prefs.getBooleanProperty("profile_is_activated")) {
			// An inactive account gets only the nearby row, which is why the circle reconcile
			// requires at least two rows.
			onListsInitializedCallback.run();
		} else {
			MutualUsersList ul2 = new MutualUsersList();
			mPeopleLists.add(ul2);
			addPeopleList(ThemeHelper.getDrawableResId(ThemeHelper.DASHBOARD_FRIENDS_LIST_BUTTON), 
					getString(R.string.friends), ul2, new Runnable() {
				@Override
				public void run() {
					startActivity(UsersActivity.getStartIntent(DashboardActivity.this, UsersMutualFragment.class));
				}
			}, scroll);
			scroll = !scroll;
			
			InterestsUsersList ul3 = new InterestsUsersList();
			mPeopleLists.add(ul3);
			addPeopleList(ThemeHelper.getDrawableResId(ThemeHelper.DASHBOARD_INTERESTS_LIST_BUTTON),
					getString(R.string.interests), 
					ul3, 
					new Runnable() {
				@Override
				public void run() {
					// The stored interests filter is seeded from the profile's interests only when
					// none has been saved yet.
					List<String> arrayFromPrefs = Prefs.loadArray("interests_filter_array");
					if (arrayFromPrefs == null && profile != null && (profile.interests != null && profile.interests.length > 0)) {
						Prefs.saveArray(Arrays.asList(profile.interests), "interests_filter_array");
					}
					startActivity(UsersActivity.getStartIntent(DashboardActivity.this, UsersInterestsFragment.class));
				}
			}, scroll);
			
			scroll = !scroll;
			
			// The next side is copied into a final local so the circle callback can continue the
			// alternation.
			final boolean lastScroll = scroll;
			api.getCircles(new ApiCallbackWithCodesProcessing<List<CircleModel>>(DashboardActivity.this) {

				@Override
				public void callback(ApiResult<List<CircleModel>> result) {
					super.callback(result);
					if (result.result != null) {
						boolean scroll = lastScroll;
						for (final CircleModel circle : result.result) {
							CircleUsersList ul = new CircleUsersList(circle);
							mPeopleLists.add(ul);
							int icon;
							if (circle.system) {
								icon = ThemeHelper.getDrawableResId(ThemeHelper.DASHBOARD_SYSTEM_LIST_BUTTON);
							} else {
								icon = ThemeHelper.getDrawableResId(ThemeHelper.DASHBOARD_CIRCLE_LIST_BUTTON);							
							}
							addPeopleList(icon, circle.name, ul, new Runnable() {
								@Override
								public void run() {
									Intent intent = UsersActivity.getStartIntent(DashboardActivity.this, UsersCircleFragment.class,
											UsersCircleFragment.getArguments(circle.name, circle.system));
					    			startActivity(intent);
								}
							}, scroll);
							
							if (!scroll) {
								scroll = true;
							} else {
								scroll = false;
							}
							
						}
					} 
					onListsInitializedCallback.run();
				}});
		}		
	}

	/**
	 * Refreshes the rows one of three ways: reconcile circles when a reload is pending, rebuild
	 * everything when there are no rows or the activation state changed, or simply reload each
	 * existing row. A call made while another refresh runs only records a pending circle reload.
	 */
	private void updateHorizontalLists(boolean reloadCircles) {
		if (reloadCircles) {
			mReloadCircles = reloadCircles;
		}
		if (listsUpdateInProgress) {
			return;
		}
		listsUpdateInProgress = true;
		
		// The anonymous object holds the countdown shared by the runnable r and update. r is
		// handed to each row's updateList and runs once per row from afterItemsLoaded.
		new Object() {
			int count;
			// called once per list; the update is finished when all lists have reported
			Runnable r = new Runnable() {

					@Override
					public void run() {
						// With five rows the count goes 5 to 0. Only at 0 is the in-progress flag
						// cleared, and a circle reload recorded meanwhile starts one more pass.
						--count;
						if (count == 0) {
							listsUpdateInProgress = false;
							if (mReloadCircles) {
								updateHorizontalLists(false);
							}
						}
					}
			};
			void update() {
				
				if (mReloadCircles) {
					mReloadCircles = false;
					// Without the friends row there are no circle rows to reconcile, so the reload
					// is dropped and the method falls through to the plain refresh below.
					if (mPeopleLists.size() < 2) { // not Closest and Friends
						listsUpdateInProgress = false;
					} else {
					
					api.getCircles(new ApiCallbackWithCodesProcessing<List<CircleModel>>(DashboardActivity.this) {

						@Override
						public void callback(ApiResult<List<CircleModel>> result) {
							super.callback(result);
							if (result.result != null) {
								// circles start after Closest, Friends and Interests
								int index = 3;
								for (final CircleModel circle : result.result) {
									CircleUsersList ul = null;
									// A row at this index is kept when its circle name matches the
									// server's circle at the same position; otherwise it is
									// replaced. The cast relies on every row from index 3 on being
									// a CircleUsersList.
									if (index < mPeopleLists.size()) {
										ul = (CircleUsersList) mPeopleLists.get(index);
									}
									if (ul == null || !ul.circle.name.equals(circle.name)) {
										
										if (ul != null) {
											mPeopleLists.remove(index);
										}
										
										// For example, rows [nearby, friends, interests, A, B] and
										// server circles [A, C] keep A, replace B with a new C
										// row, and leave no extra rows to trim.
										ul = new CircleUsersList(circle);
										mPeopleLists.add(index, ul);
										int icon;
										if (circle.system) {
											icon = ThemeHelper.getDrawableResId(ThemeHelper.DASHBOARD_FRIENDS_LIST_BUTTON);
										} else {
											icon = ThemeHelper.getDrawableResId(ThemeHelper.DASHBOARD_CIRCLE_LIST_BUTTON);							
										}

										addPeopleList(icon, circle.name, ul, new Runnable() {
											@Override
											public void run() {
												Intent intent = UsersActivity.getStartIntent(DashboardActivity.this, UsersCircleFragment.class,
														UsersCircleFragment.getArguments(circle.name, circle.system));
								    			startActivity(intent);
											}
										}, index % 2 != 0);
									
									}
									++index;
								}
								
								// Rows beyond the server's circles belong to deleted circles and
								// are dropped.
								while (index < mPeopleLists.size()) {
									mPeopleLists.remove(index);
								}

								// Views are re-added from mPeopleLists so the screen order follows
								// the list after the replacements.
								contentContainer.removeAllViews();
								for (UsersList ul: mPeopleLists) {
									contentContainer.addView(ul.getRoot());
								}
							}
			
							// The countdown is set after the reconcile, so it covers every row
							// including new ones, and each row is reloaded. If the circle request
							// fails, the rows are still reloaded.
							count = mPeopleLists.size();
							for (UsersList ul: mPeopleLists) {
								ul.updateList(r);
							}
							
						}});
					// The reconcile above refreshes every row, so the plain refresh below is skipped.
					return;
					}
				}
				
				// A full rebuild runs when no rows exist yet or the activation state has changed
				// since the rows were built.
				if (mPeopleLists.isEmpty() || mActivatedAccount != Prefs.getBooleanProperty("profile_is_activated")) { 
					loadHorizontalLists(new Runnable() {

						@Override
						public void run() {
							contentContainer.removeAllViews();
							for (UsersList ul: mPeopleLists) {
								contentContainer.addView(ul.getRoot());
							}

							count = mPeopleLists.size();
							// The activation state is recorded only after the rebuild, so a change
							// during the rebuild triggers another one on the next call.
							mActivatedAccount = Prefs.getBooleanProperty("profile_is_activated");

							for (UsersList ul: mPeopleLists) {
								ul.updateList(r);
							}
						}});
				} else {
				
					count = mPeopleLists.size();
					for (UsersList ul: mPeopleLists) {
						ul.updateList(r);
					}
				}
			}
		}.update();
	}

	/**
	 * Builds a row's title view on the left or right layout; the icon and the label both run the
	 * row's more-action.
	 */
	private View getPeopleListTitle(int icon, String label, boolean left, final Runnable moreButtonAction) {
		int layoutRes = left ? R.layout.item_dashboard_people_list_left : R.layout.item_dashboard_people_list_right;
		View v = getLayoutInflater().inflate(layoutRes, null);
		View.OnClickListener c = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moreButtonAction.run();
			}
		};
		((AQuery)aq.id(v.findViewById(R.id.btn)).image(icon)).clicked(c);
		((AQuery) aq.id(v.findViewById(R.id.tvLabel))).clicked(c);
		((AQuery) aq.id(v.findViewById(R.id.tvLabel)).text(label)).typeface(FontsHelper.robotoRegular());  
		// The title container is half the window width plus 40 dp; for example, a 720 px window at
		// density 2 gives 360 + 80 = 440 px.
		int w = (int) (LayoutHelper.getWindowWidth() / 2 + 40 * getResources().getDisplayMetrics().density);
		v.findViewById(R.id.innerContainer).getLayoutParams().width = w;
		return v;
	}

	/**
	 * The title goes on the side opposite the scroll end. init inflates the row without attaching
	 * it, so the caller adds getRoot() to the container.
	 */
	private void addPeopleList(int icon, String label, UsersList usersList, Runnable moreButtonAction, boolean scrollToEnd) {
		View titleView = getPeopleListTitle(icon, label, !scrollToEnd, moreButtonAction);
		usersList.init(getLayoutInflater(), contentContainer, titleView, moreButtonAction, scrollToEnd);
	}	
	
	/**
	 * Holds the call that turns off both the enter and exit animations, so recreate can use it
	 * around the restart.
	 */
	private static final class OverridePendingTransition {
		static void invoke(Activity activity) {
			activity.overridePendingTransition(0, 0);
		}
	}

    /**
     * Rebuilds the screen by starting this activity's own intent with no animation and finishing
     * this one. Transitions are cancelled both after the start and after the finish so the swap is
     * not animated.
     */
    @Override
    public void recreate() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        if (Build.VERSION.SDK_INT >= 5) OverridePendingTransition.invoke(DashboardActivity.this);            
        finish();
        if (Build.VERSION.SDK_INT >= 5)  OverridePendingTransition.invoke(DashboardActivity.this);            
    }
	
	/**
	 * Non-cancelable share prompt. It loads the profile id when created, so a tap on share usually
	 * already has an id to put in the message.
	 */
	public static class ShareDialog extends IamDialogFragment {
	
		private String profileId;

		@Inject
	    private Api api;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(false);
			api.getMyProfile(new ApiCallback<Profile>() {

				@Override
				public void callback(ApiResult<Profile> result) {
					if (result.result != null) {
						profileId = result.result.id;
					}
				}});
		}
		
		@Override  
		public View onCreateView(LayoutInflater inflater, ViewGroup container,  
				Bundle savedInstanceState) {  
			final View root = inflater.inflate(R.layout.dialog_share, container, false);

			getDialog().setTitle(R.string.share_dialog_title);
			
			root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShareDialog.this.dismiss();
				}
				
			});
			root.findViewById(R.id.btnRemindLater).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// "Remind later" schedules the prompt 259,200,000 ms (three days) ahead, and
					// onResume checks that time.
					Prefs.addLongProperty("PREFS_NEXT_TIME_TO_SHOW_SHARE_DIALOG", System.currentTimeMillis() + 
							1000L * 60 * 60 * 24 * 3);
					ShareDialog.this.dismiss();
				}
				
			});
			root.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {

				private void share(String id) {
					String body = getString(R.string.share_body, id);
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							getString(R.string.share_subject));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(emailIntent,
							getString(R.string.title_share)));				
				}

				@Override
				public void onClick(View v) {
					// If the id has not arrived yet it is fetched again, and the chooser opens
					// from that callback before the dialog is dismissed.
					if (profileId == null) {
						api.getMyProfile(new ApiCallback<Profile>() {

							@Override
							public void callback(ApiResult<Profile> result) {
								if (result.result != null) {
									final String id = result.result.id;
									share(id);
								} 
								// The dialog is dismissed even when the second request fails, in
								// which case nothing is shared.
								ShareDialog.this.dismiss();
							}});
					} else {
						share(profileId);
						ShareDialog.this.dismiss();
					}
				}
				
			});
			
			return root;
		}
	}

	/**
	 * Non-cancelable rating prompt; the comment button opens the store page for this package, and
	 * both buttons dismiss the dialog.
	 */
	public static class VoteDialog extends IamDialogFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(false);
		}
		
		@Override  
		public View onCreateView(LayoutInflater inflater, ViewGroup container,  
				Bundle savedInstanceState) {  
			final View root = inflater.inflate(R.layout.dialog_vote, container, false);

			getDialog().setTitle(R.string.vote);
			
			root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					VoteDialog.this.dismiss();
				}
				
			});
			root.findViewById(R.id.btnComment).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No activity means the fragment is detached, so the store is not opened but
					// the dialog is still dismissed.
					if (getActivity() != null) {
						try {
							getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.getContext().getPackageName())));
						} catch (ActivityNotFoundException e) {
							// No app handles the market: scheme.
						}
					}
					VoteDialog.this.dismiss();
				}
				
			});
			
			return root;
		}
	}	

	/**
	 * Non-cancelable prompt shown by checkGps; OK opens the system location settings and Cancel
	 * just closes it.
	 */
	public static class LocationDialog extends IamDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    setCancelable(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setMessage(R.string.location_gps_turned_off_alert)
		           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
		            	   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		               }
		           })
		           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
		            	   dialog.cancel();
		               }
		           });
		    return builder.create();
		}
	}
	
	/**
	 * One horizontal people row. A subclass implements loadItems and must end each load in
	 * afterItemsLoaded, because that method runs the callback the refresh countdown waits for.
	 */
	private abstract class UsersList {

		/**
		 * At most ten people are shown per row, followed by a "more" item.
		 */
		protected static final int MAX_ITEMS_TO_SHOW = 10;

		/**
		 * Adapter-backed entries: up to ten people plus a trailing more item with a null user.
		 */
		protected ArrayList<DashboardPeopleAdapterModel> mItems = new ArrayList<DashboardPeopleAdapterModel>();
		/**
		 * Ids of every loaded user, not just the shown ten, so the detail screen can page through
		 * the whole list.
		 */
		protected ArrayList<String> mOriginalIds = new ArrayList<String>();
		protected HorizontalListView mListView;
		protected DashboardPeopleAdapter mAdapter;
		protected View mRootView = null;

		private Runnable mCallback;

		protected Runnable mMoreButtonAction;

		protected ViewGroup mParent;

		protected ProgressBar progressBar;

		protected View titleButton;

		protected boolean mScrollToEnd;

		public View getRoot() {
			return mRootView;
		}
		
		/**
		 * Must run before updateList, because it creates the adapter, list view, progress bar and
		 * title button that afterItemsLoaded uses.
		 */
		protected void init(LayoutInflater layoutInflater, ViewGroup parent, View titleView, Runnable moreButtonAction, boolean scrollToEnd) {
			mMoreButtonAction = moreButtonAction; 
			mRootView = layoutInflater.inflate(R.layout.dashboard_people_fragment, parent, false);
			mListView = (HorizontalListView) mRootView.findViewById(R.id.listView);

			mAdapter = new DashboardPeopleAdapter(DashboardActivity.this, mItems);
			mScrollToEnd = scrollToEnd;
			mAdapter.setLeftView(titleView);
			// The list scrolls right-to-left when the row is not scrolling to the end, and the
			// adapter is told the same side.
			mListView.mScrollRightToLeft = !mScrollToEnd;
			mAdapter.setSide(mScrollToEnd);
			progressBar = (ProgressBar) titleView.findViewById(R.id.progressBar);
			
			titleButton = titleView.findViewById(R.id.btn);
			
			mListView.setAdapter(mAdapter);
			
			mParent = parent;
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		           DashboardPeopleAdapterModel item = (DashboardPeopleAdapterModel) mListView.getItemAtPosition(position);
		           // A null user marks the trailing more item, which runs the row's more-action
		           // instead of opening a profile.
		           if (item.user == null) {
		        	   item.moreButtonAction.run();
			       } else {
			    	   User su = item.user;
			    	   Intent intent = new Intent(DashboardActivity.this, OneUserActivity.class);
			    	   intent.putExtra("userId", su.id);
			    	   ArrayList<String> ids = new ArrayList<String>(mOriginalIds);
						// prefetch profiles:
						int index = ids.indexOf(su.id);
						// Prefetch takes up to two ids on each side of the tapped user. For
						// example, index 5 of 20 requests ids 3 to 7, and index 0 requests ids 0
						// to 2.
						int fromIndex = Math.max(index-2, 0);
						int toIndex = Math.min(index+3, ids.size());
						
						api.getUsersProfiles(ids.subList(fromIndex, toIndex), null);

						intent.putExtra("ids", ids);
						addExtras(intent);
						startActivity(intent);
			       }
		        }
			});
		}

		public int itemsCount() {
			return mItems.size();
		}

		protected void addExtras(Intent intent) {
		}

		protected abstract void loadItems();
		
		/**
		 * Fills the row from a loaded list and then reports to the refresh countdown. It removes
		 * entries past the tenth from the list passed in, so callers must not rely on that list
		 * afterwards.
		 */
		protected void afterItemsLoaded(List<User> users) {
			progressBar.setVisibility(View.GONE);
			if (!users.isEmpty()) {
				if (mScrollToEnd) {
					titleButton.setBackgroundResource(R.drawable.dashboard_people_line_right);
				} else {
					titleButton.setBackgroundResource(R.drawable.dashboard_people_line_left);
				}
			} else {
				// An empty row loses its connecting line and gets no more item.
				titleButton.setBackgroundDrawable(null);
			}
			
			// All ids are recorded before the list is cut to ten.
			mOriginalIds.clear();
			for (User u: users) {
				mOriginalIds.add(u.id);
			}

			mItems.clear();
			
			for (int i = users.size()-1; i >= MAX_ITEMS_TO_SHOW; --i) {
				users.remove(i);
			}
			
			for (User user : users) {
				mItems.add(new DashboardPeopleAdapterModel(user, null, R.layout.item_dashboard_people));
			}
			if (!users.isEmpty()) {
				mItems.add(new DashboardPeopleAdapterModel(null, mMoreButtonAction, R.layout.item_dashboard_list_more));
			}
			
			mAdapter.notifyDataSetChanged();
			
			// The countdown runs here for both empty and filled results; a load that never reaches
			// this method leaves listsUpdateInProgress set.
			mCallback.run();

			mAdapter.notifyDataSetChanged();
		}


		public void updateList(Runnable callback) {
			mCallback = callback;
			loadItems();
		}

		/**
		 * Entries whose user appears in the changed list are either removed, when the user is
		 * banned, or given the new user object. The adapter is notified only when a user object
		 * was replaced.
		 */
		public void onUsersChanged(List<User> changedUsers) {
			boolean dataChanged = false;
			Iterator<DashboardPeopleAdapterModel> i = mItems.iterator();
			while (i.hasNext()) {
				DashboardPeopleAdapterModel item = i.next();
				if (item.user != null) {
					User newUser = UserHelper.findUserInList(changedUsers, item.user);
					if (newUser != null) {
						if (newUser.ban) {
							i.remove();
						} else {
				        	item.user = newUser;
					        dataChanged = true;
						}
					} 
				}
			}
			if (dataChanged) {
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	public class NearbyUsersList extends UsersList {
		
		/**
		 * 15 * 60 = 900, passed to the database query as its time interval.
		 */
		private static final int MAX_TIME_INTERVAL_USERS_LOADED_FROM_SERVER = 15 * 60;

		private boolean lastPageFromServer;
		/**
		 * Becomes true once a server search for close users returns nothing. While it is true, an
		 * empty database result does not trigger another search.
		 */
		private boolean reallyEmpty = false;

		public NearbyUsersList() {
			super();
		}

		@Override
		protected void loadItems() {
			api.getNearbyUsersFromDb(false, 0, true, 50.0F, MAX_TIME_INTERVAL_USERS_LOADED_FROM_SERVER, 
	                  new ApiCallbackWithCodesProcessing<PaginatedSearchResult<User>> (DashboardActivity.this){
				
				@Override
				public void callback(ApiResult<PaginatedSearchResult<User>> result) {
					super.callback(result);

					if (result.result != null && !result.result.items.isEmpty()) {
						afterItemsLoaded(result.result.items);
						
						reallyEmpty = false;
					} else {
						// An empty database result shows an empty row at once. The server search
						// that may follow only updates reallyEmpty and does not refill the row.
						afterItemsLoaded(new ArrayList<User>());
						if (!reallyEmpty) {
							api.searchCloseUsers(false, 0, true, new ApiCallback<PaginatedSearchResult<User>>() {

								@Override
								public void callback(
										ApiResult<PaginatedSearchResult<User>> result_all) {
									if (result_all.result != null) {
										if (result_all.result.items.isEmpty()) {
											
											reallyEmpty = true;
										}
									}
								}
							});
						}
					}
				}
			});
		}

		@Override
		protected void addExtras(Intent intent) {
			super.addExtras(intent);
			// The detail screen receives lastPageFromServer, whose value is always false here, and
			// a search page of 1.
			intent.putExtra("lastPageFromServer", lastPageFromServer);
			intent.putExtra("search_page", 1);
		}
	}
	
	public class MutualUsersList extends UsersList {

		public MutualUsersList() {
			super();
		}

		@Override
		protected void loadItems() {
			api.getMutualUsers(false, new ApiCallbackWithCodesProcessing<List<User>>(DashboardActivity.this) {

				@Override
				public void callback(ApiResult<List<User>> result) {
					super.callback(result);
					if (result.result != null) {
						afterItemsLoaded(result.result);
					} else {
						afterItemsLoaded(new ArrayList<User>());
					}
				}				
			});
		}
	}
	
	public class InterestsUsersList extends UsersList {

		private Collection<String> interests = null;

		public InterestsUsersList() {
			super();
		}
		
		@Override
		protected void loadItems() {
			// Interests come from the cached profile when there is one, or else from a fresh
			// profile request. Null interests become an empty list.
			if (profile != null) {
				interests = Arrays.asList(profile.interests != null ? profile.interests : new String[0]);
				loadItemsInternal();
			} else {
				api.getMyProfile(true, new ApiCallback<Profile>() {

					@Override
					public void callback(ApiResult<Profile> result) {
						if (result.result != null) {
							interests = Arrays.asList(result.result.interests != null ? result.result.interests : new String[0]);
							loadItemsInternal();
						} else {
							// A failed profile request reports an empty row, so the countdown still
							// advances.
							afterItemsLoaded(new ArrayList<User>());
						}
						
					}});
			}
		}

		protected void loadItemsInternal() {
			// With no interests the row is reported empty without a request.
			if (interests.size() == 0)  {
				afterItemsLoaded(new ArrayList<User>());
				return;
			}
			// interestsFilterChanged decides the third argument from the same interests, so a
			// changed filter is reflected in the request.
			api.getInterestsUsersFromDb(interests, 0, InterestsHelper.interestsFilterChanged(interests), new ApiCallbackWithCodesProcessing<PaginatedSearchResult<User>>(DashboardActivity.this) {

				@Override
				public void callback(ApiResult<PaginatedSearchResult<User>> result) {
					super.callback(result);
					if (result.result != null && !result.result.items.isEmpty()) {
						afterItemsLoaded(result.result.items);
					} else {
						afterItemsLoaded(new ArrayList<User>());
					}
				}				
			});
		}
	}

	public class CircleUsersList extends UsersList {
		private CircleModel circle;
		
		public CircleUsersList(CircleModel circle) {
			super();
			this.circle = circle;
		}
		
		@Override
		protected void loadItems() {
			// Loads the members of the circle this row was created for, reporting an empty row on
			// a null result.
			api.getUsersInCircle(circle.name, new ApiCallbackWithCodesProcessing<List<User>>(DashboardActivity.this) {

				@Override
				public void callback(ApiResult<List<User>> result) {
					super.callback(result);
					if (result.result != null) {
						afterItemsLoaded(result.result);
					} else {
						afterItemsLoaded(new ArrayList<User>());
					}
				}
			});
		}
	}

	/**
	 * Passes changed users to each row so bans and profile edits show without reloading the rows.
	 */
	@Override
	protected void onUsersChanged(List<User> changedUsers) {
		for (UsersList ul: mPeopleLists) {
			ul.onUsersChanged(changedUsers);
		}
	}

	@Override
	protected void onMyProfileChanged(Profile newProfile) {
		updateMyProfile(newProfile);
		// The rows are rebuilt only when activation has flipped, because an activated account
		// shows more rows than an inactive one.
		if (mActivatedAccount != Prefs.getBooleanProperty("profile_is_activated")) {
			updateHorizontalLists(false);
		}
		// Rebuilds the menu so the share item follows the new activation state.
		invalidateOptionsMenu();
	}
}

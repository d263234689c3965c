/*
 * Runs the screen where the user edits their own profile. getProfile fetches the profile through
 * api.getMyProfile and fills the text fields, sex radios, birthday label, spinners, interest chips
 * and wall preview. The Done buttons call saveProfile, which compares each view's value with the
 * loaded profile, writes it into that object, logs a Flurry event per tracked change, and posts
 * the profile only if something changed. Sub-screens for photos, interests, deleting an interest
 * and the wall are started for a result; onActivityResult then reloads the profile or rebuilds the
 * wall. profile, profileChanged, selectedBirthday, wallRequestId and the two height arrays are the
 * state shared between these paths.
 */
package ru.ralvavio.iam;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.events.FeedCommentsChangedEvent;
import ru.ralvavio.iam.events.WallUpdatedEvent;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.CommentsHelper;
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.ShowcaseHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.DatepickerDialogFragment;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;
import ru.ralvavio.iam.widget.IamScrollView;
import ru.ralvavio.iam.widget.IamToastImage;

/**
 * Profile editing activity
 * 
 */
public class ProfileEditActivity extends IamActivity implements DatepickerDialogFragment.OnDatepickerDialogResultListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each value
     * must differ from the others in this class, or results would be routed to the wrong case.
     */
    private static final int DELETE_INTEREST = 8;
    static final private int EDIT_INTERESTS = 5;
    private static final int EDIT_PHOTOS = 6;
    private static final int EDIT_WALL = 10;
    private static final String TAG = "-TAG- " + ProfileEditActivity.class.getName();
    @Inject
    private Api api;
    /**
     * The two URIs are only written to the saved instance state and read back from it in onCreate,
     * so they survive recreation of the activity.
     */
    private Uri mImageCaptureUri;
    private Uri mSaveImageUri;
    private AQuery aq;
    /**
     * The profile as most recently returned by getProfile, including null. saveProfile writes the
     * edited values straight into this object before sending it.
     */
    private Profile profile;

    /**
     * Month convention differs by caller: showBirthdayDialog stores a zero-based month for the
     * picker, while onDatepickerDialogResult and getProfile store the calendar month (1 to 12).
     */
    private Integer myYear;
    private Integer myMonth;
    private Integer myDay;
    DatePickerDialog.OnDateSetListener ondate;
    /**
     * Set only when a picked date passes the age check. A later getProfile reload replaces
     * profile.birthday, but saveProfile compares against this value and reapplies the pick.
     */
    private String selectedBirthday = null;
    @InjectView(R.id.etName)
    TextView etName;
    @InjectView(R.id.etProfession)
    TextView etProfession;
    @InjectView(R.id.etAbout)
    TextView etAbout;
    @InjectView(R.id.tvBirthday)
    TextView tvBirthday;
    @InjectView(R.id.tvStatus)
    TextView tvStatus;
    @InjectView(R.id.etStatus)
    EditText etStatus;
    @InjectView(R.id.ibProfileStatus)
    ImageButton ibProfileStatus;
    @InjectView(R.id.rlStatus)
    RelativeLayout rlStatus;
    @InjectView(R.id.btnDoneHard)
    private Button btnDoneHard;
    @InjectView(R.id.btCamera)
    Button btCamera;
    @InjectView(R.id.ivAvatar)
    private ImageButton ivAvatar;

    /**
     * fakeHeightArray is indexed by centimetres and holds the display label for that height.
     * heightArray holds the distinct labels in order, with the "not set" entry at position 0.
     */
    private String[] fakeHeightArray;
    private ArrayList<String> heightArray = new ArrayList<String>();

    @InjectView(R.id.spinnerFigure)
    private IcsSpinner spinnerFigure;
    @InjectView(R.id.spinnerWeight)
    private IcsSpinner spinnerWeight;
    @InjectView(R.id.spinnerHeight)
    private IcsSpinner spinnerHeight;
    /**
     * Window width, used to size the avatar and passed as the target size for the rounded photo.
     */
    private int screenWidth;
    @InjectView(R.id.pbUserPhotoLoading)
    private ProgressBar pbUserPhotoLoading;
    /**
     * The avatar URL is captured on the first non-null load only. Later reloads after photo
     * editing keep this baseline, so saveProfile can tell whether a picture was added, deleted or
     * changed.
     */
    private boolean profileLoaded;
    private String originalAvatar;
    /**
     * Set by the status toggle, the date picker and the comparisons in saveProfile. It decides
     * whether saveProfile posts to the server or just finishes.
     */
    private boolean profileChanged = false;
    /**
     * The interest whose delete screen was opened last, read back in onActivityResult.
     */
    private String deleteInterest;
    private IamProgressDialogFragment dialog;
    private ImageButton ibVisible;
    private TextView tvInvisibleLabel;
    private TextView tvVisibleLabel;
    @InjectView(R.id.mainContentContainer)
    private IamScrollView scrollView;
    @InjectView(R.id.ivBackground)
    private ImageView ivBackground;
    @InjectView(R.id.llWallItemsContainer)
    LinearLayout llWallItemsContainer;
    @InjectView(R.id.flWall)
    FrameLayout flWall;

    /**
     * Items from the latest rendered wall result. The comments-changed event handler uses it to
     * decide whether a reload is needed.
     */
    private List<FeedItem> feeds;
    private static final int ADD_WALL_MESSAGE = 9;
    private View.OnClickListener allEventsClickListener;
    /**
     * Incremented by each fillWall call. Callbacks compare it with their own captured id, so only
     * the newest request renders. Example: fillWall(true) takes id 1, then fillWall(false) takes
     * id 2; when result 1 arrives, 1 != 2 and it is dropped.
     */
    private int wallRequestId;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit_activity);

        // The tutorial overlay is shown only while the "showcase5" preference key is absent.
        if (!Prefs.containsKey("showcase5")) {
            //showcase
            final ShowcaseHelper mShowcase = new ShowcaseHelper(this, 5);
            mShowcase.show();
        }

        aq = new AQuery(getBaseContext());

        // On recreation, the URIs stored by onSaveInstanceState are restored.
        if (savedInstanceState != null) {
            mImageCaptureUri = (Uri) savedInstanceState.getParcelable("mImageCaptureUri");
            mSaveImageUri = (Uri) savedInstanceState.getParcelable("mSaveImageUri");
        }
        final IamToastImage toast = new IamToastImage(App.getContext());

        ibVisible = (ImageButton) findViewById(R.id.ibVisible);
        // The selected state means hidden: saveProfile turns it into visible = 0, and unselected
        // into visible = 1. The white label follows the same mapping that getProfile applies on
        // load. Nothing is sent until Done.
        ibVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ibVisible.isSelected()) {
                    ibVisible.setSelected(false);
                    toast.show("visible_off");

                    tvInvisibleLabel.setTextColor(getResources().getColor(R.color.white));
                    tvVisibleLabel.setTextColor(getResources().getColor(R.color.little_white));
                } else {
                    ibVisible.setSelected(true);
                    toast.show("visible_on");

                    tvInvisibleLabel.setTextColor(getResources().getColor(R.color.little_white));
                    tvVisibleLabel.setTextColor(getResources().getColor(R.color.white));
                }
            }

        });

        screenWidth = LayoutHelper.getWindowWidth();

        // The avatar's height is set to the screen width minus its horizontal margins, so it is as
        // tall as the width available to it. Example: 720 px screen with 16 px margins on each
        // side gives 720 - 32 = 688 px.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivAvatar.getLayoutParams();
        int dp = lp.leftMargin + lp.rightMargin;
        ivAvatar.getLayoutParams().height = screenWidth - dp;

        TextView tvNameLabel = (TextView) findViewById(R.id.tvNameLabel);
        tvNameLabel.setTypeface(FontsHelper.robotoBlack());
        TextView tvSexLabel = (TextView) findViewById(R.id.tvSexLabel);
        tvSexLabel.setTypeface(FontsHelper.robotoBlack());
        TextView tvBirthdayLabel = (TextView) findViewById(R.id.tvBirthdayLabel);
        tvBirthdayLabel.setTypeface(FontsHelper.robotoBlack());
        tvInvisibleLabel = (TextView) findViewById(R.id.tvInvisibleLabel);
        tvVisibleLabel = (TextView) findViewById(R.id.tvVisibleLabel);
        tvInvisibleLabel.setTypeface(FontsHelper.robotoBlack());
        tvVisibleLabel.setTypeface(FontsHelper.robotoBlack());

        TextView tvLookHeight = (TextView) findViewById(R.id.tvLookHeight);
        tvLookHeight.setTypeface(FontsHelper.robotoBlack());
        TextView tvLookWeight = (TextView) findViewById(R.id.tvLookWeight);
        tvLookWeight.setTypeface(FontsHelper.robotoBlack());
        TextView tvLookFigure = (TextView) findViewById(R.id.tvLookFigure);
        tvLookFigure.setTypeface(FontsHelper.robotoBlack());

        // Content stays hidden behind the loading view until the getProfile callback calls
        // hideLoadingShowContent.
        LayoutHelper.hideContentShowLoading(this);

        // Actionbar
        LayoutInflater inflator = LayoutInflater.from(this);
        View actionBar = inflator.inflate(R.layout.profile_action_bar, null);
        ActionBar ab = getSupportActionBar();
        ab.setCustomView(actionBar);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Saving needs a loaded profile, so a tap before the first successful load does nothing.
        View.OnClickListener doneClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profile != null) {
                    saveProfile();
                }
            }

        };

        actionBar.findViewById(R.id.btnDone).setOnClickListener(doneClick);
        btnDoneHard.setOnClickListener(doneClick);

        // This is the only call that passes true, which fills every field. Later reloads pass
        // false so that unsaved edits in the views are kept.
        getProfile(true);
        
        // The soft keyboard follows the status field's focus: it is shown when focus is gained and
        // hidden when focus is lost.
        etStatus.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    imm.showSoftInput(etStatus, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(etStatus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // Toggles the status between display and edit mode
        View.OnClickListener statusClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Display mode copies profile.status into the edit box and focuses it. The other
                // branch commits the edit box back into profile.status and sets profileChanged
                // only if the text differs. Both branches read profile, so they expect it to be
                // loaded.
                if (tvStatus.getVisibility() == View.VISIBLE) {
                    aq.id(etStatus).text(profile.status);
                    tvStatus.setVisibility(View.INVISIBLE);
                    etStatus.setVisibility(View.VISIBLE);
                    etStatus.requestFocus();
                } else {
                    // TextUtils.equals treats two nulls as equal but null and "" as different, so
                    // clearing a null status still counts as a change.
                    if (!TextUtils.equals(profile.status, etStatus.getText().toString())) {
                        profileChanged = true;
                    }
                    profile.status = etStatus.getText().toString();
                    aq.id(tvStatus).text(profile.status);
                    tvStatus.setVisibility(View.VISIBLE);
                    etStatus.setVisibility(View.INVISIBLE);
                    etStatus.clearFocus();
                }
            }
        };
        ibProfileStatus.setOnClickListener(statusClickListener);
        rlStatus.setOnClickListener(statusClickListener);
        tvBirthday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBirthdayDialog();
            }

        });

        // The avatar and the camera button both open the photo editor with EDIT_PHOTOS. An OK
        // result triggers getProfile(false).
        ivAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ProfileEditActivity.this, ProfileEditPhotoActivity.class), EDIT_PHOTOS);
            }

        });

        btCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ProfileEditActivity.this, ProfileEditPhotoActivity.class), EDIT_PHOTOS);
            }

        });
        
        // Opens the full wall for this profile's id. Returning with EDIT_WALL rebuilds the preview
        // from the local database.
        allEventsClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(ProfileEditActivity.this, UserWallActivity.class);
                intent.putExtras(UserWallActivity.getIntentExtras(profile.id));
                startActivityForResult(intent, EDIT_WALL);
            }
        };
        
        llWallItemsContainer.setOnClickListener(allEventsClickListener);
    }
    
    
    /**
     * Clears the preview and claims a new request id. It adds the add-message header only when the
     * profile has a non-null first photo, then requests page 0 of the wall. The flag chooses
     * loadWallFeedList or loadWallFeedListFromDB; the arguments are the same for both.
     */
    private void fillWall(boolean loadCommentsAndLikes) {
    	llWallItemsContainer.removeAllViews();
    	// Pre-increment, so the captured id equals the field's new value. Any earlier callback now
    	// holds a smaller id.
    	final int requestId = ++wallRequestId;
    	LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		// Both header views open WallAddMessageActivity with EDIT_WALL, so returning from it
		// rebuilds the wall.
		if (profile != null && profile.photos.length > 0 && profile.photos[0] != null) {
			View mHeader = layoutInflater.inflate(R.layout.item_events_add_message_profile, null);
		    ImageView ivAvatar = (ImageView) mHeader.findViewById(R.id.ivAvatar);
		    ImageHelper.setAvatar(profile, ivAvatar, null);
		    
		    ImageButton ibEventsAddMessage = (ImageButton) mHeader.findViewById(R.id.ibEventsAddMessage);
		    ibEventsAddMessage.setOnClickListener(new View.OnClickListener() {
	          
		    		@Override
		    		public void onClick(View v) {
		    			startActivityForResult(new Intent(ProfileEditActivity.this, WallAddMessageActivity.class), EDIT_WALL);
		    		}
		    });
		    
		    RelativeLayout rlAddButtons = (RelativeLayout) mHeader.findViewById(R.id.rlAddButtons);
		    rlAddButtons.setOnClickListener(new View.OnClickListener() {
		        
	    		@Override
	    		public void onClick(View v) {
	    			startActivityForResult(new Intent(ProfileEditActivity.this, WallAddMessageActivity.class), EDIT_WALL);
	    		}
		    });

		    llWallItemsContainer.addView(mHeader);
		}
		
		if (loadCommentsAndLikes) {
            api.loadWallFeedList(profile.id, 0, true, new ApiCallback<PaginatedSearchResult<FeedItem>>() {
                @Override
                public void callback(ApiResult<PaginatedSearchResult<FeedItem>> result) {
                	// A stale response is ignored: a newer fillWall has already cleared the
                	// container and will render its own result.
                	if (requestId == wallRequestId) {
                		fillWallInternal(result);
                	}
                }
            });
		} else {
            api.loadWallFeedListFromDB(profile.id, 0, true, new ApiCallback<PaginatedSearchResult<FeedItem>>() {
                @Override
                public void callback(ApiResult<PaginatedSearchResult<FeedItem>> result) {
                	if (requestId == wallRequestId) {
                		fillWallInternal(result);
                	}
                }
            });
		    
		}
        
    }
    
    /**
     * Renders at most the first three items whose type is "wall", in list order, and makes flWall
     * visible on the first one. Whenever the result has items, it then appends a footer showing
     * the server's total count.
     */
    private void fillWallInternal(ApiResult<PaginatedSearchResult<FeedItem>> result) {
    	LayoutInflater layoutInflater = LayoutInflater.from(this);
		boolean haveWallMessages = true;
		
    	// A null result or a zero totalCount adds neither items nor footer. The header added by
    	// fillWall stays in place.
    	if ((result.result == null || result.result.totalCount == 0)) {
    		haveWallMessages = false;
    	} else {
            feeds = result.result.items;
	        int wallCounter = 0;
            for (final FeedItem item : result.result.items) {
                // Only wall items count toward the limit. Example: types [photo, wall, wall, like,
                // wall, wall] render items 2, 3 and 5, then the loop stops at item 6.
                if (wallCounter >= 3) {
                    break;
                }
                if (item.type.equals("wall")) {
                    wallCounter++;
    	    	    flWall.setVisibility(View.VISIBLE);
                    View itemView;
                    itemView = layoutInflater.inflate(R.layout.item_events, null);
    
                    // Init
                    TextView tvBody = (TextView) itemView.findViewById(R.id.tvBody);
                    final ImageView ivBody = (ImageView) itemView.findViewById(R.id.ivBody);
                    TextView tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
                    TextView tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                    ImageView ivEventsType = (ImageView) itemView.findViewById(R.id.ivEventsType);
                    ImageView ivAvatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
                    final TextView tvName = (TextView) itemView.findViewById(R.id.tvName); 
                    final RelativeLayout rlContent = (RelativeLayout) itemView.findViewById(R.id.rlContent);
        
                    ImageButton ibMoreActions = (ImageButton) itemView.findViewById(R.id.ibMoreActions);
                    Button btnComments = (Button) itemView.findViewById(R.id.btnComments);
                    View commentsContainer = (View) itemView.findViewById(R.id.commentsTopContainer);
                    
                    // The actions dialog receives the post owner's id and the message id.
                    ibMoreActions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ProfileEditActivity.this, WallActionsDialog.class);
                            intent.putExtras(WallActionsDialog.getIntentExtras(item.user.id, item.mid));
                            ProfileEditActivity.this.startActivity(intent);
                        }
                    });
        
                    Button btnLike = (Button) itemView.findViewById(R.id.btnLike);
                    ImageButton ibShowLikers = (ImageButton) itemView.findViewById(R.id.ibShowLikers);
                    // The likers button is hidden when there are zero likes, but its listener is
                    // still attached.
                    if (item.likesCount == 0) {
                        ibShowLikers.setVisibility(View.INVISIBLE);
                    }
                    // Builds a FeedItemJSON carrying only like data. The stored likes string is
                    // split into users through SQLHelper.stringToArray, and the count comes from
                    // likesCount.
                    ibShowLikers.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           Intent intent = new Intent(ProfileEditActivity.this, UsersLikedActivity.class);
                           FeedItemJSON feed = new FeedItemJSON();
                           feed.likes = new FeedItemJSON.Likes();
                           if (item.likes != null) {
                               feed.likes.users = SQLHelper.stringToArray(item.likes);
                           }
                           feed.likes.count = item.likesCount;
                           intent.putExtras(UsersLikedActivity.getIntentExtras(feed, item.user.id, item.isMe));
                           ProfileEditActivity.this.startActivity(intent);
                       }
                    });
        
                    // Comments
                    btnComments.setText(""  + item.commentsCount);
                    btnComments.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View view) {
                               Intent intent = new Intent(ProfileEditActivity.this, OneFeedActivity.class);
                               intent.putExtras(OneFeedActivity.getIntentExtras(item.mid));
                               ProfileEditActivity.this.startActivity(intent);
                           }
                       });
                    // Set data
                    tvName.setText(NameHelper.makeUserName(profile.name, AgeHelper.getAge(profile.birthday), false));
                    ImageHelper.setAvatar(profile, ivAvatar, null);
        
                    // Only an exactly empty string hides the text. A null is not equal to "", so
                    // it takes the visible branch.
                    if (!"".equals(item.fdata_text)) {
                        tvBody.setText(item.fdata_text);
                        tvBody.setVisibility(View.VISIBLE);
                    } else {
                        tvBody.setVisibility(View.GONE);
                    }
                    // photo +
                    if (!"".equals(item.fdata_photo)) {
                        int imageWidth = rlContent.getWidth();
                        // The photo is loaded into ivBody using the content container's current
                        // width. The callback only logs the bitmap.
                        ImageHelper.loadImage(item.fdata_photo, imageWidth, ivBody, false, true, new ImageHelper.BitmapCallback() {
                            @Override
                            public void onResult(Bitmap bitmap) {
                                LogHelper.d("-TAG-", "onResult [" + item.fdata_photo + "] bitmap = " + bitmap); 
                            }
                        });
                        ivBody.setVisibility(View.VISIBLE);
                        ivBody.setPadding(0, 0, 0, 10);
                    } else {
                        ivBody.setVisibility(View.GONE);
                    }
                    // photo -
                    btnLike.setText("" + item.likesCount);
                    // date_create is in seconds and multiplied to milliseconds. Example: 60
                    // becomes 60000.
                    tvDate.setText(DateHelper.getChatDate(item.date_create * 1000l));
                    tvDistance.setText(UnitsHelper.getDistance(Long.valueOf(item.distance)));
                    ivEventsType.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_WALL));
                    CommentsHelper.configComments(item.comments, commentsContainer);
        
                    // Add view
                    llWallItemsContainer.addView(itemView);
                }
            }
    	}
        // The footer is added whenever items exist, even if none had type "wall". Its counter
        // shows the server total, which can exceed the three rendered posts.
        if (haveWallMessages) {
            View itemView = layoutInflater.inflate(R.layout.item_events_profile_footer, null);
            ImageView ivAvatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
            TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
            ImageButton ibMoreWallPosts = (ImageButton) itemView.findViewById(R.id.ibMoreWallPosts);
            TextView tvEventsCounter = (TextView) itemView.findViewById(R.id.tvEventsCounter);
            
            ImageView ivEventsType = (ImageView) itemView.findViewById(R.id.ivEventsType);
            ivEventsType.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_WALL));

            ibMoreWallPosts.setOnClickListener(allEventsClickListener);
            
            tvName.setText(NameHelper.makeUserName(profile.name, AgeHelper.getAge(profile.birthday), false));
            ImageHelper.setAvatar(profile, ivAvatar, null);
            
            tvEventsCounter.setText("Total " + result.result.totalCount);
            
            llWallItemsContainer.addView(itemView);
        }

	}
	
	/**
	 * Seeds the picker from a "year-month-day" birthday or from today. The month is converted to
	 * zero-based for the picker, so a month part of "07" becomes 6.
	 */
	private void showBirthdayDialog() {

        if (profile != null && profile.birthday != null) {
            // Expects three hyphen-separated numeric parts; parseInt throws on anything else.
            String[] birthday = profile.birthday.split("-");
            myYear = Integer.parseInt(birthday[0]);
            myMonth = Integer.parseInt(birthday[1]) - 1;
            myDay = Integer.parseInt(birthday[2]);
        } else {
            Calendar c = Calendar.getInstance();
            myYear = c.get(Calendar.YEAR);
            myMonth = c.get(Calendar.MONTH);
            myDay = c.get(Calendar.DAY_OF_MONTH);
        }

        DatepickerDialogFragment dateDialogFragment = DatepickerDialogFragment.newInstance(myYear, myMonth, myDay);

        dateDialogFragment.show(getSupportFragmentManager(), "Date Picker");
    }

    /**
     * The picker supplies a zero-based month, converted here to 1 to 12. Month and day are
     * zero-padded to two digits. Example: monthOfYear 2 and day 5 give m = "03" and d = "05".
     */
    @Override
    public void onDatepickerDialogResult(int year, int monthOfYear, int dayOfMonth) {
        myYear = year;
        myMonth = monthOfYear + 1;
        myDay = dayOfMonth;

        String m = myMonth.toString();
        String d = myDay.toString();

        if (myMonth < 10) {
            m = "0" + myMonth.toString();
        }
        if (myDay < 10) {
            d = "0" + myDay.toString();
        }
        // Ages outside Consts.USER_AGE_MIN to USER_AGE_MAX show an info dialog and leave
        // profile.birthday and selectedBirthday untouched.
        if (AgeHelper.getAge(myYear, myMonth, myDay) < Consts.USER_AGE_MIN) {
            IamInfoAlertDialog.newInstance(R.string.auth_first_check_age_16).show(getSupportFragmentManager(), "dialog");
        } else if (AgeHelper.getAge(myYear, myMonth, myDay) > Consts.USER_AGE_MAX) {
            IamInfoAlertDialog.newInstance(R.string.auth_first_check_age_99).show(getSupportFragmentManager(), "dialog");
        } else {
            // Stored in the same "year-month-day" form that showBirthdayDialog and getProfile
            // split. profileChanged is set here, so Done will post the profile.
            profile.birthday = myYear.toString() + "-" + m + "-" + d;
            selectedBirthday = profile.birthday;
            aq.id(tvBirthday).text(AgeHelper.getAge(year, (monthOfYear + 1), dayOfMonth) + " "
                    + AgeHelper.pluralAge(AgeHelper.getAge(year, (monthOfYear + 1), dayOfMonth)));
            profileChanged = true;
        }
    }

    /**
     * Cancelling keeps the previous birthday and flags.
     */
    @Override
    public void onDatepickerDialogCancel() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
        outState.putParcelable("mSaveImageUri", mSaveImageUri);
    }

    /**
     * Opens the interest picker tagged with the Profile source. An OK result reloads through
     * getProfile(false).
     */
    public void editInterests() {
        Intent intent = new Intent(this, InterestsAddActivity.class);
		
		intent.putExtras(InterestsAddActivity.getIntextExtras(InterestsAddActivity.Source.Profile));
        startActivityForResult(intent, EDIT_INTERESTS);
    }

    /**
     * Replaces profile with the fetched copy on every callback. With updateMainFields true it
     * fills all views, builds the wall and the spinners. Every non-null result refreshes the photo
     * count and rebuilds the interest chips. The loading view is removed at the end in all cases.
     */
    public void getProfile(final boolean updateMainFields) {

        api.getMyProfile(false, new ApiCallbackWithCodesProcessing<Profile>(getSupportFragmentManager()) {

            @Override
            public void callback(ApiResult<Profile> result) {
                super.callback(result);
                // A null result also overwrites profile with null. Only the loading view is then
                // removed.
                profile = result.result;
                if (profile != null) {

                    if (!profileLoaded) {
                        originalAvatar = UserHelper.getAvatarUrl(profile);
                        profileLoaded = true;
                    }

                    if (updateMainFields) {

                        // An empty or null status leaves both status views as they are.
                        if (profile.status != null && !"".equals(profile.status)) {
                            tvStatus.setText(profile.status);
                            etStatus.setText(profile.status);
                        }

                        // visible == 1 maps to the unselected toggle; any other value maps to
                        // selected, matching saveProfile.
                        if (profile.visible == 1) {
                            ibVisible.setSelected(false);
                            tvInvisibleLabel.setTextColor(getResources().getColor(R.color.white));
                            tvVisibleLabel.setTextColor(getResources().getColor(R.color.little_white));
                        } else {
                            ibVisible.setSelected(true);
                            tvInvisibleLabel.setTextColor(getResources().getColor(R.color.little_white));
                            tvVisibleLabel.setTextColor(getResources().getColor(R.color.white));
                        }
                        if (profile.about != null) {
                            aq.id(etAbout).text(profile.about);
                        }
                        if (profile.name != null) {
                            aq.id(etName).text(profile.name);
                        }
                        if (profile.profession != null) {
                            aq.id(etProfession).text(profile.profession);
                        }

                        // Without an avatar URL, a default round avatar chosen by sex is shown and
                        // the spinner is hidden. Otherwise the same URL drives the blurred
                        // background and the rounded photo, and the loader is given the progress
                        // bar.
                        String profileAvatar = UserHelper.getAvatarUrl(profile);
                        if (profileAvatar == null) {
                        	Bitmap bitmap = ImageHelper.getDefaultRoundAvatar(profile.sex, false);
                            ivAvatar.setImageBitmap(bitmap);
                            pbUserPhotoLoading.setVisibility(View.GONE);
                        } else {
                        	ImageHelper.setBlurBackground(profileAvatar, ivBackground);
                            ImageHelper.setUserRoundedPhoto(screenWidth, profileAvatar, ivAvatar, null, null, pbUserPhotoLoading);
                        }

                        RadioButton rbGirl = (RadioButton) findViewById(R.id.rbGirl);
                        RadioButton rbMan = (RadioButton) findViewById(R.id.rbMan);
                        // Sex 0 checks the girl radio and 1 checks the man radio. Null or any
                        // other value leaves both unchecked.
                        if (profile.sex != null) {
                            if (profile.sex == 0) {
                                rbGirl.setChecked(true);
                            }
                            if (profile.sex == 1) {
                                rbMan.setChecked(true);
                            }
                        }

                        // The month stays 1 to 12 here because getAge takes the calendar month,
                        // the same form that onDatepickerDialogResult uses.
                        if (profile.birthday != null) {
                            String[] birthday = profile.birthday.split("-");

                            myYear = Integer.parseInt(birthday[0]);
                            myMonth = Integer.parseInt(birthday[1]);
                            myDay = Integer.parseInt(birthday[2]);

                            aq.id(tvBirthday).text(
                                    AgeHelper.getAge(myYear, myMonth, myDay) + " "
                                            + AgeHelper.pluralAge(AgeHelper.getAge(myYear, myMonth, myDay)));
                        } else {
                            aq.id(tvBirthday).text(R.string.not_filled);
                        }
                        
                        // The wall is first built here, after the profile is known, so fillWall
                        // can read profile.photos and profile.id.
                        fillWall(true);

                        // Position 0 is the empty entry, and profile.figure is used directly as
                        // the spinner position. saveProfile reads the position back as the figure
                        // value.
                        String[] array = getResources().getStringArray(R.array.profile_type_figure_with_empty);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProfileEditActivity.this,
                                android.R.layout.simple_spinner_item, android.R.id.text1, array);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerFigure.setAdapter(adapter);
                        if (profile.figure != null) {
                            spinnerFigure.setSelection(profile.figure);
                        }

                        // Covers 82 heights starting at Consts.MIN_HEIGHT_CM. fakeHeightArray has
                        // 221 slots, so MIN_HEIGHT_CM + 81 must not exceed 220. A label is added
                        // to heightArray only when it differs from the previous one, so
                        // consecutive centimetre values sharing a label yield a single entry.
                        String lastValue = "";
                        fakeHeightArray = new String[221];
                        heightArray.add(getString(R.string.profile_height_not_set));
                        int m = Consts.MIN_HEIGHT_CM;
                        for (int i = 1; i < 83; i++) {
                            String m_convert = UnitsHelper.getUserHeight(m);
                            if (!lastValue.equals(m_convert)) {
                                heightArray.add(m_convert);
                                lastValue = m_convert;
                            }
                            fakeHeightArray[m] = m_convert;
                            m++;
                        }

                        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(ProfileEditActivity.this,
                                android.R.layout.simple_spinner_item, android.R.id.text1, heightArray);
                        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerHeight.setAdapter(adapter1);
                        if (profile.height != null) {
                            // The stored height is found by its formatted label. A label that is
                            // not listed, or a null height, leaves position 0 ("not set").
                            int heightPosition = heightArray.indexOf(UnitsHelper.getUserHeight(profile.height));
                            spinnerHeight.setSelection(heightPosition < 0 ? 0 : heightPosition);
                        }

                        // Position 0 is "not set", and position i holds MIN_WEIGHT_KG + i - 1 kg.
                        // Example: position 1 is MIN_WEIGHT_KG, and position 10 is MIN_WEIGHT_KG +
                        // 9.
                        int lastValue1 = 0;
                        String[] array1 = new String[113];
                        array1[0] = getString(R.string.profile_weight_not_set);
                        for (int k = Consts.MIN_WEIGHT_KG, i = 1; i < 113; i++) {
                            if (lastValue1 != k) {
                                array1[i] = UnitsHelper.getUserWeight(k);
                                lastValue1 = k;
                            }
                            k++;
                        }
                        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ProfileEditActivity.this,
                                android.R.layout.simple_spinner_item, android.R.id.text1, array1);
                        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerWeight.setAdapter(adapter2);

                        // Inverse of the mapping in saveProfile. A null or zero weight keeps "not
                        // set".
                        if (profile.weight != null && profile.weight > 0) {
                            spinnerWeight.setSelection((profile.weight - Consts.MIN_WEIGHT_KG + 1));
                        }

                        // Stores the interests joined with no separator under a preference key.
                        Prefs.addStringProperty("LAST_INTERESTS_SEARCH_FILTER_SUMM", TextUtils.join("",
                                profile.interests));

                    }
                    
                    // Runs on every load, including getProfile(false), so the count updates after
                    // photo editing.
                    btCamera.setText(""+profile.photos.length);
                    
                    // Interests

                    View.OnClickListener interesClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String interest = (String) v.getTag();
                            deleteInterest = interest;
                            Intent intent = new Intent(ProfileEditActivity.this, DeleteInterestActivity.class);
                            intent.putExtra("interest", interest);
                            startActivityForResult(intent, DELETE_INTEREST);
                        }
                    };

                    // Rebuilt from scratch on each load, so reloads don't duplicate chips. The
                    // "parent" + name tag is what onActivityResult uses to find and hide a deleted
                    // chip.
                    ViewGroup interestsContainer = (ViewGroup) findViewById(R.id.interestsContainer);
                    interestsContainer.removeAllViews();
                    LayoutInflater li = LayoutInflater.from(ProfileEditActivity.this);

                    if (profile.interests != null && profile.interests.length > 0) {
                        for (String inter : profile.interests) {
                            View interest = li.inflate(R.layout.item_interest_my, null);
                            interest.setTag("parent" + inter);
                            aq.id(interest.findViewById(R.id.tvName)).text(inter).tag(inter)
                                    .clicked(interesClickListener);
                            interestsContainer.addView(interest);
                        }
                    }

                    ViewGroup addInterestsContainer = (ViewGroup) findViewById(R.id.addInterestsContainer);
                    addInterestsContainer.removeAllViews();
                    View add_interest = li.inflate(R.layout.item_interest_add, null);
                    aq.id(add_interest.findViewById(R.id.tvName)).text(getResources().getString(R.string.add_interest));
                    addInterestsContainer.addView(add_interest);

                    add_interest.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            editInterests();
                        }
                    });

                }
                // Runs whether or not profile is null, so the screen leaves the loading state
                // after every callback.
                LayoutHelper.hideLoadingShowContent(ProfileEditActivity.this);
            }

        });
    }

    /**
     * Copies each view's value into profile. Any differing value sets profileChanged; fields
     * tracked for analytics also set analyticsChage and log Add, Delete or Change. Since profile
     * is mutated before the request, a failed save keeps the edits in memory. Success returns
     * RESULT_OK with res = ok.
     */
    public void saveProfile() {

        boolean analyticsChage = false;

        // Avatar
        String avatar = UserHelper.getAvatarUrl(profile);
        // Compares the current avatar with the one captured on first load: none before means Add,
        // none now means Delete, anything else means Change. This logs only and does not set
        // profileChanged.
        if (!TextUtils.equals(avatar, originalAvatar)) {
        	analyticsChage = true;
            if(TextUtils.isEmpty(originalAvatar)) {
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Add", "Profile picture"));
            	//added photo
            } else if (TextUtils.isEmpty(avatar)) {
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Delete", "Profile picture"));
        		// deleted photo
        	} else {
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "Profile picture"));
        		// changed photo
        	}
        	
        }

        // Same mapping as on load: the selected toggle becomes 0, unselected becomes 1.
        int visible;
        if (ibVisible.isSelected()) {
            visible = 0;
        } else {
            visible = 1;
        }
        if (visible != profile.visible) {
            profile.visible = visible;
            profileChanged = true;
        }

        // Age
        if (selectedBirthday != null && !TextUtils.equals(profile.birthday, selectedBirthday)) {
        	analyticsChage = true;
        	// The age event is logged only when the computed age differs, not for every changed
        	// date.
        	if (AgeHelper.getAge(profile.birthday) != AgeHelper.getAge(selectedBirthday)) {
        		FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "Age"));
        	}
            profile.birthday = selectedBirthday;
            profileChanged = true;
        }

        // Sex gender
        RadioButton rbGirl = (RadioButton) findViewById(R.id.rbGirl);
        RadioButton rbMan = (RadioButton) findViewById(R.id.rbMan);
        // A null sex counts as different, so checking a radio on a profile without sex logs Add
        // and sets the value.
        if (rbGirl.isChecked() && (profile.sex == null || profile.sex != 0)) {
        	analyticsChage = true;
        	if (profile.sex == null) {
        		FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Add", "Gender"));
        	} else {
        		FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "Gender"));
        	}
            profile.sex = 0;
            profileChanged = true;
        }
        if (rbMan.isChecked() && (profile.sex == null || profile.sex != 1)) {
        	analyticsChage = true;
        	if (profile.sex == null) {
        		FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Add", "Gender"));
        	} else {
        		FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "Gender"));
        	}

            profile.sex = 1;
            profileChanged = true;
        }

        // Name
        String name = etName.getText().toString();
        if (!TextUtils.equals(profile.name, name)) {
            profileChanged = true;
            analyticsChage = true;
            
            if (TextUtils.isEmpty(profile.name)) {
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Add", "Name"));
            } else if (TextUtils.isEmpty(name)) {
        		//deleted name
        		FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Delete", "Name"));
        	} else {
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "Name"));        		
        	}
        }
        // Assigned even when unchanged, so profile always carries the current text.
        profile.name = name;

        // An empty name removes the "profile_is_activated" preference key.
        if (name.length() <= 0) {
            Prefs.deleteKey("profile_is_activated");
        }

        // Profession
        String profession = etProfession.getText().toString();
        if (!TextUtils.equals(profile.profession, profession)) {
            profileChanged = true;
            analyticsChage = true;
            
            if (TextUtils.isEmpty(profile.profession)) {
            	//added
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Add", "Job"));
            } else if (TextUtils.isEmpty(profession)) {
        		//deleted
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Delete", "Job"));
        	} else {
        		//changed
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "Job"));        		
        	}
        }
        profile.profession = profession;

        // About
        String about = etAbout.getText().toString();
        if (!TextUtils.equals(profile.about, about)) {
            profileChanged = true;
            analyticsChage = true;
            
            if (TextUtils.isEmpty(profile.about)) {
            	//added
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Add", "About me"));
            } else if (TextUtils.isEmpty(about)) {
        		//deleted
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Delete", "About me"));
        	} else {
        		//changed
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "About me"));        		
        	}
        }
        profile.about = about;

        // Figure
        int figure;
        // Position 0 and any non-positive position are saved as figure 0.
        if (spinnerFigure.getSelectedItemPosition() > 0) {
            figure = spinnerFigure.getSelectedItemPosition();
        } else {
            figure = 0;
        }
        // A null figure counts as changed, so it is written as 0 and sets profileChanged even when
        // nothing was picked. Height and weight below behave the same way.
        if (profile.figure == null || profile.figure != figure) {
            profile.figure = figure;
            profileChanged = true;
        }

        // Height
        int height;
        if (spinnerHeight.getSelectedItemPosition() > 0) {
            // The label is mapped back to the first centimetre value with that label. Example: if
            // 170 and 171 cm share a label, selecting it saves 170.
            String selectedHeight = heightArray.get(spinnerHeight.getSelectedItemPosition());
            height = Arrays.asList(fakeHeightArray).indexOf(selectedHeight);
        } else {
            height = 0;
        }

        if (profile.height == null || profile.height != height) {
            profile.height = height;
            profileChanged = true;
        }

        // Weight
        int weight;
        if (spinnerWeight.getSelectedItemPosition() > 0) {
            // Inverse of the spinner mapping. Example: position 10 gives MIN_WEIGHT_KG + 9.
            weight = (spinnerWeight.getSelectedItemPosition() + Consts.MIN_WEIGHT_KG - 1);
        } else {
            weight = 0;
        }

        if (profile.weight == null || profile.weight != weight) {
            profile.weight = weight;
            profileChanged = true;
        }

        // Read from the edit box even in display mode. The status toggle keeps the box in step
        // with the committed text, so both agree.
        String status = etStatus.getText().toString();
        if (!TextUtils.equals(profile.status, status)) {
            profileChanged = true;
            analyticsChage = true;

            if (TextUtils.isEmpty(profile.status)) {
            	//added
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Add", "Status"));
            } else if (TextUtils.isEmpty(status)) {
        		//deleted
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Delete", "Status"));
        	} else {
        		//changed
            	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "Status"));        		
        	}        	
        }
        profile.status = status;
        // Visibility, figure, height and weight don't set analyticsChage. Changing only those
        // still logs "Change"/"None" while the profile is posted.
        if(!analyticsChage) {
        	//didn't change anything
        	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "None"));
        }
        // Finishing without setResult gives the caller RESULT_CANCELED.
        if (!profileChanged) {
            finish();
        } else {
            // save
            dialog = IamProgressDialogFragment.newInstance(2, R.string.profile_save);
            // The progress dialog is shown allowing state loss, under a tag supplied by
            // DialogHelper.
            dialog.showAllowingStateLoss(getSupportFragmentManager(), DialogHelper.getTagOfRemovableDialog(getSupportFragmentManager()));
            api.saveMyProfile(profile, new ApiCallbackWithCodesProcessing<Boolean>(getSupportFragmentManager()) {

                @Override
                public void callback(ApiResult<Boolean> result) {
                    super.callback(result);
                    // Dismissed before the result is checked, so the dialog closes on success and
                    // failure alike.
                    dialog.dismissCatchingAllStateExceptions();
                    // A null or false result only logs. The activity stays open with the edits
                    // kept in profile.
                    if (result.result != null && result.result) {
                        Intent intent = new Intent();
                        intent.putExtra("res", "ok");
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Log.i("-TAG-", "Error save profile");
                    }
                }
            });
        }
    }
    
	@Override
    public void onBackPressed() {
    	// Logged on every back press, whatever was edited. The default back behaviour then
    	// discards unsaved edits.
    	FlurryAgent.logEvent("Edit profile", AppUtils.getFlurryMap("Change", "None"));
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case DELETE_INTEREST:

                // On OK the event is logged, the chip is hidden by its "parent" tag, and the
                // interest is removed from the local filter and through api.removeInterests.
                // profile.interests is not updated until the next load.
                if (resultCode == RESULT_OK) {

                	FlurryAgent.logEvent("Delete interest - profile", AppUtils.getFlurryMap("Delete interest", "yes", "Interests", deleteInterest));

                    ViewGroup interestsContainer = (ViewGroup) findViewById(R.id.interestsContainer);

                    // An empty name skips the removal, but the event above is still logged.
                    if (!TextUtils.isEmpty(deleteInterest)) {

                        View ic = interestsContainer.findViewWithTag("parent" + deleteInterest);

                        if (ic != null) {
                            ic.setVisibility(View.GONE);
                        }

                        InterestsHelper.delInterestFromFilter(deleteInterest);
                        api.removeInterests(deleteInterest, new ApiCallbackWithCodesProcessing<Boolean>(this) {

                            @Override
                            public void callback(ApiResult<Boolean> result) {
                                super.callback(result);

                            }
                        });

                    }
                } else {
                	FlurryAgent.logEvent("Delete interest - profile", AppUtils.getFlurryMap("Delete interest", "discard", "Interests", deleteInterest));
                }
                break;

            case EDIT_INTERESTS:
                // Reloading with false replaces profile but doesn't touch the views. saveProfile
                // reads the views and reapplies selectedBirthday, so unsaved edits carry over.
                if (resultCode == RESULT_OK) {
                    getProfile(false);
                }
                break;

            case EDIT_PHOTOS:
                if (resultCode == RESULT_OK) {
                    getProfile(false);
                }
                break;
                
            // Both wall cases rebuild from the local database whatever the resultCode is.
            case ADD_WALL_MESSAGE:
            	// wall post added
                fillWall(false);
            	break;
            case EDIT_WALL:
                fillWall(false);
            	break;
        }
    }

    /**
     * A wall update triggers a rebuild with loadCommentsAndLikes true.
     */
    public void onEventMainThread(WallUpdatedEvent event) {
    	fillWall(true);
    }

    public void onEventMainThread(FeedCommentsChangedEvent event) {
    	// The probe carries only the event's mid. A rebuild happens only when feeds holds an item
    	// equal to it, so comment changes on posts not shown are ignored.
    	FeedItem search = new FeedItem();
    	search.mid = event.mid;
    	if(feeds != null && feeds.contains(search)) {
    		fillWall(true);
    	}
    }

	/**
	 * Refreshes only the avatar and background for the new profile, using the same branching as
	 * getProfile. The profile field and the other views are left unchanged.
	 */
	@Override
	protected void onMyProfileChanged(Profile newProfile) {
    	String profileAvatar = UserHelper.getAvatarUrl(newProfile);
    	if (profileAvatar == null) {
        	Bitmap bitmap = ImageHelper.getDefaultRoundAvatar(newProfile.sex, false);
            ivAvatar.setImageBitmap(bitmap);
            pbUserPhotoLoading.setVisibility(View.GONE);
    	} else {
    		ImageHelper.setBlurBackground(profileAvatar, ivBackground);
    		ImageHelper.setUserRoundedPhoto(screenWidth, profileAvatar, ivAvatar, null, null, pbUserPhotoLoading);
    	}
	}
}

/*
 * Shows the latest message of each conversation in a list, reloading it on resume, when messages
 * arrive and when messages are read. A tap opens the chat; a long press or the menu's edit entry
 * starts a multi-select action mode whose checked rows become user ids for mark-read or delete
 * calls. Menu choices return from AppMenuActivity through onActivityResult, keyed by request code
 * and item index. The screen also redirects to the license screen until it is accepted, targets a
 * banner ad with the profile's sex and birthday, and sends Back and Up to the dashboard.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.ChatAdapter;
import ru.ralvavio.iam.adapters.LastChatMessagesAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.MessageStatusChangedEvent;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.MessagesReadEvent;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Notifications;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.LastChatMessage;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class MessagesActivity extends IamActivity {

    @InjectView(R.id.listView)
    private ListView listView;
    
    @InjectView(R.id.adView)
    private AdView adView;
    
    @Inject
    private Api api;
    
    /**
     * The adapter wraps the messages list itself, so loadMessages refills that list in place
     * rather than replacing it.
     */
    private LastChatMessagesAdapter mAdapter;
    private List<LastChatMessage> messages;
    /**
     * Non-null only while the multi-select action mode is open; onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    /**
     * Guards loadMessages so a new request is skipped while one is pending; only the callback
     * clears it.
     */
    private boolean isLoadingMessages;
    
    /**
     * Request code for the menu opened from the action mode, which offers only close chat.
     */
    private static final int APP_MENU_DIALOG = 1;
    
    /**
     * Request code for the menu opened from the "..." button.
     */
    private static final int APP_MENU_DIALOG_MAIN = 2;
    
    protected static final String TAG = "-TAG- MessagesActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        loadMessages();
        
        setContentView(R.layout.messages_activity);
        
        // Until the license flag is stored, this screen hands over to the license screen and
        // finishes; the rest of onCreate still runs on the finishing activity.
        if (!Prefs.getBooleanProperty("license_agreement_accept")){
            Intent intent = new Intent(this, LicenseAgreementActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        
        ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
        
        
        // The loading view stays up until the first getLastMessages callback calls
        // hideLoadingShowContent.
        LayoutHelper.hideContentShowLoading(this);
        
        messages = new ArrayList<LastChatMessage>();
        mAdapter = new LastChatMessagesAdapter(this, messages, 
        		new ChatAdapter.OnAvatarClickListener() {
	    			@Override
					public void onClick(int position) {
	    				LastChatMessage item = messages.get(position);
	    				if (! UserHelper.isEmptyUser(item.user)){
	    					Intent intent = new Intent(MessagesActivity.this, OneUserActivity.class);
	    					
	    					ArrayList< String > ids = new ArrayList< String >();
	    			        ids.add(item.user.id);

	    			        intent.putExtra("ids", ids);
	    			        intent.putExtra("userId", item.user.id);
	    			        startActivity(intent);
	    				}
	    			}});
		listView.setAdapter(mAdapter);
		listView.setItemsCanFocus(false);
		listView.setEmptyView(findViewById(R.id.emptyResultContainer));
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					int position, long id) {
			  boolean result = true;
			  // Only the first long press starts action mode and checks the pressed row; while the
			  // mode is open the press returns false so it is not consumed.
			  if (mActionMode == null){
			    mActionMode = startActionMode(new AnActionModeOfEpicProportions());
			    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			    listView.setItemChecked(position, true);			
			    mActionMode.setTitle(getActionModeTitle());
			    result = true;
			  }
			  else result = false;//mActionMode != null
			  return result;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  // Outside action mode a tap opens that row's chat; inside it the multiple-choice
			  // list toggles the row's check, so only the count in the title is refreshed.
			  if (mActionMode == null){
				  Intent intent = new Intent(MessagesActivity.this, ChatsActivity.class);
				  intent.putExtra("userId", messages.get(position).user.id);
				  startActivity(intent);
			  }
			  else mActionMode.setTitle(getActionModeTitle());			  
			}
		});
		
		// If the request started at the top of onCreate is still pending, the isLoadingMessages
		// guard makes this call return at once.
		loadMessages();
		
		ImageHelper.setBlurBackgroundWithMyProfile((ImageView)findViewById(R.id.ivBackground), null);
		
		//AD request preparing
		final AdRequest adRequest = new AdRequest();
		
		//getting my profile
		api.getMyProfile(false, new ApiCallback< Profile >() {
	        @Override
	        public void callback(ApiResult<Profile> result) {
	            // Sex 1 maps to male and any other non-null value to female; a birthday that does
	            // not parse as yyyy-MM-dd is ignored.
	            if (result.result != null){
	            	if (result.result.sex != null){
	            		if (result.result.sex == 1){
	            			adRequest.setGender(AdRequest.Gender.MALE);
	            		} else {
	            			adRequest.setGender(AdRequest.Gender.FEMALE);
	            		}
	            	}
	            	if (result.result.birthday != null){
	            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	            		Date birthdate;
	            		try {
	            	        birthdate = sdf.parse(result.result.birthday);
	            	        adRequest.setBirthday(birthdate);
	            	    } catch (Exception e) {} 
	            	}
	            	
	            }
	        }
	    });
		
		// The request object is shared with the profile callback above; only targeting set before
		// this runnable runs reaches the ad.
		adView.post(new Runnable() {
            @Override
            public void run() {
		        // The ad view is driven on the main thread, which loops; the ad loads from there.
		        adView.loadAd(adRequest);
            }
        });
        
	}
	
	/**
	 * Maps each position still marked true to its row's user id; positions that were checked and
	 * then unchecked stay in the array with false and are skipped.
	 */
	private List< String > getSelectedIds(){
		List< String > res = new ArrayList< String >();		
		SparseBooleanArray ids = listView.getCheckedItemPositions();
		if (ids != null){
		  int n = ids.size();
		  for (int i = 0; i < n; i++){
			if (ids.valueAt(i)){
			  // Example: with rows 0 and 2 checked, keys 0 and 2 yield the user ids of those two
			  // rows.
			  LastChatMessage item = (LastChatMessage)listView.getItemAtPosition(ids.keyAt(i));
			  res.add(item.user.id);
			}				
          }; 
		}
		return res;
	}
	
	/**
	 * Unchecks the positions still marked true, leaving the choice mode itself to the caller.
	 */
	private void uncheckListViewItems(){
		SparseBooleanArray ids = listView.getCheckedItemPositions();
		if (ids != null){
		  int n = ids.size();
		  for (int i = 0; i < n; i++){
			if (ids.valueAt(i))
			  listView.setItemChecked(ids.keyAt(i), false);
          };
		}
	}
	
	/**
	 * Counts true entries; for example, three checked rows give "3 " followed by the
	 * messages_selected string.
	 */
	private String getActionModeTitle(){
		int count = 0;
		SparseBooleanArray ids = listView.getCheckedItemPositions();
		if (ids != null){
		  int n = ids.size();
		  for (int i = 0; i < n; i++){
			if (ids.valueAt(i)) count++;
          }
		}
		return String.valueOf(count) + " "+ getResources().getString(R.string.messages_selected);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reloads on every return to the screen, marks this list as the current chat view (cleared
		// again in onPause) and cancels the new-messages notification.
		loadMessages();
		LogHelper.d("-TAG-","setChatCurrentUser MessagesActivity onResume CHAT_LATEST_MESSAGES");
		api.setChatCurrentUser("CHAT_LATEST_MESSAGES");
		Notifications.cancelNewMessagesNotification();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		LogHelper.d("-TAG-","setChatCurrentUser MessagesActivity onPause null");
		api.setChatCurrentUser(null);
	}
	
    @Override
    public void onDestroy() {
    	// Destroy the AdView.
    	if (adView != null){
          adView.destroy();
    	}
        
        super.onDestroy();
    }

	/**
	 * Fetches the latest message per conversation and replaces the list contents; a null result
	 * keeps the old rows but still hides the loading view and clears the guard.
	 */
	private void loadMessages(){
		if (isLoadingMessages) return;
        isLoadingMessages = true;
		api.getLastMessages(new ApiCallbackWithCodesProcessing<List< LastChatMessage >>(getSupportFragmentManager()) {
			@Override
		    public void callback(ApiResult<List< LastChatMessage >> result) {
				// The base class handles the result first, before the list is touched.
				super.callback(result);
				{				
                    LayoutHelper.hideLoadingShowContent(MessagesActivity.this);
					if (result.result != null) {
						List<LastChatMessage> res = result.result;
						messages.clear();
				        messages.addAll(res);
				        mAdapter.notifyDataSetChanged();
					}
					isLoadingMessages = false;
				}
		    }
		});
	}
	
	///Handling Back button clicks
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not return to the previous screen; it brings the dashboard forward, clearing
        // activities above it, and finishes this one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	//open dashboard
			Intent intent = new Intent(this, DashboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
	    	finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onEventMainThread(MessagesArrivedEvent event) {
	    super.onEventMainThread(event);

		loadMessages();
	}
	
	@Override
	public void onEventMainThread(MessagesReadEvent event) {
	    super.onEventMainThread(event);

		loadMessages();
	}
	
	/**
	 * Update delivery_status on the message in ListView
	 */
	public void onEventMainThread(MessageStatusChangedEvent event) {
	    // Sets the new delivery status on the row whose id matches the event's message id and
	    // redraws the list.
	    for (LastChatMessage item : messages) {
	    	if (item.id == event.messageId){
	    		item.delivery_status = event.status; 
	    	
	    	}
	    	mAdapter.notifyDataSetChanged();
	    }
	}
	
	/**
     * Adds the "..." menu button at the top-right corner
     */
	
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
       
		//"..." button on the right
		menu.add(1, 1, 1, R.string.ab_hint_menu)
		    .setIcon(R.drawable.ab_icon_more)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
       
        // Item id 1 is what onOptionsItemSelected matches to open the app menu.
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
        switch (item.getItemId()) {
        case 1:
            // The order here fixes the index returned to onActivityResult: 0 edit, 1 mark all
            // read, 2 notification settings.
            ArrayList<AppMenuItem> items = new ArrayList<AppMenuItem>();
		    items.add(new AppMenuItem(R.string.messages_menu_edit));
		    items.add(new AppMenuItem(R.string.messages_menu_mark_all_read));
		    items.add(new AppMenuItem(R.string.messages_prefs_notifications));
		    
		    Intent intent = new Intent(this, AppMenuActivity.class);
		    intent.putExtra("items", items);
		    startActivityForResult(intent, APP_MENU_DIALOG_MAIN);
            break;  
        // Up behaves like Back, bringing the dashboard forward and finishing this screen.
        case android.R.id.home:
        	Intent dashboardIntent = new Intent(this, DashboardActivity.class);
        	dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        			Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(dashboardIntent);
		    finish();
            break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Results other than OK are ignored; an OK result is expected to carry an "item" extra
        // with the chosen index.
        if (resultCode == RESULT_OK) { 
        	// The close-chat choice acts only while action mode is still open, since it works on
        	// the checked rows.
        	if (requestCode == APP_MENU_DIALOG && mActionMode != null){
        		int item = data.getExtras().getInt("item");
        		switch (item){
                case 0:
                	//delete messages
                	final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.loading);
        			dialog.showAllowingStateLoss(getSupportFragmentManager(), null);
                	// Deletes the chats of the checked users, then reloads, closes action mode and
                	// dismisses the progress dialog, whatever the result holds.
                	api.deleteChats(getSelectedIds(), new ApiCallback< Boolean >(){
                		@Override
                		public void callback(ApiResult<Boolean> result) {
                			loadMessages();
    					     
    					     if (mActionMode != null) mActionMode.finish();
    					     
    					     dialog.dismissCatchingAllStateExceptions();
                			
                		}
                	});
                	break;
        		default:
        			break;
        		}        		
        	} else if (requestCode == APP_MENU_DIALOG_MAIN){
        		int item = data.getExtras().getInt("item");
        		switch (item){
                case 0:
                	//start editing mode
                    mActionMode = startActionMode(new AnActionModeOfEpicProportions());
        		    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);			
        		    mActionMode.setTitle(getActionModeTitle());
                	break;
                case 1:
                	//mark all read
                	List< String > ids = new ArrayList< String >();
					for (LastChatMessage m: messages) {
  				        ids.add(m.user.id);
  				    }
					
					//show progress dialog
					final IamProgressDialogFragment dialog0 = IamProgressDialogFragment.newInstance(2, R.string.loading);
					dialog0.showAllowingStateLoss(getSupportFragmentManager(), null);
					
					api.markUsersMessagesRead(ids, new ApiCallback< Boolean >(){
						@Override
						public void callback(ApiResult<Boolean> result) {
							loadMessages();
							dialog0.dismissCatchingAllStateExceptions();
						}
					});
                	break;
                case 2:
                	//open notification settings
                	Intent intent2 = new Intent(this, PrefsNotificationsActivity.class);
            	    startActivity(intent2);
                	break;
        		default:
        			break;
        		}
        		
        		
        	}
        } 
	}
	
	@Override
	protected boolean actionBarNotifications() {
		return true;
	}
	
	@Override
	protected void onUsersChanged(List<User> changedUsers){
		boolean dataChanged = false;
		for (LastChatMessage item : messages) {
			if (item.user != null){
				User newUser = UserHelper.findUserInList(changedUsers, item.user);
				if (newUser != null){
					if (! UserHelper.equals(item.user, newUser)){
						item.user = newUser;
						dataChanged = true;
					}
				}
			}
		}
		
		if (dataChanged){
			mAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onMyProfileChanged(Profile newProfile) {		
		ImageHelper.setBlurBackgroundWithMyProfile((ImageView)findViewById(R.id.ivBackground), newProfile);
	};
	
	/**
	 * Drives the selection action bar: inflates the context menu, runs mark-read, delete or the
	 * close-chat menu on the checked rows, and on close resets the selection state.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	      MenuInflater inflater = getSupportMenuInflater();
	      inflater.inflate(R.menu.messages_context_menu, menu);
	      return true;
	    }
	  
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	      // Returning false tells the framework the menu needs no update after creation.
	      return false;
	    }
	  

	    @Override
	    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
	      switch (item.getItemId()) {
			case R.id.miMarkAsRead:
				final IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.loading);
				dialog.showAllowingStateLoss(getSupportFragmentManager(), null);
				// Mark as read and delete both finish the mode in their callbacks, which runs
				// onDestroyActionMode and clears the selection.
				api.markUsersMessagesRead(getSelectedIds(), new ApiCallback< Boolean >(){
					@Override
					public void callback(ApiResult<Boolean> result) {
						loadMessages();
						mode.finish();
						dialog.dismissCatchingAllStateExceptions();
					}
				});
				break;
			
			case R.id.miDeleteMessage:
				final IamProgressDialogFragment dialog0 = IamProgressDialogFragment.newInstance(2, R.string.loading);
				dialog0.showAllowingStateLoss(getSupportFragmentManager(), null);
				api.deleteUsersMessages(getSelectedIds(), new ApiCallback< Boolean >(){
					@Override
					public void callback(ApiResult<Boolean> result) {
						loadMessages();
						mode.finish();
						dialog0.dismissCatchingAllStateExceptions();
					}
				});
				break;
				
			case R.id.miAppMenu:
				
				ArrayList<AppMenuItem> items = new ArrayList<AppMenuItem>();
			    items.add(new AppMenuItem(R.string.close_chat));
			    
			    Intent intent = new Intent(MessagesActivity.this, AppMenuActivity.class);
			    intent.putExtra("items", items);
			    // The choice comes back through onActivityResult under APP_MENU_DIALOG, where
			    // index 0 deletes the checked chats.
			    startActivityForResult(intent, APP_MENU_DIALOG);
				break;

			default:
				break;
			}
				
	        return true;
	    }

	    @Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing mActionMode lets the next long press start a new mode and makes taps open
			// chats again.
			mActionMode = null;
			uncheckListViewItems();
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			
			Log.i("sss", "onDestroyActionMode");
			
	    }
	}
}

/*
 * Lists the interests handed in through the intent as checkable rows and lets the user switch each
 * one on or off in the search filter. Each row's checked state is read from the stored filter
 * array, and each tap writes the change straight through InterestsHelper while recording it in
 * addedInterests. When the add-interest screen returns, the profile is fetched again and the rows
 * are rebuilt from its interests. A profile-change event rebuilds them when InterestsHelper
 * reports the stored filter differs. On finish, only interests switched on that were not already
 * checked when shown are logged to Flurry.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.models.Profile;

/**
 * Displays the profile interests and toggles them on the search filter
 */
public class InterestsFilterActivity extends IamActivity {
	
	

	@InjectView(R.id.interestsContainer) private ViewGroup interestsContainer;
	@InjectView(R.id.tvAddInterest) private TextView tvAddInterest;
	@InjectView(R.id.btnOK) private Button btnOK;
	@Inject private Api api;
	
	/**
	 * Set only from the profile fetched after the add-interest screen returns.
	 */
	private Profile profile;
	/**
	 * Stays null when the intent carries no interests extra, in which case makeView shows no rows.
	 */
	private Collection<String> myInterests = null;
	/**
	 * Interests switched on during this visit; switching one off again removes it.
	 */
	private Set<String> addedInterests = new HashSet<String>();
	/**
	 * Interests already in the stored filter when their rows were built; it only grows, since
	 * makeView adds to it and never clears it.
	 */
	private Set<String> originalInterests = new HashSet<String>();
	
	protected final static String PARAM_PROFILE_INTERESTS = "PARAM_PROFILE_INTERESTS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interests_filter_activity);
		
		Intent intent = getIntent();
		// Both checks are needed because getExtras returns null for an intent without extras.
		if (intent.getExtras() != null && intent.getExtras().containsKey(InterestsFilterActivity.PARAM_PROFILE_INTERESTS)){
			// The extra is a single string that SQLHelper.stringToList turns into the interest
			// names.
			myInterests = SQLHelper.stringToList(intent.getStringExtra(PARAM_PROFILE_INTERESTS));
		}
		
		//Action Bar
		View actionBar = LayoutInflater.from(this).inflate(R.layout.profile_action_bar, null);
	    ActionBar ab = getSupportActionBar();
	    ab.setCustomView(actionBar);
	    ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    // Done in the custom action bar and btnOK both just call finish, so the Flurry logging in
	    // finish runs on either path.
	    actionBar.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
	    });
	    
	    btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    tvAddInterest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent(
					    "User profile",        // Category
					    "Add interest",  // Action
					    "tap",    // Label
					    null);           // Value
				Intent intent = new Intent(InterestsFilterActivity.this, InterestsAddActivity.class);
				intent.putExtras(InterestsAddActivity.getIntextExtras(InterestsAddActivity.Source.Search));
				// Request code 5 is the value onActivityResult matches to refresh the list.
				startActivityForResult(intent, 5);
			}
		});
	    
	    
		makeView();
		
		
	}
	
	/**
	 * Reloads the profile interests after InterestsAddActivity returns successfully
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        if (resultCode == RESULT_OK) { 
    		switch(requestCode){ 
    		case 5:
    			// Reports a change to the caller before the profile even arrives, since new
    			// interests were added.
    			setResult(RESULT_OK);
    			api.getMyProfile(false, new ApiCallback<Profile>() {
    				@Override
    				public void callback(ApiResult<Profile> result) {
	    		        profile = result.result;
                        // A null or empty interest list leaves the current rows as they are
                        // instead of clearing them.
                        if (profile.interests != null && profile.interests.length>0){
                        	myInterests = Arrays.asList(profile.interests);
            		    	makeView();
                        }
	    		    }
    			});
    			break;
    		}
        } 
	}
	
	/**
	 * Rebuilds every row from scratch: clears the container, loads the stored filter once, then
	 * for each interest inflates a row, checks it when the filter contains its name and attaches a
	 * toggle listener.
	 */
	private void makeView(){
		interestsContainer.removeAllViews();
	    
	    if (myInterests != null && myInterests.size()>0){
	    	LayoutInflater li = LayoutInflater.from(this);
	    	// Read once per rebuild; a null result leaves every row unchecked.
	    	List<String> interestsArray = Prefs.loadArray("interests_filter_array");
	    	
	    	
	    	for (final String interestName : myInterests){
	    		final View interest = li.inflate(R.layout.item_interest_filter_with_checkbox, null);
	    		final CheckedTextView chktvInterest = (CheckedTextView)interest.findViewById(R.id.chktvInterest);
	    		chktvInterest.setText(interestName);
	    		chktvInterest.setCheckMarkDrawable(ThemeHelper.getDrawableResId(ThemeHelper.INTEREST_FILTER_CHECKBOX));
	    		
	    		if (interestsArray != null && interestsArray.contains(interestName)){
	    			chktvInterest.setChecked(true);
	    			originalInterests.add(interestName);
	    		} else {
	    			chktvInterest.setChecked(false);
	    		}
	    		
	    		chktvInterest.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				// Any toggle marks the result OK so the caller knows the filter may have
	    				// changed.
	    				setResult(RESULT_OK);		        	        	

	    				// The handler flips the check mark itself, so isChecked here is the state
	    				// before the tap.
	    				if (chktvInterest.isChecked()){
	    					addedInterests.remove(interestName);
	    					chktvInterest.setChecked(false);
	    					InterestsHelper.delInterestFromFilter(interestName);
	    				} else{
	    					addedInterests.add(interestName);
	    					chktvInterest.setChecked(true);
	    					InterestsHelper.addInterestToFilter(interestName);
	    				}
	    				
	    			}
	    		});
	    		
	    		interestsContainer.addView(interest);
	    	}
	    }
	}
	
	@Override
	public void onEventMainThread(MyProfileChangedEvent event) {
	    
		// Null profile interests are passed as an empty list; rows are rebuilt only when
		// InterestsHelper reports the filter differs from that list.
		if (InterestsHelper.interestsFilterChanged(Arrays.asList(event.profile.interests != null ? event.profile.interests : new String[0]))){
			makeView();
		}
	}
	
	@Override
	public void finish(){
		/* log only the interests newly added to the filter,
		 * not the ones that were already checked
		 */
		addedInterests.removeAll(originalInterests);
		for (String interest : addedInterests){
			FlurryAgent.logEvent("Search interest - add interest", AppUtils.getFlurryMap("Interests", interest));
		}
		
		super.finish();
	}

}

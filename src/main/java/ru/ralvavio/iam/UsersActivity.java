/*
 * Hosts a single fragment whose class and arguments come from the start intent, falling back to
 * UsersCloseFragment. getStartIntent puts the Class as a serializable extra with an optional
 * argument bundle; onCreate reads them back and adds a new fragment under the tag "mainFragment"
 * only when the FragmentManager holds none, so a recreated activity keeps its restored fragment.
 * Up navigation finishes for the interests fragment and otherwise returns to DashboardActivity.
 */
package ru.ralvavio.iam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

public class UsersActivity extends TopActivity
{
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "EXTRA_FRAGMENT_ARGUMENTS";
    private static final String EXTRA_FRAGMENT_CLASS = "PARAM_FRAGMENT_CLASS";
    
    /**
     * Kept as a field so onOptionsItemSelected can choose the up-navigation behaviour by fragment
     * class.
     */
    private Class<? extends RoboSherlockFragment> fragmentClass = null;

    public static Intent getStartIntent(Context context, Class<? extends RoboSherlockFragment> fragmentClass)
    {
        return getStartIntent(context, fragmentClass, null);
    }

    public static Intent getStartIntent(Context context, Class<? extends RoboSherlockFragment> fragmentClass, Bundle fragmentArguments)
    {
        Intent i = new Intent(context, UsersActivity.class);
        i.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass);
        i.putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragmentArguments);
        return i;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// The window feature is requested before setContentView, as Android requires, and the
    	// spinner starts hidden.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.users_pager_activity);
    	setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
    	
    	ab.setDisplayShowHomeEnabled(true);
    	ab.setDisplayHomeAsUpEnabled(true);
    	ab.setDisplayUseLogoEnabled(true);
    	
    	Bundle fragmentArgs = null;
    	
    	Intent intent = getIntent();
        if(intent != null)
        {
        	Bundle extras = intent.getExtras();
        	if(extras != null)
        	{
        		fragmentClass = (Class<? extends RoboSherlockFragment>)extras.getSerializable(EXTRA_FRAGMENT_CLASS);
        		fragmentArgs = extras.getBundle(EXTRA_FRAGMENT_ARGUMENTS);
        	}
        }
    	
        if(fragmentClass == null) {
        	fragmentClass = UsersCloseFragment.class;
        }
        
        RoboSherlockFragment fragment = (RoboSherlockFragment) getSupportFragmentManager().findFragmentByTag("mainFragment");
        if(fragment == null) {
        	// newInstance needs a public no-argument constructor; if it throws, fragment stays
        	// null and nothing is added.
        	try {
        		fragment = fragmentClass.newInstance();
        	} catch(InstantiationException wtfException) {
        		wtfException.printStackTrace();
        	} catch(IllegalAccessException wtfException) {
        		wtfException.printStackTrace();
        	}
        	
        	if(fragment != null && fragmentArgs != null) {
        		fragment.setArguments(fragmentArgs);
        	}
        	
        	if(fragment != null) {
        		getSupportFragmentManager()
        			.beginTransaction()
        			.add(R.id.frameContainer, fragment, "mainFragment")
        			.commit();
        	}
        }
    }
    
    @Override
    protected void onResume() {
    	// Sets the inherited topActivity to this class only when it is null, and does so before
    	// super.onResume runs.
    	if(topActivity == null) {
    		topActivity = UsersActivity.class;
    	}
    	
    	super.onResume();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
    
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
       	boolean handled = true;
       	// The superclass result is ignored; whether the item counts as handled depends only on the
       	// switch below.
       	super.onOptionsItemSelected(item);
       	switch (item.getItemId()) {
           	case android.R.id.home:
               	if(fragmentClass == UsersInterestsFragment.class) {
               		finish();
               	} else {
               		// Clears topActivity and starts DashboardActivity with CLEAR_TOP and
               		// SINGLE_TOP, which close the activities above an existing dashboard; this
               		// activity finishes itself only when it is the task root, where no dashboard
               		// sits below it.
               		topActivity = null; 
               		Intent intent = new Intent(this, DashboardActivity.class); 
	               	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	           		startActivity(intent);
	           		if(isTaskRoot()) {
	           			finish();
	           		}
               	}
               	break;
           	default:
               	handled = false;
               	break;
       		}
       		return handled;
   	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected boolean actionBarNotifications() {
    	return true;
    }
}

package ru.ralvavio.iam.widget;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import roboguice.fragment.RoboDialogFragment;

/**
 * Base class for all dialog fragments in Iam.
 * It fixed java.lang.IllegalStateException: Can not perform this action 
 * after onSaveInstanceState exception.
 *
 */
public class IamDialogFragment extends RoboDialogFragment{

	public void show(FragmentManager manager, String tag) {
		show(manager, tag, false);
	}
	
	/**
	 * Use when the host may already have saved its state. The dialog may then be lost when the
	 * state is restored.
	 */
	public void showAllowingStateLoss(FragmentManager manager, String tag){
		show(manager, tag, true);
	}
	
	/**
	 * Shows dialog even if application is inactive.
	 * This method will catch {@link IllegalStateException} and will do nothing
	 * if it is catched.
	 * 
	 * @param manager
	 * @param tag
	 */
	public void showCatchingAllStateExceptions(FragmentManager manager, String tag){
		try{
			show(manager, tag, true);
		}catch(IllegalStateException e){}
	}
	
	/**
	 * Adds this fragment through its own transaction, so the caller can choose a state-loss
	 * commit. With allowStateLoss, exceptions are printed and swallowed, and the dialog may not
	 * appear. A plain commit throws IllegalStateException once the state has been saved.
	 */
	private void show(FragmentManager manager, String tag, boolean allowStateLoss) {
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		if (allowStateLoss){
			//These 2 lines is fix of java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState exception
			try{
				transaction.commitAllowingStateLoss();
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			transaction.commit();
		}
	}	
	
	/**
	 * Just like {@link DialogFragment#dismiss()} but catches 
	 * {@link IllegalStateException}.
	 */
	public void dismissCatchingAllStateExceptions(){
		try{
			dismissAllowingStateLoss();
		}catch(IllegalStateException e){}
	}
}

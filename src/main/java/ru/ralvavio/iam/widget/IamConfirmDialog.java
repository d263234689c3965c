/*
 * Abstract base for OK/Cancel confirmation dialogs whose subclasses supply the action. newInstance
 * creates the requested subclass by reflection. It packs title, message, an optional params
 * Bundle, a negative-button flag and the OK label into the arguments. onCreateDialog reads them
 * back into an AlertDialog and routes its buttons to onPositiveClick and onNegativeClick.
 * Subclasses reach their extra data through getParams.
 */
package ru.ralvavio.iam.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.ralvavio.iam.App;

/**
 * Base class to make DialogFragment with positive/negative answers.
 * Realize some abstract methods to use it.
 *
 */
public abstract class IamConfirmDialog extends IamDialogFragment{
	
	private static final String EXTRA_PARAMS = "EXTRA_PARAMS";
	private static final String EXTRA_TITLE = "EXTRA_TITLE";
	private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private static final String EXTRA_NEGATIVE_BUTTON = "EXTRA_NEGATIVE_BUTTON";
	private static final String EXTRA_OK_BUTTON_TITLE = "EXTRA_OK_BUTTON_TITLE";
	
	public static IamConfirmDialog newInstance (
			Class <? extends IamConfirmDialog> clazz, 
			String title, 
			String message, 
			Bundle params, 
			Boolean showNegativeButton,
			String okButtonTitle){
		IamConfirmDialog fragment = null;
		try {
			// Creating the subclass this way needs a public no-argument constructor, which the
			// fragment framework also uses to recreate it.
			fragment = clazz.newInstance();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, message);
		args.putBundle(EXTRA_PARAMS, params);
		// Unboxed to a primitive here, so showNegativeButton must not be null.
		args.putBoolean(EXTRA_NEGATIVE_BUTTON, showNegativeButton);
		args.putString(EXTRA_OK_BUTTON_TITLE, okButtonTitle);
		
		fragment.setArguments(args);
		return fragment;
	}
	
	public static IamConfirmDialog newInstance (
			Class <? extends IamConfirmDialog> clazz, 
			int title, 
			int message, 
			Bundle params, 
			Boolean showNegativeButton,
			String okButtonTitle){
		// Resource ids are turned into strings here through the application context, so the
		// arguments hold only text.
		return newInstance(clazz, 
				App.getContext().getString(title),
				App.getContext().getString(message), 
				params, 
				showNegativeButton,
				okButtonTitle);
	}
	
	public static IamConfirmDialog newInstance (
			Class <? extends IamConfirmDialog> clazz, 
			int title, 
			int message, 
			Boolean showNegativeButton,
			String okButtonTitle){
		// Delegates with no params, so getParams later returns null.
		return newInstance(clazz, title, message, null, showNegativeButton, okButtonTitle);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString(EXTRA_TITLE);
		String message = getArguments().getString(EXTRA_MESSAGE);
		String okButtonTitle = getArguments().getString(EXTRA_OK_BUTTON_TITLE);
		// Reads as false if the key were missing, in which case only the OK button is shown.
		Boolean showNegativeButton = getArguments().getBoolean(EXTRA_NEGATIVE_BUTTON);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onPositiveClick();
				dismiss();
			}
    	});
		
		if (showNegativeButton){
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onNegativeClick();
					dismiss();
				}
	    	});
		}
		
		// A null title or message leaves that part out; the int overloads never pass null.
		if (title!=null) builder.setTitle(title);
		if (message!=null) builder.setMessage(message);
		
		return builder.create();
	}
	
	/**
	 * Method called when user click on negative (cancel) button.
	 */
	public void onNegativeClick(){}
	
	/**
	 * Method called when user click on positive (ok) button.
	 */
	public abstract void onPositiveClick();
	
	/**
	 * Returns the Bundle handed to newInstance, or null when none was given.
	 */
	protected Bundle getParams(){
		return getArguments().getBundle(EXTRA_PARAMS);
	}
}

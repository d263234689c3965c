/*
 * Builds the rows of a settings screen: each method inflates one row layout, appends it to the
 * given parent and returns it. Row text is filled through AQuery, mostly in Roboto faces from
 * FontsHelper. Rows tied to a key read their initial state from Prefs. Toggle rows also write
 * every change straight back to Prefs. List rows instead hand the choice to PrefsChoiceActivity.
 * Callers add rows in display order, because each call appends to the end of the parent.
 */
package ru.ralvavio.iam.helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.androidquery.AQuery;

import ru.ralvavio.iam.PrefsChoiceActivity;
import ru.ralvavio.iam.R;

public class PrefsLayoutHelper {
	public static void addHeader(final Activity activity, LayoutInflater inflater, ViewGroup parentView, int text) {
		View view = inflater.inflate(R.layout.prefs_header, null);
		AQuery aq = new AQuery(activity);

		parentView.addView(view);
		
		aq.id(view.findViewById(R.id.tvHeader)).text(text).typeface(FontsHelper.robotoBold());
	}
	
	/**
	 * prefsName and dialogTitle are string resource ids; listValues and listValuesUnderName are
	 * string-array resource ids.
	 */
	public static View addListItem(final Activity activity, LayoutInflater inflater, ViewGroup parentView, final int prefsName, final int listValues, final int listValuesUnderName, final String prefsKey, final int dialogTitle) {
		final AQuery aq = new AQuery(activity);
		View view = inflater.inflate(R.layout.prefs_item, null);
		parentView.addView(view);

		aq.id(view.findViewById(R.id.tvName)).text(prefsName).typeface(FontsHelper.robotoRegular());
		// The stored int is used as an index into the summary array: for example, a stored 2 shows
		// the third entry. A value outside the array throws ArrayIndexOutOfBoundsException while
		// the row is built.
		int value = Prefs.getIntProperty(prefsKey);
		aq.id(view.findViewById(R.id.tvValue)).text(activity.getResources().getStringArray(listValuesUnderName)[value]).typeface(FontsHelper.robotoRegular());

		aq.id(view.findViewById(R.id.oneItem)).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the resource ids and the key are passed to the chooser screen, and the
				// extra names here must match the ones it reads. Request code 0 is the same for
				// every list row, so a result cannot tell rows apart by code.
				Intent intent = new Intent(activity, PrefsChoiceActivity.class);
				intent.putExtra("windowTitle", prefsName);
				intent.putExtra("title", dialogTitle);
				intent.putExtra("listValues", listValues);
				intent.putExtra("prefsKey", prefsKey);
				
				activity.startActivityForResult(intent, 0); 
			}
		});
		
		return view;
	}
	
	public static View addItemWithSwitch(final Activity activity, LayoutInflater inflater, ViewGroup parentView, final int prefsName, final String prefsKey) {
		// Convenience overload: the switch starts from the stored boolean, and each toggle
		// overwrites that key in Prefs.
		return addItemWithSwitch(activity, inflater, parentView, prefsName, Prefs.getBooleanProperty(prefsKey), new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				Prefs.addBooleanProperty(prefsKey, checked);
			}
		});
	}
	
	public static View addItemWithSwitch(final Activity activity, LayoutInflater inflater, ViewGroup parentView, final int prefsName, boolean checked, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
		final AQuery aq = new AQuery(activity);
		View view = inflater.inflate(R.layout.prefs_item_with_switch, null);
		parentView.addView(view);

		aq.id(view.findViewById(R.id.tvName)).text(prefsName);

		org.jraf.android.backport.switchwidget.Switch sw = (org.jraf.android.backport.switchwidget.Switch) view.findViewById(R.id.switch1);
		// The state is set before the listener is attached, so this initial setChecked does not
		// trigger a write or a caller callback.
		sw.setChecked(checked);
		sw.setOnCheckedChangeListener(checkedChangeListener);	
		
		return view;
	}

	public static View addClickableItem(final Activity activity, LayoutInflater inflater, ViewGroup parentView, final int title, final String desc, final View.OnClickListener listener) {
		final AQuery aq = new AQuery(activity);
		View view = inflater.inflate(R.layout.prefs_item, null);
		parentView.addView(view);

		aq.id(view.findViewById(R.id.tvName)).text(title).typeface(FontsHelper.robotoRegular());
		// With a null desc the value line is hidden and the row shows only its title; an empty
		// string would still keep the line.
		if(desc == null) 
			aq.id(view.findViewById(R.id.tvValue)).gone();
		else
			aq.id(view.findViewById(R.id.tvValue)).text(desc).typeface(FontsHelper.robotoRegular());
		aq.id(view.findViewById(R.id.oneItem)).clicked(listener);
		
		return view;
	}
	
	public static View addItemWithCheckbox(final Activity activity, LayoutInflater inflater, ViewGroup parentView, final int title, final String desc, final String prefsKey) {
		final AQuery aq = new AQuery(activity);
		View view = inflater.inflate(R.layout.prefs_item_with_checkbox, null);
		// Clears the row background, so unlike addListItem and addClickableItem rows this row has
		// no drawable behind oneItem.
		view.findViewById(R.id.oneItem).setBackgroundDrawable(null);
		parentView.addView(view);

		aq.id(view.findViewById(R.id.tvName)).text(title).typeface(FontsHelper.robotoRegular());
		if(desc == null) 
			aq.id(view.findViewById(R.id.tvValue)).gone();
		else
			aq.id(view.findViewById(R.id.tvValue)).text(desc).typeface(FontsHelper.robotoRegular());

		CheckBox sw = (CheckBox) view.findViewById(R.id.checkbox);
		// As with the switch, the saved value is applied before the listener exists, so building
		// the row does not write to Prefs.
		sw.setChecked(Prefs.getBooleanProperty(prefsKey));
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				Prefs.addBooleanProperty(prefsKey, checked);
			}
		});
		
		return view;
	}

	public static View addItemWithButton(final Activity activity, LayoutInflater inflater, ViewGroup parentView, final int text, final View.OnClickListener listener) {
		final AQuery aq = new AQuery(activity);
		View view = inflater.inflate(R.layout.prefs_item_with_button, null);
		// Only the button is clickable here, because no listener is placed on the row container.
		view.findViewById(R.id.oneItem).setBackgroundDrawable(null);
		parentView.addView(view);

		aq.id(view.findViewById(R.id.btn)).text(text).typeface(FontsHelper.robotoRegular()).clicked(listener);
		
		return view;
	}

	public static View addItemWithTwoButtons(final Activity activity, LayoutInflater inflater, ViewGroup parentView, final int text1, final int text2, final View.OnClickListener listener1, final View.OnClickListener listener2) {
		final AQuery aq = new AQuery(activity);
		View view = inflater.inflate(R.layout.prefs_item_with_two_buttons, null);
		view.findViewById(R.id.oneItem).setBackgroundDrawable(null);
		parentView.addView(view);

		aq.id(view.findViewById(R.id.btn1)).text(text1).typeface(FontsHelper.robotoRegular()).clicked(listener1);
		aq.id(view.findViewById(R.id.btn2)).text(text2).typeface(FontsHelper.robotoRegular()).clicked(listener2);

		return view;
	}

}

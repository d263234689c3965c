/*
 * Abstract base for a dialog that lets the user choose an integer within a range. initInstance
 * stores the title and the initial, minimum and maximum values in a given fragment's arguments. It
 * then returns that same fragment typed as its own subclass. onCreateView applies the values to
 * the picker. On Done it calls onPositiveCkick with the chosen value and dismisses, while Cancel
 * only dismisses.
 */
package ru.ralvavio.iam.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import net.simonvt.numberpicker.NumberPicker;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.helpers.DialogHelper;

abstract public class IamNumberPickerDialogFragment extends IamDialogFragment {

	private static final String PARAM_TITLE = "PARAM_TITLE";
	private static final String PARAM_INIT_VALUE = "PARAM_INIT_VALUE";
	private static final String PARAM_MIN_VALUE = "PARAM_MIN_VALUE";
	private static final String PARAM_MAX_VALUE = "PARAM_MAX_VALUE";

	private String title;

	/**
	 * Generic over the fragment type so callers get their own subclass back; the fragment must
	 * already be constructed.
	 */
	public static <T extends IamNumberPickerDialogFragment> T initInstance(
			T fragment, 
			String title,
			int initValue, 
			int minValue,
			int maxValue){
		Bundle args = new Bundle();
		args.putString(PARAM_TITLE, title);
		args.putInt(PARAM_INIT_VALUE, initValue);
		args.putInt(PARAM_MIN_VALUE, minValue);
		args.putInt(PARAM_MAX_VALUE, maxValue);
		fragment.setArguments(args);
		return fragment;
	}

	public static <T extends IamNumberPickerDialogFragment> T initInstance(
			T fragment, 
			int titleResId, 
			int initValue, 
			int minValue,
			int maxValue) {
		return initInstance(fragment, 
				App.getContext().getString(titleResId), 
				initValue, 
				minValue,
				maxValue);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(getActivity()).inflate(
				R.layout.number_picker_dialog, null);
		final NumberPicker numberPicker = (NumberPicker) root.findViewById(R.id.numberPicker);
		numberPicker.setMinValue(getArguments().getInt(PARAM_MIN_VALUE));
		numberPicker.setMaxValue(getArguments().getInt(PARAM_MAX_VALUE));
		// The range is set before the value, so the initial value is applied within the requested
		// bounds; for example, min 1, max 10 and initial 5 opens on 5.
		numberPicker.setValue(getArguments().getInt(PARAM_INIT_VALUE));
		title = getArguments().getString(PARAM_TITLE);

		// A null or empty title leaves the layout's title view as it is.
		if (!TextUtils.isEmpty(title)) {
			DialogHelper.setTitle(root, title);
		}

		Button btnDone = DialogHelper.getPositiveButton(root);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is read once when Done is pressed, not tracked while the wheel turns.
				onPositiveCkick(numberPicker.getValue());
				dismiss();
			}
		});

		DialogHelper.getCancelButton(root).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		return root;
	}

	public abstract void onPositiveCkick(int value);
}

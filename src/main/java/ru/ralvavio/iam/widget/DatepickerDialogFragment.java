/*
 * Dialog that lets the user pick a date, starting from the year, month and day passed to
 * newInstance, and reports the outcome to the hosting activity. Save sends the picker's current
 * values through OnDatepickerDialogResultListener. Any other way of closing reaches onDismiss and
 * is reported as a cancel. That includes the Cancel button, back, or a touch outside. The
 * okClicked flag ties the two paths together, so one closing yields at most one callback.
 */
package ru.ralvavio.iam.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import net.simonvt.datepicker.DatePicker;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.helpers.DialogHelper;

public class DatepickerDialogFragment extends IamDialogFragment implements DatePicker.OnDateChangedListener{

	private static final String EXTRA_YEAR = "year";
	private static final String EXTRA_MONTH = "month";
	private static final String EXTRA_DAY = "day";

	public interface OnDatepickerDialogResultListener{
		public void onDatepickerDialogResult(int year, int monthOfYear, int dayOfMonth);
		public void onDatepickerDialogCancel();
	}
	
	/**
	 * Set on Save just before dismiss, so that onDismiss does not also report a cancel.
	 */
	private boolean okClicked;
	private DatePicker mDatePicker;
	
	static public DatepickerDialogFragment newInstance(int year, int monthOfYear, int dayOfMonth){
		DatepickerDialogFragment f = new DatepickerDialogFragment();
		Bundle b = new Bundle();
		b.putInt(EXTRA_YEAR, year);
		b.putInt(EXTRA_MONTH, monthOfYear);
		b.putInt(EXTRA_DAY, dayOfMonth);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.datepicker_dialog, container, false);
		mDatePicker = (DatePicker) root.findViewById(R.id.datePicker);
		// init requires a change listener, so this fragment is passed. onDateChanged does nothing,
		// because the values are read only when Save is pressed.
		mDatePicker.init(getArguments().getInt(EXTRA_YEAR), getArguments().getInt(EXTRA_MONTH), getArguments().getInt(EXTRA_DAY), this);

		DialogHelper.setTitle(root, R.string.birthday);
		Button btnOk = DialogHelper.getPositiveButton(root);
		btnOk.setText(R.string.btn_save);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okClicked = true;
				// If the fragment is no longer attached, no result is delivered, but the dialog
				// still dismisses.
				if (getActivity()!=null){
					OnDatepickerDialogResultListener listener = (OnDatepickerDialogResultListener) getActivity();
					listener.onDatepickerDialogResult(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
				}
				dismiss();
			}
		});
		DialogHelper.getCancelButton(root).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		return root;
	}
	
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Every dismissal not preceded by Save is reported as a cancel while the fragment is
    	// attached; the activity must implement the listener interface or the cast throws.
    	if (!okClicked && getActivity()!=null){
			OnDatepickerDialogResultListener listener = (OnDatepickerDialogResultListener) getActivity();
			listener.onDatepickerDialogCancel();
		}
    	super.onDismiss(dialog);
    }
}

package ru.ralvavio.iam.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Modal spinner with a message, shown while an operation runs; the caller dismisses it when the
 * operation ends, so back does not cancel it.
 */
public class IamProgressDialogFragment extends IamDialogFragment {

	private static final String EXTRA_THEME = "EXTRA_THEME";
	private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

	/**
	 * theme is the ProgressDialog theme: an AlertDialog.THEME_* constant (2 is THEME_HOLO_DARK) or
	 * a style resource.
	 */
	public static IamProgressDialogFragment newInstance(int theme, int message) {
		IamProgressDialogFragment fragment = new IamProgressDialogFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_THEME, theme);
		args.putInt(EXTRA_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity(), getArguments().getInt(EXTRA_THEME));
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(getArguments().getInt(EXTRA_MESSAGE)));
		return dialog;
	}
}

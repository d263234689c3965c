package ru.ralvavio.iam.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import ru.ralvavio.iam.App;

/**
 * Alert with a message and an OK button that only closes it.
 */
public class IamInfoAlertDialog extends IamDialogFragment {

	private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

	public static IamInfoAlertDialog newInstance(String message) {
		IamInfoAlertDialog fragment = new IamInfoAlertDialog();
		Bundle args = new Bundle();
		args.putString(EXTRA_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	public static IamInfoAlertDialog newInstance(int message) {
		return newInstance(App.getContext().getString(message));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(EXTRA_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}

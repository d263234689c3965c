/*
 * Abstract base for a text-entry dialog with OK and Cancel. initInstance puts the title, message
 * and initial value in the arguments. setHint and makeMultiLine add to the same Bundle, so they
 * must be called after initInstance and before the dialog is built. onCreate drops the title bar
 * when there is no title. onCreateDialog builds an AlertDialog around the edit field and keeps OK
 * disabled while the field is empty. It passes both the initial and the current text to
 * onPositiveClick or onCancelClick.
 */
package ru.ralvavio.iam.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.ralvavio.iam.R;

abstract public class IamPromptDialogFragment extends IamDialogFragment {

	private static final String PARAM_TITLE = "PARAM_TITLE";
	private static final String PARAM_MESSAGE = "PARAM_MESSAGE";
	private static final String PARAM_INITIAL_VALUE = "PARAM_INITIAL_VALUE";
	private static final String PARAM_HINT = "PARAM_HINT";
	private static final String PARAM_MULTI_LINE = "PARAM_MULTI_LINE";

	public static <T extends IamPromptDialogFragment> T initInstance(T fragment, String title, String message,
			String initialName) {
		Bundle args = new Bundle();
		args.putString(PARAM_TITLE, title);
		args.putString(PARAM_MESSAGE, message);
		args.putString(PARAM_INITIAL_VALUE, initialName);
		fragment.setArguments(args);
		return fragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getArguments().getString(PARAM_TITLE);
		// Decided in onCreate, before the dialog is created, so the style is in place when
		// onCreateDialog runs.
		if (TextUtils.isEmpty(title)) {
			setStyle(STYLE_NO_TITLE, 0);
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View root = LayoutInflater.from(getActivity()).inflate(R.layout.prompt_dialog, null);
		TextView tvMessage = (TextView) root.findViewById(R.id.tvCircleMessage);
		final EditText etValue = (EditText) root.findViewById(R.id.etCircleName);

		String message = getArguments().getString(PARAM_MESSAGE);
		if (TextUtils.isEmpty(message)) {
			tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setText(message);
		}
		String initValue = getArguments().getString(PARAM_INITIAL_VALUE);
		// The initial text is set before the text watcher is attached, so filling it in does not
		// run the watcher.
		etValue.setText(initValue);
		etValue.setHint(getArguments().getString(PARAM_HINT));
		boolean multiLine = getArguments().getBoolean(PARAM_MULTI_LINE);
		// Multi-line fields get no editor action listener, so only the OK button submits their
		// text.
		if (multiLine) {
			etValue.setSingleLine(false);
			etValue.setLines(0);
		} else {
			// Single-line fields show a Done key; any editor action passes the current text to
			// onPositiveClick and consumes the action without closing the dialog.
			etValue.setImeActionLabel(null, EditorInfo.IME_ACTION_DONE);
			etValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					onPositiveClick(getArguments().getString(PARAM_INITIAL_VALUE), etValue.getText().toString());
					return true;
				}
			});
		}
		etValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus the keyboard is forced visible and the cursor is placed after the
				// existing text, for example after the fourth character for "Home".
				if (hasFocus) {
					getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					etValue.setSelection(etValue.getText().toString().length());
				}
			}
		});

		builder.setTitle(getArguments().getString(PARAM_TITLE));
		builder.setView(root);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						onCancelClick(getArguments().getString(PARAM_INITIAL_VALUE), etValue.getText().toString());
						dismiss();
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The AlertDialog closes itself after a button click, so no explicit
						// dismiss follows.
						onPositiveClick(getArguments().getString(PARAM_INITIAL_VALUE), etValue.getText().toString());
					}
				});
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The watcher only runs on edits, so OK's starting state is set here: an empty
				// initial value starts it disabled.
				if (TextUtils.isEmpty(getArguments().getString(PARAM_INITIAL_VALUE))) {
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});

		etValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Tracks emptiness on each edit: typing "a" into an empty field enables OK, and
				// deleting it disables OK again.
				Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (s.length() == 0) {
					positiveButton.setEnabled(false);
				} else {
					positiveButton.setEnabled(true);
				}
			}
		});

		return dialog;
	}

	public void makeMultiLine() {
		// Writes into the existing arguments, so initInstance must have run first; onCreateDialog
		// reads the flag when it configures the field.
		getArguments().putBoolean(PARAM_MULTI_LINE, true);
	}

	public void setHint(String hint) {
		getArguments().putString(PARAM_HINT, hint);
	}

	public abstract void onPositiveClick(String initialValue, String newValue);

	/**
	 * Does nothing by default; subclasses override it to react to Cancel.
	 */
	public void onCancelClick(String initialValue, String newValue) {
	}
}

package ru.ralvavio.iam;

public class ErrorActivity extends IamActivity {
	@Override
	protected void onResume() {
		//Since some error occurred need reinitialization on restore
		App.setAppInitialized(false);
		// The flag is cleared before the base onResume runs.
		super.onResume();
	}
}

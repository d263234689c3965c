package ru.ralvavio.iam;

import android.os.Bundle;

/**
 * Shown by SplashActivity when SERVICE_PROBLEMS is set, with only its own layout.
 */
public class ServiceProblemsActivity extends ErrorActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_problems_activity);
    }
}

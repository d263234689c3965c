/*
 * Shows the blocked-user message screen, using ErrorActivity's setup with its own layout.
 */
package ru.ralvavio.iam;

import android.os.Bundle;

public class ThisUserBlockedActivity extends ErrorActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.this_user_blocked_activity);
    }
}

// Stand-in for the Facebook Android SDK 3.x LoginActivity (the log-in and permission screen Session
// starts for result), which no registry serves. Nothing goes to Facebook: it signs in at once,
// grants the permissions asked for and returns a freshly generated access token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

public class LoginActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    static final String EXTRA_ACCESS_TOKEN = "com.facebook.access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions != null ? permissions : new ArrayList<String>());
        result.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
        setResult(RESULT_OK, result);
        finish();
    }
}

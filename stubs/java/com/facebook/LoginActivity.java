// Stand-in for the Facebook Android SDK 3.x LoginActivity (the log-in and permission screen Session
// starts for result), which no registry serves. Nothing goes to Facebook: it signs in at once as
// the stand-in's user (name settable with setUserName), grants the permissions asked for and
// returns a freshly generated access token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

public class LoginActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    static final String EXTRA_ACCESS_TOKEN = "com.facebook.access_token";
    static final String EXTRA_USER_ID = "com.facebook.user_id";
    static final String EXTRA_USER_NAME = "com.facebook.user_name";

    private static volatile String sUserName = "Test User";

    public static void setUserName(String name) {
        sUserName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        String name = sUserName;
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions != null ? permissions : new ArrayList<String>());
        result.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
        result.putExtra(EXTRA_USER_ID, String.valueOf(name.hashCode() & 0x7fffffff));
        result.putExtra(EXTRA_USER_NAME, name);
        setResult(RESULT_OK, result);
        finish();
    }
}

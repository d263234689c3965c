// Stand-in for the Facebook Android SDK 3.x LoginButton, which no registry serves: a button whose
// read permissions are accepted and dropped; what a click does is the app's own listener.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) setText("Log in with Facebook");
    }

    public void setReadPermissions(List<String> permissions) {
    }
}

// Stand-in for the Facebook Android SDK 3.x Session, which no registry serves. Opening and
// permission requests go through LoginActivity (started for result, as the SDK does); its result,
// passed on by the caller's onActivityResult, opens the session with the token it issued.
// State changes reach the callbacks on the main thread's queue. Nothing goes to Facebook.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final Activity mActivity;
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mActivity = activity;
            mPermissions = permissions;
        }
    }

    private static Session sActiveSession;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final Set<String> mPermissions = new HashSet<String>();
    private SessionState mState = SessionState.CREATED;
    private boolean mAuthorizing;
    private String mAccessToken;

    private Session() {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /** With allowLoginUI false there is no cached token to open from, so this returns null. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        if (!allowLoginUI) return null;
        Session session = new Session();
        sActiveSession = session;
        if (callback != null) session.mCallbacks.add(callback);
        session.setState(SessionState.OPENING, null);
        session.authorize(activity, new ArrayList<String>());
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /** Asks LoginActivity for the permissions not granted yet; with none missing nothing happens. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) throw new UnsupportedOperationException("Session: the session is not open");
        if (mAuthorizing || mPermissions.containsAll(request.mPermissions)) return;
        authorize(request.mActivity, request.mPermissions);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || !mAuthorizing) return false;
        mAuthorizing = false;
        if (resultCode == Activity.RESULT_OK && data != null) {
            mAccessToken = data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN);
            List<String> granted = data.getStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS);
            if (granted != null) mPermissions.addAll(granted);
            setState(isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
        } else if (!isOpened()) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mPermissions.clear();
        mAuthorizing = false;
        setState(SessionState.CLOSED, null);
    }

    private void authorize(Activity activity, List<String> permissions) {
        mAuthorizing = true;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, state, exception);
                }
            });
        }
    }
}

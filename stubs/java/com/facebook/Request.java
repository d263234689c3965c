// Stand-in for the Facebook Android SDK 3.x Request, which no registry serves. Nothing goes to
// Facebook: the "me" request answers with a user when its Session is open, or with an error when
// it is not.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public RequestAsyncTask executeAsync() {
        return new RequestAsyncTask(this).execute();
    }

    void run() {
        if (mSession == null || !mSession.isOpened()) {
            mCallback.onCompleted(null, new Response(new FacebookRequestError()));
            return;
        }
        GraphUser user = new GraphUser() {
        };
        mCallback.onCompleted(user, new Response(null));
    }
}

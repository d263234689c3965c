// Stand-in for the Facebook Android SDK 3.x Request, which no registry serves. Nothing goes to
// Facebook: the "me" request answers from its Session, with the user who signed in through
// LoginActivity, or with an error when the session is not open.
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
            mCallback.onCompleted(null, new Response(new FacebookRequestError("Session is not open")));
            return;
        }
        final String id = mSession.getUserId();
        final String name = mSession.getUserName();
        GraphUser user = new GraphUser() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
        mCallback.onCompleted(user, new Response(null));
    }
}

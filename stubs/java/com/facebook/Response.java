// Stand-in for the Facebook Android SDK 3.x Response, which no registry serves: the outcome of a
// Request, with an error when it failed.
package com.facebook;

public class Response {

    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}

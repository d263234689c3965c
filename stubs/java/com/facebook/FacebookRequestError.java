// Stand-in for the Facebook Android SDK 3.x FacebookRequestError, which no registry serves.
package com.facebook;

public class FacebookRequestError {

    FacebookRequestError() {
    }
}

// Stand-in for the Facebook Android SDK 3.x SessionLoginBehavior, which no registry serves.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}

// Stand-in for the TestFlight SDK's TestFlight, which no registry serves: takeOff does nothing and
// nothing is sent anywhere.
package com.testflightapp.lib;

import android.app.Application;

public class TestFlight {

    public static void takeOff(Application application, String appToken) {
    }
}

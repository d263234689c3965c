// Stand-in for the legacy AdMob SDK's AdRequest, which no registry serves: the targeting the app
// sets is accepted and dropped; nothing is sent anywhere.
package com.google.ads;

import java.util.Date;

public class AdRequest {

    public enum Gender {
        MALE, FEMALE
    }

    public enum ErrorCode {
        NO_FILL
    }

    public AdRequest setGender(Gender gender) {
        return this;
    }

    public AdRequest setBirthday(Date birthday) {
        return this;
    }
}

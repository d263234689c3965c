// Stand-in for the legacy AdMob SDK's AdRequest, which no registry serves: keeps the targeting the
// app sets; it is never sent anywhere.
package com.google.ads;

import java.util.Date;

public class AdRequest {

    public enum Gender {
        MALE, FEMALE
    }

    public enum ErrorCode {
        NO_FILL
    }

    private Gender mGender;
    private Date mBirthday;

    public AdRequest setGender(Gender gender) {
        mGender = gender;
        return this;
    }

    public AdRequest setBirthday(Date birthday) {
        mBirthday = birthday;
        return this;
    }
}

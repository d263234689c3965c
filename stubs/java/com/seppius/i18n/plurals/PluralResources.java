// Stand-in for seppius' android-i18n-plurals PluralResources, which no registry serves: picks the
// plural form for a count in the current locale by handing on to the platform's plural rules.
package com.seppius.i18n.plurals;

import android.content.res.Resources;

public class PluralResources {

    private final Resources mResources;

    public PluralResources(Resources resources) throws SecurityException, NoSuchMethodException {
        mResources = resources;
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return mResources.getQuantityString(id, quantity, formatArgs);
    }
}

/*
 * Lazily loads three Roboto typefaces from the app assets and caches each in a static field, so
 * each font file is read once and later calls return the same object. init must run first, since
 * every getter reads the assets through the stored context.
 */
package ru.ralvavio.iam.helpers;

import android.content.Context;
import android.graphics.Typeface;

public class FontsHelper {

    private static Context context = null;
    
    private static Typeface sRobotoBlack;
    private static Typeface sRobotoBold;
    private static Typeface sRobotoRegular;

    public static void init(Context context) {
        FontsHelper.context = context;
    }
    
    public static Typeface robotoBlack() {
        if (sRobotoBlack == null)
            sRobotoBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
        return sRobotoBlack;
    }

    public static Typeface robotoBold() {
        if (sRobotoBold == null)
            sRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        return sRobotoBold;
    }    
    
    public static Typeface robotoRegular() {
        if (sRobotoRegular == null)
            sRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        return sRobotoRegular;
    }


}

/*
 * Static helpers for URL file names, dp and pixel conversion, array checks, MD5 hex digests and
 * analytics labels. The Flurry methods build string maps from key/value pairs and turn feed items,
 * gender codes and photo source codes into fixed label strings. No state is shared between calls.
 */
package ru.ralvavio.iam.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class AppUtils {

    /**
     * Returns the text after the last slash, e.g. a/b/c.jpg gives c.jpg; split drops trailing
     * empty parts, so a/b/ gives b.
     */
    public static String getUrlFileName(final String url) {
        if (url == null) throw new NullPointerException("url can't be null");
        String[] parts = url.split("/");
        return parts[parts.length - 1];
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is Android's baseline density, so on a 320 dpi screen 10 dp becomes 20 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The inverse of convertDpToPixel: on a 480 dpi screen, 30 px becomes 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static <T> List<T> arrayToList(T[] arr) {
        List<T> res;
        // A null array yields an empty list rather than null.
        if (arr == null) res = new ArrayList<T>();
        else {
            res = new ArrayList<T>(arr.length);
            for (T e : arr) res.add(e);
        }
        return res;
    }

    public static boolean arrayContains(final Object[] array, final Object element) {
        // Needs a non-null array and a non-null element, since equals is called on the element for
        // each entry.
        for (Object o : array) {
            if (element.equals(o)) return true;
        }
        return false;
    }

    public static String md5(final String src, boolean upper) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] b = md.digest(src.getBytes("UTF-8"));
        StringBuffer res = new StringBuffer();
        String format = (upper ? "%02X" : "%02x");
        for (int i = 0; i < b.length; i++)
            res.append(String.format(Locale.US, format, b[i] & 255));
        return res.toString();
    }

    public static Map<String, String> getFlurryMap(String... items) {
        if (items == null) throw new IllegalArgumentException();
        if (items.length % 2 != 0) throw new IllegalArgumentException("number of items must be even");
        Map<String, String> res = new HashMap<String, String>();
        // Each pass reads two entries, a key at an even index and its value at the next index,
        // e.g. ("a","1","b","2") gives {a=1, b=2}. A repeated key keeps its last value.
        for (int i = 0; i < items.length; i++) {
            String key = items[i];
            i++;
            String value = items[i];
            res.put(key, value);
        }
        return res;
    }

    public static String getFeedItemType(FeedItem item) {
        if (item == null) return "unknown";
        String s;
        // Anything without text counts as Photo, including an item where both fields are empty.
        if (!TextUtils.isEmpty(item.fdata_text) && !TextUtils.isEmpty(item.fdata_photo))
            s = "Text+Photo";
        else if (!TextUtils.isEmpty(item.fdata_text) && TextUtils.isEmpty(item.fdata_photo))
            s = "Text";
        else s = "Photo";
        return s;
    }

    public static String getFlurryGender(Integer gender) {
        if (gender == null) return "None";
        // Only 0 maps to Female; any other code maps to Male.
        return gender == 0 ? "Female" : "Male";
    }

    public static String getFlurryGender(Profile p) {
        // A null object or a null sex field gives "unknown", while a null code passed directly
        // gives "None".
        if (p == null || p.sex == null) return "unknown";
        return getFlurryGender(p.sex);
    }

    public static String getFlurryGender(User u) {
        if (u == null || u.sex == null) return "unknown";
        return getFlurryGender(u.sex);
    }

    public static String getFlurryPhotoSource(String source) {
        // Any other source, including null, returns null.
        if (TextUtils.equals(source, "cam")) return "Camera";
        else if (TextUtils.equals(source, "gal")) return "Gallery";
        else if (TextUtils.equals(source, "fb")) return "Facebook";
        else return null;
    }
}

/*
 * Keeps the user's interests filter as a string list in Prefs under "interests_filter_array", plus
 * a joined snapshot of the last searched filter used to tell whether a new search is needed. Each
 * mutator loads the list, changes it and saves it back.
 */
package ru.ralvavio.iam.helpers;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class InterestsHelper {

    public static String normalizeInterest(String interest) {
        // Comparison form: trimmed and lower-cased in the default locale, so " Music " and "music"
        // match; null stays null.
        if (interest == null)
            return null;
        return interest.trim().toLowerCase(Locale.getDefault());
    }

    public static void addInterestToFilter(String interest) {
        // Blank input is ignored, but the interest is stored as given rather than normalized.
        if (!normalizeInterest(interest).equals("")) {
            List<String> interests = Prefs.loadArray("interests_filter_array");
            interests.add(interest);
            Prefs.saveArray(interests, "interests_filter_array");
        }
    }

    public static void addInterestToFilter(Collection<String> interests) {
        List<String> interestsFilter = Prefs.loadArray("interests_filter_array");
        interestsFilter.addAll(interests);
        Prefs.saveArray(interestsFilter, "interests_filter_array");
    }

    public static void delInterestFromFilter(String tag) {
        if (!normalizeInterest(tag).equals("")) {
            List<String> interests = Prefs.loadArray("interests_filter_array");
            Log.i("-TAG-", "--- delete = " + tag);
            // List.remove drops only the first element equal to the raw tag, so an entry differing
            // in case or spaces stays.
            interests.remove(tag);
            Prefs.saveArray(interests, "interests_filter_array");
        }
    }

    public static boolean containsNormalized(String s1, Collection<String> coll) {
        s1 = normalizeInterest(s1);
        for (String s2 : coll) {
            if (TextUtils.equals(normalizeInterest(s2), s1)) {
                return true;
            }
        }
        return false;
    }

    public static boolean interestsFilterChanged(Collection<String> interests) {
        if (!Prefs.containsKey("LAST_INTERESTS_SEARCH_FILTER_SUMM"))
            return true;
        if (interests == null)
            return true;
        // The snapshot is the interests joined with no separator, e.g. ["cats","dogs"] becomes
        // "catsdogs"; a missing snapshot or null input counts as changed.
        return !Prefs.getStringProperty("LAST_INTERESTS_SEARCH_FILTER_SUMM").equals(TextUtils.join("", interests));
    }

    public static void saveInterestsFilterChecksumm(Collection<String> interests) {
        // An empty or null filter deletes the snapshot, so the next interestsFilterChanged call
        // reports a change.
        if (interests == null || interests.size() == 0) {
            Prefs.deleteKey("LAST_INTERESTS_SEARCH_FILTER_SUMM");
        } else {
            Prefs.addStringProperty("LAST_INTERESTS_SEARCH_FILTER_SUMM", TextUtils.join("", interests));
        }
    }

    public static void correctInterests(Collection<String> serverInterests) {
        List<String> currentInterests = Prefs.loadArray("interests_filter_array");
        List<String> newInterests = new ArrayList<String>();

        // Keeps, in their order, only current interests whose normalized form matches a server
        // interest.
        for (String ci : currentInterests) {
            if (containsNormalized(ci, serverInterests)) {
                newInterests.add(ci);
            }
        }

        Prefs.saveArray(newInterests, "interests_filter_array");
    }

    public static void clearInterests() {
        Prefs.clearArray("interests_filter_array");
    }

}

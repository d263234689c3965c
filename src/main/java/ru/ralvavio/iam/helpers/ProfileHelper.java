/*
 * Copies a profile's saved search filter into the Prefs search keys. A null field removes its key,
 * and the presence of date_la becomes searchOnline 1 or 0.
 */
package ru.ralvavio.iam.helpers;

import ru.ralvavio.iam.models.Profile;

public class ProfileHelper {
	public static void restoreFilter(Profile profile) {
		// Without a filter object, the existing search preferences are left untouched.
		if(profile.filter != null) {
			if(profile.filter.sex == null)
				Prefs.deleteKey("searchSex");
			else
				Prefs.addIntProperty("searchSex", profile.filter.sex);
			if(profile.filter.age_min == null)
				Prefs.deleteKey("searchAge_f");
			else
				Prefs.addIntProperty("searchAge_f", profile.filter.age_min);
			if(profile.filter.age_max == null)
				Prefs.deleteKey("searchAge_l");
			else
				Prefs.addIntProperty("searchAge_l", profile.filter.age_max);
			
			Prefs.addIntProperty("searchOnline", profile.filter.date_la != null ? 1 : 0);
		}
	}
}

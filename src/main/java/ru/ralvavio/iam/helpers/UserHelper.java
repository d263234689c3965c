/*
 * Static helpers over user models: emptiness checks for each user shape, avatar lookup from the
 * first photo, id-based search, removal and refresh in adapter lists, field-wise comparison, and
 * the distance-plus-presence text shown for a user. List search relies on User.equals matching
 * ids, so the helpers build probe objects that hold only an id. Adapter lists mix users with
 * section headers, which are entries whose user is null, and the removal and update helpers keep
 * that layout intact.
 */
package ru.ralvavio.iam.helpers;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.models.UserProfilePhoto;

public class UserHelper {
	
	/**
	 * A user counts as empty when the profile is missing, or when every listed field is null and
	 * interests and photos are null or empty; up, and the profile's appearance once a profile is
	 * present, must be non-null.
	 */
	public static boolean isEmptyUser(UserProfile up) {
		
		if (up.profile == null) {
			return true;
		}
		
		if (up.profile.about == null && up.profile.age == null && up.profile.distance == null &&
			up.profile.appearance.figure == null && up.profile.appearance.height == null && 
			(up.profile.interests == null || up.profile.interests.length == 0 ) && up.profile.lang == null &&	
			up.profile.name == null && (up.profile.photos == null || up.profile.photos.length == 0) &&
			up.profile.profession == null && up.profile.sex == null && up.profile.status == null &&
			up.profile.appearance.weight == null) {
			
			return true;
			
		} else {
			return false;
		}		
		
	}
	
	public static boolean isEmptyUser(User up) {	
		if (up.about == null && up.age == null && up.distance == null &&
				up.figure == null && up.height == null && 
				(up.interests == null || up.interests.length == 0 ) && up.lang == null &&	
				up.name == null && (up.photos == null || up.photos.length == 0) &&
				up.profession == null && up.sex == null && up.status == null &&
				up.weight == null) {
				
				return true;
				
			} else {
				return false;
			}	
	}
	
	/**
	 * Treats the first photo as the avatar; a null or empty array or a null first slot gives null.
	 */
	public static String getAvatarUrl(UserProfilePhoto[] photos) {
		if (photos != null && photos.length > 0 && photos[0] != null) {
			return photos[0].url;
		} else {
			return null;
		}
	}
	
	public static String getAvatarUrl(User user) {
		if (user == null) {
			return null;
		} else {
			return getAvatarUrl(user.photos);
		}
	}
	
	public static String getAvatarUrl(Profile profile) {
		if (profile == null) {
			return null;
		} else {
			return getAvatarUrl(profile.photos);
		}
	}
	
	/**
	 * Unlike the other overloads, this one looks at no interests or photos.
	 */
	public static boolean isEmptyUser(UserModel up) {
		if (up.about == null && up.age == null && up.distance == null &&
				up.figure == null && up.height == null && 
				up.lang == null &&	up.name == null && 
				up.profession == null && up.sex == null && up.status == null &&
				up.weight == null) {
				
				return true;
				
			} else {
				return false;
			}	
	}
	
	/**
	 * Builds a probe User carrying only the id, so the lookup matches through User.equals on ids.
	 */
	public static User findUserInList(List<User> list, String UserId) {
		User user = new User();
		user.id = UserId;		
		return findUserInList(list, user);
	}
	
	public static User findUserInList(List<User> list, User user) {
		// indexOf returns the first match, so with duplicate ids the earliest entry wins; -1 means
		// absent and yields null.
		int result = list.indexOf(user);
		
		if (result >= 0) {
			return list.get(result);
		} else {
			return null;
		}
		
	}
	
	/**
	 * The probe wraps an id-only User, and indexOf finds the first entry equal to it. Returns
	 * whether an entry was removed.
	 */
	public static boolean removeUserFromList(List<UsersAdapterModel> list, String UserId) {
		User user = new User();
		user.id = UserId;
		UsersAdapterModel model = new UsersAdapterModel(user, 0);
		
		int result = list.indexOf(model);
		if (result >= 0) {
			list.remove(result);
			
			// drop the section header if it no longer has any users under it
			if (!list.isEmpty() && result > 0 
					&& list.get(result-1).user == null) {
				
				// After the removal, the entry at result is the one that followed; the header goes
				// when nothing follows or the next entry is another header. E.g. removing A from
				// [H1, A, H2, B] gives [H1, H2, B], then H1 is dropped, leaving [H2, B].
				if (list.size() <= result 
						|| list.get(result).user == null) {
					
					list.remove(result-1);					
				}				
			}
						
			return true;
		}
		
		return false;
	}
	
	/**
	 * Replaces each user entry's User with the same-id object from listUpdated and skips headers.
	 * Returns true once any entry matched, even if the new object holds the same data. Cost grows
	 * with the product of the two list sizes.
	 */
	public static boolean updateUsers(List<UsersAdapterModel> list, List<User> listUpdated) {
		
		boolean changed = false;
		for (UsersAdapterModel model: list) {
			if (model.user != null) {
				User user = findUserInList(listUpdated, model.user);
				
				if (user != null) {
					model.user = user;
					changed = true;
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * Null-safe Integer comparison: the identity check covers the both-null case, and otherwise
	 * whichever side is non-null calls equals.
	 */
	private static boolean equalsInt(Integer a, Integer b) {
		if (a == b) {
			return true;
		} else {
			if (a != null) {
				return a.equals(b);
			} else {
				return b.equals(a);
			}			
		}		
	}
	
	/**
	 * Compares only modification date, favorite, ban, mutual and note, not id or profile data;
	 * strings are compared null-safe by TextUtils.
	 */
	public static boolean equals(User a, User b) {
		if (a == null && b == null) {
			return true;
		}
		
		if (a == null && b != null) {
			return false;
		}
		
		if (a != null && b == null) {
			return false;
		}
		
		if (!TextUtils.equals(a.date_mod, b.date_mod)) { 
			return false;
		}
		
		if (a.favorite != b.favorite) { 
			return false;
		}
		
		if (a.ban != b.ban) { 
			return false;
		}
		
		if (a.mutual != b.mutual) { 
			return false;
		}
		
		if (!equalsInt(a.mutual, b.mutual)) { 
			return false;
		}
		
		if (!TextUtils.equals(a.note, b.note)) { 
			return false;
		}
		
		return true;
	}
	
	/**
	 * Uses distanceInFlyMode instead of distance when isFlyMode is set; user must be non-null.
	 */
	public static String getDistanceTime(Context context, User user, boolean isFlyMode) {
		return getDistanceTime(context, user.sex, isFlyMode ? user.distanceInFlyMode : user.distance, user.date_last_access);
	}
	
	/**
	 * date_last_access is in epoch seconds, matching the division of currentTimeMillis by 1000
	 * below.
	 */
	public static String getDistanceTime(Context context, Integer sex, Long distance, Long date_last_access) {
		String distance_time = "";
		if (distance != null) {
			distance_time = UnitsHelper.getDistance(distance);			
		}
		
		// Bounds are in epoch seconds, 20 hours and 15 minutes ago. E.g. now = 100000 gives
		// day_limit 28000 and min15_limit 99100.
		long day_limit = System.currentTimeMillis()/1000 - 20*3600;
		long min15_limit = System.currentTimeMillis()/1000 - 15*60;

		long li = 0;
		// A null access time stays 0, which falls below day_limit and shows offline.
		if (date_last_access != null) {
			li = date_last_access;
		}
		
		String line2 = "";
		if (li < day_limit) {
			line2 = context.getString(R.string.offline);	
  		} else {
  			// With the bounds above, li = 50000 lands here and shows the "was in" text with a
  			// short local time; li = 99500 is newer than 15 minutes and shows online.
  			if (li >= day_limit && li <= min15_limit)  { 	
  				// Sex 0 picks the female wording; null or any other value picks the male one.
  				if (sex != null && sex == 0) {
  					line2 = context.getString(R.string.profile_user_was_in_female);
  				} else {
  					line2 = context.getString(R.string.profile_user_was_in_male);
  				}  				

  				String date_last_access1 = 
  						DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(li * 1000));
  				// The chosen string is a format pattern whose placeholder receives the formatted
  				// time.
  				line2 = String.format(Locale.US, line2, date_last_access1);
  			} else {
  				line2 = context.getString(R.string.online);  
  			}
  		}

		// With no distance, the result starts with the two spaces.
		distance_time += "  " + line2;
	     
		return distance_time;
	}
	
}

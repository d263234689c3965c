/*
 * Builds the flat adapter list, in which a user is preceded, whenever its distance bucket changes,
 * by a header entry whose user is null and whose value is the bucketed distance, or -1 for unknown
 * distance. Headers are added only when the bucket rises, so for one header per bucket users must
 * arrive in ascending distance order, with unknown distances last. Fly mode switches every check
 * to distanceInFlyMode.
 */
package ru.ralvavio.iam.helpers;

import java.util.Collection;
import java.util.List;

import ru.ralvavio.iam.Consts;
import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.models.User;

public class UsersAdapterHelper {
	
	public static void addUser(User user, List<UsersAdapterModel> list, boolean flyMode) {
		if (flyMode) {
			if (user.distanceInFlyMode != null) {
				long distance = getDistance(user.distanceInFlyMode);
				if (list.isEmpty()) {			
					list.add(new UsersAdapterModel(null, distance));
				} else { 
					// The last entry is a user whenever the list was built only by addUser, since
					// each call ends by appending one.
					User old_user = list.get(list.size()-1).user;
					
					// A header is added only when the bucket grows; an equal bucket joins the
					// current section, and a previous user with no distance adds none.
					if (old_user.distanceInFlyMode != null && getDistance(old_user.distanceInFlyMode) < distance) {
						list.add(new UsersAdapterModel(null, distance));
					}
				}
			} else {
				if (list.isEmpty()) {			
					list.add(new UsersAdapterModel(null, -1));
				} else { 
					User old_user = list.get(list.size()-1).user;
					
					// Starts the -1 section once, right after the last user with a known distance.
					if (old_user.distanceInFlyMode != null) {
						list.add(new UsersAdapterModel(null, -1));
					}
				}
			}
		} else {
			
			if (user.distance != null) {
				long distance = getDistance(user.distance);
				if (list.isEmpty()) {			
					list.add(new UsersAdapterModel(null, distance));
				} else { 
					User old_user = list.get(list.size()-1).user;
					
					if (old_user.distance != null && getDistance(old_user.distance) < distance) {
						list.add(new UsersAdapterModel(null, distance));
					}
				}
			} else {
				if (list.isEmpty()) {			
					list.add(new UsersAdapterModel(null, -1));
				} else { 
					User old_user = list.get(list.size()-1).user;
					
					if (old_user.distance != null) {
						list.add(new UsersAdapterModel(null, -1));
					}
				}
			}
		}
		
		list.add(new UsersAdapterModel(user, 0));
	}
	
	/**
	 * Returns the threshold just before the first larger one. With thresholds {0, 100, 500}, 250
	 * gives 100 and 700 falls through to the last, 500; values below the second threshold give the
	 * first.
	 */
	private static long getDistance(long actual_distance) {
		// unit system 1 is metric, anything else uses yards
		if (UnitsHelper.getCurrentUnitSystem() == 1) {
			for (int i = 1; i < Consts.DISTANCES_METERS.length; i ++) {
				if (actual_distance < Consts.DISTANCES_METERS[i]) {
					return Consts.DISTANCES_METERS[i-1];
				}
			}
			
			return Consts.DISTANCES_METERS[Consts.DISTANCES_METERS.length-1];
			
		} else {
			for (int i = 1; i < Consts.DISTANCES_YARDS.length; i ++) {
				if (actual_distance < Consts.DISTANCES_YARDS[i]) {
					return Consts.DISTANCES_YARDS[i-1];
				}
			}
			
			return Consts.DISTANCES_YARDS[Consts.DISTANCES_YARDS.length-1];
		}
	}
	
	/**
	 * Adds users in the collection's iteration order, which decides the section layout.
	 */
	public static void addAllUsers(Collection<User> collection, List<UsersAdapterModel> list, boolean flyMode) {
		for(User u: collection) {
			addUser(u, list, flyMode);
		}
	}
		
}

/*
 * Builds a user's display label from an optional name and age. While loading it is empty;
 * otherwise a long name is cut to the limit with an ellipsis, a null name becomes the localized
 * unknown-user text, and a known age is appended after a comma.
 */
package ru.ralvavio.iam.helpers;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;

public class NameHelper {
	
	public static String makeUserName(String name, Integer age, boolean loading){
		return makeUserName(name, age, loading, 0);
	}
	
	public static String makeUserName(String name, Integer age, boolean loading, int nameLenghtDefaultLimit){
		return makeUserName(name, age, loading, nameLenghtDefaultLimit, true);
	}
	
	public static String makeUserName(String name, Integer age, boolean loading, int nameLenghtDefaultLimit, boolean showAge){
		if (loading){
			name = "";
		} else {
			// A limit of 0 or less turns truncation off; with limit 5, "Alexander" becomes
			// "Alexa...".
			if ((name != null) && (nameLenghtDefaultLimit > 0) && (name.length() > nameLenghtDefaultLimit)){
				name = name.substring(0, nameLenghtDefaultLimit) + "...";
			}
			if (name == null) {
				name = App.getContext().getString(R.string.unknown_user);
			}
			if (age != null){
				String res = "";
				if (!"".equals(name))	{
					res = name + ", " + age;
				} else {
					res = age.toString();
				}
				name = res;
			}
		}
		return name;
	}
}

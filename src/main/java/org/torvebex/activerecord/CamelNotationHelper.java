package org.torvebex.activerecord;

/**
 * Names every table, column and index: lower case words joined by '_', so MessageModel gives
 * message_model and lastDateActivity gives last_date_activity. Names already in that form
 * (from_id, _id, favorite) are returned unchanged.
 */
public class CamelNotationHelper {

	public static String toSQLName(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 8);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0 && name.charAt(i - 1) != '_') {
					boolean prevUpper = Character.isUpperCase(name.charAt(i - 1));
					boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
					// An acronym run stays one word: URLModel gives url_model.
					if (!prevUpper || nextLower)
						sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

/*
 * REST message that adds a single UserProfile payload to the RestMessage fields.
 */
package ru.ralvavio.iam.models;

public class UserProfileRestMessage extends RestMessage {
	
	public UserProfile profile;

}

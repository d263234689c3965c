/*
 * REST message listing entries of a user id and a version, read from the JSON keys user_id and v.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

public class UpdateProfileRestMessage extends RestMessage {
	
	public static class UpdateProfileMessageData {
		@SerializedName("user_id")
		public String userId;
		@SerializedName("v")
		public String version;
	}
	
	public UpdateProfileMessageData[] users;	
}

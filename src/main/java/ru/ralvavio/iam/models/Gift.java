/*
 * A gift record; Gson maps the JSON keys from, to and private onto fromUser, toUser and
 * privateGift, the last held as an int.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

public class Gift {
	
	@SerializedName("from")
	public String fromUser;
	
	@SerializedName("to")
	public String toUser;
	
	public String id;
	public String gift_id;
	public String comment;
	
	@SerializedName("private")
	public int privateGift;
	
	public long creation_date;
	
	public UserProfile user;
	
	public String url;
}

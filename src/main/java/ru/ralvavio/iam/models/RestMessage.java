/*
 * Base REST message whose fields every subclass inherits; Gson maps the JSON keys from and to onto
 * from_id and to_id, and every other field by its name.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

public class RestMessage {
	@SerializedName("from")
	public String from_id;
	@SerializedName("to")
	public String to_id;
	public String type;
	public String uid;
	public String src;
	public Long bytes;
	public String pre;
	public int duration;
	public String point;
	public String user_id;
	public String phone;
	public String avatar;
	public String body;
	public long date_create;
	public boolean is_read;
	
	public String action;
	public String message_id;
	public String text;
	public String name;
	
	/**
	 * Joins label-value pairs with no separator between them, e.g. " UID = aFrom = b"; action,
	 * message_id, text and name are not printed.
	 */
	@Override
	public String toString() {
		return " UID = " + uid +
			   "From = " + from_id +
			   "To = " + to_id +
			   "Type = " + type +
			   "Src = " + src +
			   "Bytes = " + bytes +
			   "Pre = " + pre +
			   "Duration = " + duration +
			   "Point = " + point +
			   "User_id = " + user_id +
			   "Phone = " + phone +
			   "Avatar = " + avatar +
			   "Body = " + body +
			   "Date create = " + date_create +
			   "Is read = " + is_read;
	}
}

/*
 * Status reply with a code and a message, read from the JSON keys code and msg.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

public class Status {
	@SerializedName("code")
	public String code;
	
	@SerializedName("msg")
	public String msg;
}

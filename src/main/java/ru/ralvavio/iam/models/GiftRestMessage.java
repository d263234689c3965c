/*
 * REST payload for a gift with sender, recipient, comment, gift id and url; the JSON key private
 * is mapped onto the int privateGift.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

public class GiftRestMessage extends RestMessage {
	
	public static class GiftRestMessageType {		
		public String from;
		
		@SerializedName("private")
		public int privateGift;
		
		public String to;
		
		public String comment;
		public String gift_id;
		public String url;
	}
	
	public GiftRestMessageType gift;
}

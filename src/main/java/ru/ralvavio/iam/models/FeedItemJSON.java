/*
 * JSON form of a feed entry, implemented as a serializable type. The nested fdata carries mid,
 * text and photo; comments carry a count plus a list of comment records under the key comments;
 * likes carry a count plus an array of user strings under the key users.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FeedItemJSON implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String mid;
	public UserProfile user;
	
	public String id;
	public long date_create;
	public String type;
	public FeedItemJSON.FData fdata;
	public FeedItemJSON.Comments comments;
	public Object data;
	public FeedItemJSON.Likes likes;
	public long distance;
	public boolean isMe;
	
	/**
	 * Non-static inner class, so each instance belongs to an enclosing FeedItemJSON.
	 */
	public class FData {
		public String mid;
		public String text;
		public String photo;
	}
	
	public static class Comments implements Serializable {
		private static final long serialVersionUID = 1L;
		
		@SerializedName("count")
		public int count;		
		
		@SerializedName("comments")
		public List<CommentJSON> commentItems;
	}
	
	/**
	 * Reused by FeedLikeNotificationRestMessage for its like data.
	 */
	public static class Likes implements Serializable {
		private static final long serialVersionUID = 1L;
		
		@SerializedName("count")
		public int count;	
		
		@SerializedName("users")
		public String[] users;

	}
}

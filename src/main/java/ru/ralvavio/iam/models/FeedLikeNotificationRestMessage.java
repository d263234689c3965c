/*
 * REST message carrying a feed item's mid with its likes, in the same shape as the feed JSON.
 */
package ru.ralvavio.iam.models;

public class FeedLikeNotificationRestMessage extends RestMessage {
	
	public Feed feed;
	
	public class Feed {
		public String mid;
		public FeedItemJSON.Likes likes;
	}
}

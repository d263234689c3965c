/*
 * REST message carrying a nested feed object that holds only its mid.
 */
package ru.ralvavio.iam.models;

public class FeedCommentNotificationRestMessage extends RestMessage {
	
	public FeedData feed;
	
	public static class FeedData {
		public String mid;
	}
}

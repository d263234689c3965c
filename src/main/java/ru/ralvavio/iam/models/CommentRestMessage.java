/*
 * REST payload for a comment on an object identified by type and id, with the text nested.
 */
package ru.ralvavio.iam.models;

public class CommentRestMessage extends RestMessage {
	
	public String mid;
	
	public String object_type;
	public String object_id;
	public CommentRestMessageType comment;
	
	public static class CommentRestMessageType {
		public String text;
	}
	
}

/*
 * Display form of a comment; toString joins the mid and text with two spaces.
 */
package ru.ralvavio.iam.models;

public class CommentItem {
		
		public String mid;
		public User user;
		public String text;
		public long date_create;
		public boolean isMine;
		
		public String toString() {
			return mid + "  " + text;
		}
}

/*
 * JSON form of a comment, carrying the author as a full user profile.
 */
package ru.ralvavio.iam.models;

public class CommentJSON {
	
	public String mid;
	public UserProfile user;
	public String text;
	public long date_create;
}

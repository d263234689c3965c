/*
 * REST message naming the object id and like type for a like.
 */
package ru.ralvavio.iam.models;

public class LikeRestMessage extends RestMessage {
	
	public String object_id;
	public String like_type;
	
}

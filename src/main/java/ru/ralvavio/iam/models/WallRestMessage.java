/*
 * REST message that adds a mid string and the wall item data fdata to the RestMessage fields.
 */
package ru.ralvavio.iam.models;

public class WallRestMessage extends RestMessage {

	public String mid;
	
	public FeedItemJSON.FData fdata;

}

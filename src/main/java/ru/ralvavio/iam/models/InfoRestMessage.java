/*
 * REST message that adds a level string to the shared message fields.
 */
package ru.ralvavio.iam.models;

public class InfoRestMessage extends RestMessage {
	
	public String level;
}

/*
 * REST message that adds an error string to the shared message fields.
 */
package ru.ralvavio.iam.models;

public class ChatErrorRestMessage extends RestMessage {
	public String error;
}

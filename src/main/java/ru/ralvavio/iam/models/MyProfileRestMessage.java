/*
 * REST message wrapping a profile in its nested ProfileJson form.
 */
package ru.ralvavio.iam.models;

public class MyProfileRestMessage extends RestMessage {
	public ProfileJson profile;
}

/*
 * REST message listing circles as strings.
 */
package ru.ralvavio.iam.models;

import java.util.List;

public class UpdateCirclesRestMessage extends RestMessage {
	public List<String> circles;
}

/*
 * Serializable named group of user profiles, with flags marking it as system or deleted.
 */
package ru.ralvavio.iam.models;

import java.io.Serializable;

public class Circle implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String name;
	public boolean system;
	public UserProfile[] users;
	public boolean deleted;
}

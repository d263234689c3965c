/*
 * Holds a note's text keyed by an id.
 */
package ru.ralvavio.iam.models;

public class Note {
	public String id;
	public String note;
}

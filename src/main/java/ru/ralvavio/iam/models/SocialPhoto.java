/*
 * Holds a social photo's url and pre strings.
 */
package ru.ralvavio.iam.models;

public class SocialPhoto {
	public String url;
	public String pre;
}

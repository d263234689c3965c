/*
 * Social network entry with label, icons and a posting flag; equality compares ids only.
 */
package ru.ralvavio.iam.models;

public class SocialNetwork {
	public String id;
	public String label;
	public String icon;
	public boolean is_post;
	public String gray_icon;
	
	/**
	 * Calls id.equals, so this object's id must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SocialNetwork)) {
			return false;
		} else {
			return id.equals(((SocialNetwork)o).id);
		}
	}
	
	public String toString() {
		return "id: " + id + " label: " + label + " icon: " + icon;
	}
}

/*
 * Interest name with a count and a group read from the JSON key group; toString prints name, count
 * and group separated by dashes, formatted with the US locale.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Interest {
	public String name;
	public int count;
	
	@SerializedName("group")
	public String interestGroup;
	
	public Interest(String name, int count, String interestGroup) {
		this.name = name;
		this.count = count;
		this.interestGroup = interestGroup;
	}
	
	public Interest(){}
	
	public String toString() {
		return String.format(Locale.US, "%s - %d - %s", name, count, interestGroup);
	}
}

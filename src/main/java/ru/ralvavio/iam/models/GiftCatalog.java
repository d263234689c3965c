/*
 * Gift catalog entry with id, url and group, read from the JSON key group.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

public class GiftCatalog {
	public String id;
	public String url;
	
	@SerializedName("group")
	public String giftGroup;
}

/*
 * Serializable user summary in a circle; Gson maps the annotated fields to the same JSON keys, and
 * the unannotated circle_name maps by its field name.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CircleUser implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@SerializedName("id")
	public String id;
	
	@SerializedName("avatar")
	public String avatar;
	
	@SerializedName("distance")
	public Long distance;
	
	@SerializedName("date_mod")
	public String date_mod;		
	
	@SerializedName("date_last_access")
	public Long date_last_access;
	
	public String circle_name;
	
	/**
	 * Sets only id, avatar and distance; the dates and circle name stay null.
	 */
	public CircleUser(String ID, String AVATAR, Long DISTANCE) {
		this.id = ID;
		this.avatar = AVATAR;
		this.distance = DISTANCE;
	}
	
	public CircleUser() {}
	
}

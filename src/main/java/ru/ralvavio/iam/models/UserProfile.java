/*
 * Gson-mapped model of a user as the server sends it, with short JSON keys mapped to readable
 * fields through annotations. Dates, appearance and profile details sit in nested static classes,
 * and the same "d" and "dist" keys occur both at the top level and inside the nested profile.
 * toUser flattens the nested profile into a User and reads distance and dates only from the nested
 * profile.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
	
	/**
	 * Timestamps block read from key "d"; the access and activity times are Long values while the
	 * modification value stays a String.
	 */
	public static class UserProfileDates {
		@SerializedName("acc")
		public Long date_last_access;
		
		@SerializedName("act")
		public Long date_last_activity;
		
		@SerializedName("mod")
		public String date_mod;
	}
	
	public static class UserProfileAppearance {
		public Integer height;
		public Integer weight;
		public Integer figure;
	}
	
	/**
	 * Profile body nested under "profile"; every field is a boxed type or array, so keys missing
	 * from the JSON leave them null.
	 */
	public static class UserProfile2 {
		
		public String name;
		
		public Integer sex;
		
		public Integer age;
		
		public UserProfilePhoto[] photos;
		
		public String lang;
		
		public String about;
		
		public String status;
		
		public Integer visible;
		
		public UserProfileAppearance appearance;
		
		public String[] interests;
		
		@SerializedName("prof")
		public String profession;
		
		@SerializedName("d")
		public UserProfileDates dates;
		
		@SerializedName("dist")
		public Long distance;
		
	}
	
	public String id;
	public String type;
	
	@SerializedName("v")
	public String version;
	
	public UserProfile2 profile;
	
	/**
	 * These top-level distance and dates values are not read by toUser, which takes both from the
	 * nested profile instead.
	 */
	@SerializedName("dist")
	public Long distance;
	
	@SerializedName("d")
	public UserProfileDates dates;
	
	/**
	 * Parsed from "r_dist", separate from "dist"; toUser does not copy it.
	 */
	@SerializedName("r_dist")
	public Long realDistance;
	
	/**
	 * Requires profile, profile.appearance and profile.dates to be non-null, or a
	 * NullPointerException is thrown. The photos and interests arrays are assigned, not copied, so
	 * the User shares them with this object.
	 */
	public User toUser() {
		User user = new User();
		user.id = this.id;
		user.type = this.type;
		user.version = this.version;
		user.name = this.profile.name;
		user.sex = this.profile.sex;
		user.age = this.profile.age;
		user.photos = this.profile.photos;
		user.lang = this.profile.lang;
		user.about = this.profile.about;
		user.status = this.profile.status;
		user.visible = this.profile.visible;
		user.height = this.profile.appearance.height;
		user.weight = this.profile.appearance.weight;
		user.figure = this.profile.appearance.figure;
		user.interests = this.profile.interests;
		user.profession = this.profile.profession;
		user.date_last_activity = this.profile.dates.date_last_activity;
		user.date_last_access = this.profile.dates.date_last_access;
		user.date_mod = this.profile.dates.date_mod;
		user.distance = this.profile.distance;
		return user;
	}

}

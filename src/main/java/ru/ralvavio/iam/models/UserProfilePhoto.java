/*
 * Serializable photo entry holding a URL, a source, like data and a server file name. Two photos
 * count as equal when url and src match.
 */
package ru.ralvavio.iam.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserProfilePhoto implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Like data: a count and an array of user identifiers.
	 */
	public static class Likes implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("count")
		public int count;
		
		public String[] users;
	}
	
	public String url;
	
	public String src;
	
	public Likes likes;
	
	public String fileNameOnServer;

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof UserProfilePhoto) {
			UserProfilePhoto p = (UserProfilePhoto)o;
			result = TextUtils.equals(this.url, p.url) && TextUtils.equals(this.src, p.src);
		}
		return result;
	}

}

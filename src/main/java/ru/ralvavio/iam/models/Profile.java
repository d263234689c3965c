/*
 * Flat, serializable profile that combines public fields, private lists (likes, bans, favorites
 * and mutual users), linked social profiles and access dates. ProfileJson carries the same data
 * nested into public, private and date groups.
 */
package ru.ralvavio.iam.models;

import java.io.Serializable;

public class Profile implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String id;
	public Long date_last_access;
    public Long date_last_activity;
    public int visible;
    public Integer sex;
    public String status;
    /**
     * The C-style declaration likes[] is the same type as String[].
     */
    public String likes[];
    public String[] ban_users;
    public String name;
    public String profession;
    public String city;
    public UserProfilePhoto[] photos;
    public String emails;
    public String birthday;
    public Integer height;
    public Integer weight;
    public String lang;
    public String about;
    public String[] interests;
    public String date_mod;
    public String type;
    public SocialProfile[] social_profiles;
    public String[] nodes;
    public String[] favorite_users;
    public MutualUser[] mutual_users;
    public Integer figure;
    public FilterSettings filter;
    
    /**
     * Search filter on sex and an age range, with a date_la value; ProfileJson embeds it too.
     */
    public static class FilterSettings implements Serializable {    	
    	private static final long serialVersionUID = 1L;
		public Integer sex;
		public Integer age_max;
		public Integer age_min;
		public Long date_la;
    }
    
    /**
     * Non-static inner class, so each instance belongs to an enclosing Profile; ProfileJsonPrivate
     * reuses this type.
     */
    public class MutualUser implements Serializable {
    	private static final long serialVersionUID = 1L;
    	public String id;
    	public Integer status;
    	public Long time;
    }
}

/*
 * Flattened, serializable user read by lists and adapters. It combines profile fields, distances
 * in normal and fly mode, relationship flags, a note, a flag for a profile not yet loaded, and a
 * new message count.
 */
package ru.ralvavio.iam.models;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public Long distance;
	/**
	 * Read instead of distance when UserHelper and UsersAdapterHelper run in fly mode.
	 */
	public Long distanceInFlyMode;
	public Integer height;
	public Integer weight;
	public Integer figure;
	public String id;
	public Long date_last_access;
    public Long date_last_activity;
    public Integer visible;
    public Integer sex;
    public String status;
    
    public String name;
    public String profession;
    
    public UserProfilePhoto[] photos;
    
    public String about;
    
    public String lang;
    
    public String type;
    
    public Integer age;
    public String[] interests;
    
    public String version;
    
    public boolean ban;
    public boolean favorite;
    public Integer mutual;
    
    public String note;
    
    public boolean notLoadedProfile;    
    
    public String date_mod;
    
	/**
	 * Equality compares only ids, which lets UserHelper find users in lists through probe objects
	 * that carry just an id; this object's id must be non-null unless the argument is the same
	 * instance.
	 */
	@Override
	public boolean equals(Object object) {
	    boolean sameSame = false;

	    if (object == this) {
	        sameSame = true;
	    } else if (object != null && object instanceof User) {
	        sameSame = id.equals(((User) object).id);
	    }

	    return sameSame;
	}

	
    public int newMessagesCount;
}

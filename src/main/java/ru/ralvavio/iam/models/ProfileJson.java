/*
 * Nested JSON shape of a profile: top-level id, type, language, visibility and nodes, and a
 * profile object split into filter, public, private and dates groups. Gson maps the short JSON
 * keys public, private, d, birth, prof, mod, acc and act onto readable field names, so a renamed
 * field must keep its annotation.
 */
package ru.ralvavio.iam.models;

import com.google.gson.annotations.SerializedName;

public class ProfileJson {
    
    public String lang;
    
    public int visible;
    public String id;
    public String type;
    
    public String[] nodes;
    
    public	ProfileJson2 profile;
    
    /**
     * The JSON keys public and private are Java keywords, so they are mapped onto publicFields and
     * privateFields.
     */
    public static class ProfileJson2 {

    	public Profile.FilterSettings filter;
    	
    	@SerializedName("public")
    	public ProfileJsonPublic publicFields;
    	
    	@SerializedName("private")
    	public ProfileJsonPrivate privateFields;
    	
    	@SerializedName("d")
    	public ProfileJsonDates dates;    	
    }
    
    public static class ProfileJsonPublic {
    	
    	public String name;
    	public String city;
    	
    	@SerializedName("birth")
    	public String birthday;
    	
    	public Integer sex;
    	public String status;
    	@SerializedName("prof")
    	public String profession;
    	
    	public String about;
    	public String[] interests;
    	
    	public UserProfilePhoto[] photos;
    	
    	public ProfileJsonAppearance appearance;
    }
    
    /**
     * Appearance is nested inside the public section here, while Profile and User keep height,
     * weight and figure flat.
     */
    public static class ProfileJsonAppearance {
    	public Integer height;
    	public Integer weight;
    	public Integer figure;
    }
    
    public static class ProfileJsonPrivate {
    	
    	public String likes[];
        public String[] ban_users;
        
        public String[] favorite_users;
        public Profile.MutualUser[] mutual_users;
    	
        public SocialProfile[] social_profiles;
    }
    
    /**
     * The modification date stays a string, while access and activity times are Long values.
     */
    public static class ProfileJsonDates {
    	
    	@SerializedName("mod")
    	public String date_mod;
    	
    	@SerializedName("acc")
    	public Long date_last_access;
    	
    	@SerializedName("act")
    	public Long date_last_activity;
    }
}

/*
 * REST message naming a photo file together with its like data.
 */
package ru.ralvavio.iam.models;

public class ProfilePhotoLikeNotificationRestMessage extends RestMessage {
	
	public Photo photo;
	
	public class Photo {
		public String file;
		public UserProfilePhoto.Likes likes;
	}
}

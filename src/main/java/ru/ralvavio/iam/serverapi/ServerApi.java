/*
 * Asynchronous client API through which the app talks to the server. Every operation except
 * updateNodesList and constructMessageFromJson takes a ServerApiCallback and reports through a
 * ServerApiResult carrying a server code, a JSON code, a message and a typed result. Unlike
 * ServerApiInternal, no method here takes a session token. Results arrive as parsed models such as
 * ProfileJson, UserProfile, Circle or Gift, or as a Boolean for actions.
 */
package ru.ralvavio.iam.serverapi;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import ru.ralvavio.iam.dbmodels.MediaFile;
import ru.ralvavio.iam.models.Circle;
import ru.ralvavio.iam.models.CommentJSON;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.Gift;
import ru.ralvavio.iam.models.GiftCatalog;
import ru.ralvavio.iam.models.Interest;
import ru.ralvavio.iam.models.Note;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.ProfileJson;
import ru.ralvavio.iam.models.RestMessage;
import ru.ralvavio.iam.models.SocialNetwork;
import ru.ralvavio.iam.models.SocialPhoto;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.models.WallFeedJSON;

/**
 * Public version of {@link ServerApiInternal} with callbacks returning {@link ServerApiResult}
 */

public interface ServerApi {
	
	/**
	 * The result is a Boolean; the internal counterpart gets the same code and answers with a raw
	 * JSONObject.
	 */
	void authViaCode(String code, ServerApiCallback<Boolean> callback);
	
	void getMyProfile(ServerApiCallback<ProfileJson> callback);
	
	void saveMyProfile(Profile profile, ServerApiCallback<Boolean> callback);
	
	/**
	 * Suggestions come back as a List, while getTopInterests delivers a Collection.
	 */
	void getSuggestedInterests(String lang, ServerApiCallback<List<Interest>> callback);
	
	/**
	 * Adding takes a collection of interests, but removal takes a single String.
	 */
	void addInterests(Collection<String> interests, ServerApiCallback<Boolean> callback);
	
	void removeInterests(String interests, ServerApiCallback<Boolean> callback);
	
	void getTopInterests(ServerApiCallback<Collection<Interest>> callback);
	
	/**
	 * addImage and addImageUp have the same signature and both deliver a String result.
	 */
	void addImage(InputStream is, String sourceUrl, ServerApiCallback<String> callback);
	
	void addImageUp(InputStream is, String sourceUrl, ServerApiCallback<String> callback);
	
	void removeImage(String name, ServerApiCallback<Boolean> callback);
	
	/**
	 * Media saves deliver a MediaFile from the dbmodels package rather than a plain value.
	 */
	void saveMediaImage(InputStream is, String name, ServerApiCallback<MediaFile> callback);
	
	void saveMediaAudio(InputStream is, String name, ServerApiCallback<MediaFile> callback);
	
	void setAvatar(String photo, ServerApiCallback<Boolean> callback);
	
	/**
	 * Users arrive as UserProfile objects, which toUser can flatten into User.
	 */
	void getUsersByIds(List<String> ids, ServerApiCallback<Collection<UserProfile>> callback);
	
	/**
	 * The search methods take a page count and no user ids.
	 */
	void searchCloseUsers(boolean woman, int pagesCount, ServerApiCallback<Collection<UserProfile>> callback);
	
	void searchInterestsUsers(Collection<String> interests, int pagesCount, ServerApiCallback<Collection<UserProfile>> callback);
	
	void getNotesList(ServerApiCallback<Collection<Note>> callback);
	
	void setNote(String userId, String note, ServerApiCallback<Boolean> callback);
	
	void addMutual(String userId, ServerApiCallback<Boolean> callback);
	
	void removeMutual(String userId, ServerApiCallback<Boolean> callback);
	
	/**
	 * Accepts several user ids at once; block is a separate flag from the complaint type.
	 */
	void complain(Collection<String> userIds, String type, boolean block, ServerApiCallback<Boolean> callback);
	
	void unblockUser(String userId, ServerApiCallback<Boolean> callback);
	
	void unblockAllUsers(ServerApiCallback<Boolean> callback);
	
	void getAuthCode(ServerApiCallback<String> callback);
	
	void logout(ServerApiCallback<Boolean> callback);
	
	void getCirclesList(Collection<String> contacts, ServerApiCallback<List<Circle>> callback);
	
	/**
	 * The internal interface declares this operation as addCircleUser, and the delete operation as
	 * deleteCircleUser.
	 */
	void addUserToCircle(String circle, String user, ServerApiCallback<Boolean> callback);
	
	void deleteUserFromCircle(String circle, String user, ServerApiCallback<Boolean> callback);
	
	void updateUserCircles(String id, Collection<String> circles, ServerApiCallback<Boolean> callback);
	
	void renameCircle(String oldName, String name, ServerApiCallback<Boolean> callback);
	
	void deleteCircle(String name, ServerApiCallback<Boolean> callback);
	
	/**
	 * Wall feeds arrive wrapped in a WallFeedJSON with a counts value, while loadFeedList delivers
	 * a bare list.
	 */
	void loadWallFeedList(String id, int type, boolean clean_flag, ServerApiCallback<WallFeedJSON> callback);
	
	void loadFeedList(String id, String min_id, int count, boolean graph, boolean clean_flag, ServerApiCallback<List<FeedItemJSON>> callback);
	
	/**
	 * count and round are Strings here, while getSocialPhotos takes the same kind of values as
	 * ints.
	 */
	void getComments(String feed_id, String count, String round, ServerApiCallback<List<CommentJSON>> callback);
	
	void getSocialAuthHtml(ServerApiCallback<String> callback);
	
	/**
	 * token here is a per-service value, not a session token; the result is a ProfileJson, like
	 * getMyProfile.
	 */
	void pushSocialAuthToken(String service, String token, ServerApiCallback<ProfileJson> callback);
	
	void getSocialAvailable(ServerApiCallback<Collection<SocialNetwork>> callback);
	
	void getSocialPhotos(String service, int count, int round, int aid, ServerApiCallback<List<SocialPhoto>> callback);
	
	void deleteSocialAccount(String service, ServerApiCallback<Boolean> callback);
	
	/**
	 * Takes no callback and gives no result, so callers cannot learn when or whether it finished.
	 */
	void updateNodesList();
	
	void getGeoIpLocation(ServerApiCallback<Boolean> callback);
	
	void sendC2dmRegistrationIdToServer(ServerApiCallback<Boolean> callback);
	
	void registerMobileClient(ServerApiCallback<Boolean> callback);
	
	/**
	 * The only synchronous method: it parses a JSON string into a RestMessage, whose subclasses
	 * include UserProfileRestMessage and WallRestMessage.
	 */
	RestMessage constructMessageFromJson(String json);
	
	/**
	 * Sends a batch of message strings and gets a list of RestMessage in return.
	 */
	void sendRestMessages(Collection<String> sStack, ServerApiCallback<List<RestMessage>> callback);
	
	void loadGiftsCatalog(ServerApiCallback<List<GiftCatalog>> callback);
	
	void getGifts(Collection<String> user_ids, ServerApiCallback<List<Gift>> callback);
	
	/**
	 * Making gifts private takes gift_date_ids, while deleteGifts takes gift_ids.
	 */
	void makeGiftsPrivate(List<String> gift_date_ids, ServerApiCallback<Boolean> callback);
	
	void deleteGifts(List<String> gift_ids, ServerApiCallback<Boolean> callback);
	
	void deleteUser(ServerApiCallback<Boolean> callback);

}

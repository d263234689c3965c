/*
 * Lower-level counterpart of ServerApi whose callbacks pass an int status and raw answer data. The
 * data is a JSONObject everywhere except getSocialAuthHtml, which passes a String. Methods on the
 * user's own account, interests, images, notes and mutual links, and the device registration
 * calls, take a session token as their first parameter. Circle, feed, social, gift and search
 * calls take none. startNodeSearch and resetNodeInfoAndSearchNode take no callback and report
 * nothing.
 */
package ru.ralvavio.iam.serverapi;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import ru.ralvavio.iam.models.Profile;

/**
 * Internal version of {@link ServerApi} with more low-levelled functions
 */

public interface ServerApiInternal {

	/**
	 * A single status code stands here where ServerApiResult carries both serverCode and jsonCode.
	 */
	interface ServerApiInternalCallback<T> {

        /**
         * Result callback with a status code and the answer data
         */
        void callback(int status, T data);

    }

	/**
	 * Takes the code instead of a token, so it can be called before any session exists.
	 */
	void authViaCode(String code, ServerApiInternalCallback<JSONObject> callback);
	
	void getMyProfile(String token, ServerApiInternalCallback<JSONObject> callback);
	
	void saveMyProfile(String token, Profile profile, ServerApiInternalCallback<JSONObject> callback);
	
	/**
	 * reset is the only input; no callback is taken, so no outcome is reported.
	 */
	void startNodeSearch(boolean reset);
	
	void resetNodeInfoAndSearchNode();
	
	void getSuggestedInterests(String lang, ServerApiInternalCallback<JSONObject> callback);
	
	void addInterests(String token, Collection<String> interests, ServerApiInternalCallback<JSONObject> callback);
	
	void removeInterests(String token, String interests, ServerApiInternalCallback<JSONObject> callback);
	
	void getTopInterests(String token, ServerApiInternalCallback<JSONObject> callback);
	

	void addImage(String token, InputStream is, String sourceUrl, ServerApiInternalCallback<JSONObject> callback);

	void addImageUp(String token, InputStream is, String sourceUrl, ServerApiInternalCallback<JSONObject> callback);

	void removeImage(String token, String name, ServerApiInternalCallback<JSONObject> callback);
	
	/**
	 * The media saves take no token, unlike addImage and removeImage.
	 */
	void saveMediaImage(InputStream is, String name, ServerApiInternalCallback<JSONObject> callback);
	
	void saveMediaAudio(InputStream is, String name, ServerApiInternalCallback<JSONObject> callback);
	
	void setAvatar(String token, String photo, ServerApiInternalCallback<JSONObject> callback);
	
	/**
	 * Needs a token, while the two search methods that follow do not.
	 */
	void getUsersByIds(String token, List<String> ids, ServerApiInternalCallback<JSONObject> callback);
	
	void searchCloseUsers(boolean woman, int pagesCount, ServerApiInternalCallback<JSONObject> callback);
	
	void searchInterestsUsers(Collection<String> interests, int pagesCount, ServerApiInternalCallback<JSONObject> callback);
	
	void getNotesList(String token, ServerApiInternalCallback<JSONObject> callback);
	
	void setNote(String token, String userId, String note, ServerApiInternalCallback<JSONObject> callback);

	void addMutual(String token, String userId, ServerApiInternalCallback<JSONObject> callback);
	
	void removeMutual(String token, String userId, ServerApiInternalCallback<JSONObject> callback);
	
	/**
	 * Takes no token, although unblockUser does; unblockAllUsers takes none either.
	 */
	void complain(Collection<String> userIds, String type, boolean block, ServerApiInternalCallback<JSONObject> callback);

	void unblockUser(String token, String userId, ServerApiInternalCallback<JSONObject> callback);

	void unblockAllUsers(ServerApiInternalCallback<JSONObject> callback);

	void getAuthCode(ServerApiInternalCallback<JSONObject> callback);

	void logout(ServerApiInternalCallback<JSONObject> callback);

	void getCirclesList(Collection<String> contacts, ServerApiInternalCallback<JSONObject> callback);

	/**
	 * Called addUserToCircle in the public ServerApi.
	 */
	void addCircleUser(String circle, String user, ServerApiInternalCallback<JSONObject> callback);

	void deleteCircleUser(String circle, String user, ServerApiInternalCallback<JSONObject> callback);

	void updateUserCircles(String id, Collection<String> circles, ServerApiInternalCallback<JSONObject> callback);

	void renameCircle(String oldName, String name, ServerApiInternalCallback<JSONObject> callback);

	void deleteCircle(String name, ServerApiInternalCallback<JSONObject> callback);

	void loadWallFeedList(String id, int type, boolean clean_flag, ServerApiInternalCallback<JSONObject> callback);

	void loadFeedList(String id, String min_id, int count, boolean graph, boolean clean_flag, ServerApiInternalCallback<JSONObject> callback);

	void getComments(String feed_id, String count, String round, ServerApiInternalCallback<JSONObject> callback);

	/**
	 * The only callback typed with String rather than JSONObject.
	 */
	void getSocialAuthHtml(ServerApiInternalCallback<String> callback);

	/**
	 * token is the second parameter and belongs to the named service, not to the session.
	 */
	void pushSocialAuthToken(String service, String token, ServerApiInternalCallback<JSONObject> callback);

	void getSocialAvailable(ServerApiInternalCallback<JSONObject> callback);

	void getSocialPhotos(String service, int count, int round, int aid, ServerApiInternalCallback<JSONObject> callback);

	void deleteSocialAccount(String service, ServerApiInternalCallback<JSONObject> callback);
	
	/**
	 * These three registration and location calls take a token, while their ServerApi counterparts
	 * take only a callback.
	 */
	void getGeoIpLocation(String token, ServerApiInternalCallback<JSONObject> callback);
	
	void sendC2dmRegistrationIdToServer(String token, ServerApiInternalCallback<JSONObject> callback);
	
	void registerMobileClient(String token, ServerApiInternalCallback<JSONObject> callback);
	
	void sendRestMessages(Collection<String> sStack, ServerApiInternalCallback<JSONObject> callback);
	
	void loadGiftsCatalog(ServerApiInternalCallback<JSONObject> callback);
	
	void getGifts(Collection<String> user_ids, ServerApiInternalCallback<JSONObject> callback);
	
	void makeGiftsPrivate(List<String> gift_date_ids, ServerApiInternalCallback<JSONObject> callback);

	void deleteGifts(List<String> gift_ids, ServerApiInternalCallback<JSONObject> callback);
	
	/**
	 * Takes a token, unlike deleteGifts and the other gift calls.
	 */
	void deleteUser(String token, ServerApiInternalCallback<JSONObject> callback);

}

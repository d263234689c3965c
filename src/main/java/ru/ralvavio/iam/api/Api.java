/*
 * Declares the client's backend operations for profiles, nearby and interest search, circles,
 * gifts, feed, comments, interests, social accounts and chat, along with shared string keys and
 * limits. Most operations return void and deliver their outcome later through an ApiCallback typed
 * to the result. A few queries, such as getNewMessagesCount(), getLastUnreadMessages and
 * getLastTimeMessagesUpdated, return values directly. The fields are implicitly public static
 * final, and their String and int values are compile-time constants inlined into callers, so
 * changing one requires recompiling every user.
 */
package ru.ralvavio.iam.api;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import ru.ralvavio.iam.adaptermodels.ShareAdapterModel;
import ru.ralvavio.iam.adaptermodels.UserCircleAdapterModel;
import ru.ralvavio.iam.dbmodels.CircleModel;
import ru.ralvavio.iam.dbmodels.GiftCatalogModel;
import ru.ralvavio.iam.dbmodels.MediaFile;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.helpers.Tuple2;
import ru.ralvavio.iam.models.CommentItem;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.Interest;
import ru.ralvavio.iam.models.LastChatMessage;
import ru.ralvavio.iam.models.Note;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.SocialNetwork;
import ru.ralvavio.iam.models.SocialPhoto;
import ru.ralvavio.iam.models.SocialProfile;
import ru.ralvavio.iam.models.User;

public interface Api {
	void initilize(ApiCallback<Boolean> result);
	void getAuthCode(ApiCallback<String> result);
	void authViaCode(String code, ApiCallback<Boolean> result);
	/**
	 * The caller passes the CacheFirst choice here; the one-argument overload below leaves that
	 * choice to the implementation.
	 */
	void getMyProfile(boolean CacheFirst, ApiCallback<Profile> result);
	void getMyProfile(ApiCallback<Profile> result);
	void saveMyProfile(Profile profile, ApiCallback<Boolean> result);
	/**
	 * The two searchCloseUsers overloads take different flags: this one takes online and
	 * onlyWithPic, the other takes filterSex. Both page by an int and deliver a
	 * PaginatedSearchResult of User.
	 */
	void searchCloseUsers(boolean online, int page, boolean onlyWithPic, ApiCallback<PaginatedSearchResult<User>> result);
	void getNearbyUsersFromDb(boolean filterSex, int page, boolean showFarnear, float radius, long useCachedNewerThen, ApiCallback<PaginatedSearchResult<User>> result);
	void searchCloseUsers(int page, boolean filterSex, ApiCallback<PaginatedSearchResult<User>> result);
	/**
	 * Accepts any Collection of ids; the overload without fullProfile leaves that flag to the
	 * implementation.
	 */
	void getUsersProfiles(Collection<String> userIds, boolean fullProfile, ApiCallback<Collection<User>> result);
	void getUsersProfiles(Collection<String> userIds, ApiCallback<Collection<User>> result);
	void getNotBlockedUsers(Collection<String> userIds, boolean fullProfile, ApiCallback<Collection<User>> result);
	/**
	 * Passes the fromCache flag through, as getFavoriteUsers does.
	 */
	void getMutualUsers(boolean fromCache, ApiCallback<List<User>> result);
	void getFavoriteUsers(boolean fromCache, ApiCallback<List<User>> result);
	void setAvatar(String string, ApiCallback<Boolean> result);
	void userInCircles(String userId, ApiCallback<Boolean> result);
	void addMutual(String userId, ApiCallback<Boolean> result);
	void removeMutual(String userId, ApiCallback<Boolean> result);
	void unblockUser(String userId, ApiCallback<Boolean> result);
	void unblockAllUsers(ApiCallback<Boolean> result);
	void getTopInterests(ApiCallback<Collection<Interest>> result);
	void getInterestsUsers(Collection<String> interests, int page, boolean addToMutual, ApiCallback<PaginatedSearchResult<User>> result);
	void getInterestsUsersFromDb(Collection<String> interests, int page, boolean addToMutual, ApiCallback<PaginatedSearchResult<User>> result);
	void complain(String userId, String comment, boolean block, ApiCallback<Boolean> result);
	void getGift(String giftId, ApiCallback<GiftCatalogModel> result);
	void getGiftsCount(String userId, ApiCallback<Integer> result);
	void addGiftMessage(String receipientId, String giftId, String privacy, String message, boolean viaChat, ApiCallback<MessageModel> result);
	/**
	 * Pages by both page and pageSize, whereas the other paged calls take only a page number.
	 */
	void getUserGifts(String userId,  boolean fromOurSite, int page, int pageSize, ApiCallback<UserGiftsResult> result);
	void getUserGift(String senderId, String uuid, ApiCallback<GiftViewResult> result);
	void getGiftsGroups(ApiCallback<List<String>> result);
	void getGiftsInGroup(String groupName, ApiCallback<List<GiftCatalogModel>> result);
	void getUserCircles(String userId, ApiCallback<List<UserCircleAdapterModel>> result);
	void getCircles(ApiCallback<List<CircleModel>> result);
	void deleteCircle(String circleName, ApiCallback<Boolean> result);
	void getUsersInCircle(String circleName, ApiCallback<List<User>> result);
	void syncCircles(Collection<String> circlesName, ApiCallback<Boolean> result);
	void renameCircle(String oldCircleName, String newCircleName, ApiCallback<Boolean> result);
	void updateUserCircles(String userId, Collection<String> addToCircles, ApiCallback<Boolean> result);
	void getUserSocialProfiles(ApiCallback<List<SocialProfile>> result);
	void pushSocialToken(String name, String token, ApiCallback<Profile> result);
	void deleteSocialAccount(String name, ApiCallback<Boolean> result);
	void getSocialAvailable(ApiCallback<Collection<SocialNetwork>> result);
	void getSocialPhotos(String name, int count, int socialAlbum, int page, ApiCallback<List<SocialPhoto>> result);
	void getSuggestedInterests(String query, ApiCallback<List<Interest>> result);
	void getUsersToShareTo(ApiCallback<List<ShareAdapterModel>> result);
	void addWallMessage(String messageType, String messageText, String socialId, String photoUrl, List<String> userIds, ApiCallback<Boolean> result);
	void likePhoto(String feedId, String socialId, ApiCallback<Boolean> result);
	void unlikePhoto(String feedId, String socialId, ApiCallback<Boolean> result);
	void likeFeed(String feedId, String feedType, ApiCallback<Boolean> result);
	void unlikeFeed(String feedId, String feedType, ApiCallback<Boolean> result);
	/**
	 * Takes user ids as a String array, whereas the other multi-user calls take a Collection or
	 * List.
	 */
	void likedObject(String objectId, String objectType, String[] userIds, String socialId, ApiCallback<Boolean> result);
	void addComplainFeedMessage(String feedId, String feedType, ApiCallback<Boolean> result);
	void removeWallMessages(String feedId, Collection<String> feedTypes, ApiCallback<Boolean> result);
	void getComments(String feedId, String feedType, String userId, boolean all, ApiCallback<List<CommentItem>> result);
	void addCommentMessage(String x, String y, String message, ApiCallback<Boolean> result);
	void removeCommentMessage(String feedId, String feedType, ApiCallback<Boolean> result);
	void addComplainCommentMessage(String id, ApiCallback<Boolean> result);
	void addInterests(Collection<String> interests, ApiCallback<Boolean> result);
	void removeInterests(String interest, ApiCallback<Boolean> result);
	void getUserInterests(ApiCallback<List<String>> result);
	void addImage(InputStream stream, String fileName, ApiCallback<String> result);
	void addImageUp(InputStream stream, String fileName, ApiCallback<String> result);
	void removeImage(String url, ApiCallback<Boolean> result);
	/**
	 * The short loadFeedList and loadWallFeedList forms omit the cache and last-page flags that
	 * their longer overloads take.
	 */
	void loadFeedList(int page, ApiCallback<PaginatedSearchResult<FeedItem>> result);
	void loadWallFeedList(String email, int page, ApiCallback<PaginatedSearchResult<FeedItem>> result);
	void loadFeedList(int page, boolean getFromCache, boolean ignoreLastPage, ApiCallback<PaginatedSearchResult<FeedItem>> result);
	void loadFeedListFromDB(int page, boolean getFromCache, boolean ignoreLastPage, ApiCallback<PaginatedSearchResult<FeedItem>> result);
	void loadWallFeedList(String email, int page, boolean getFromCache, ApiCallback<PaginatedSearchResult<FeedItem>> result);
	void loadWallFeedListFromDB(String email, int page, boolean getFromCache, ApiCallback<PaginatedSearchResult<FeedItem>> result);
	void loadOneFeed(String feedId, ApiCallback<FeedItem> result);
	/**
	 * The explicit public modifier here and on later methods has no effect, since interface
	 * methods are implicitly public and abstract.
	 */
	public void logout(ApiCallback<Boolean> result);
	public void deleteUser(ApiCallback<Boolean> result);

	void getSocialAuthHtml(ApiCallback<String> result);
	void loggedInSocialNetwork(String providerName, ApiCallback<Boolean> result);
	
	void setNote(String userId, String text, ApiCallback<Boolean> result);
	void getNotesList(ApiCallback<Collection<Note>> result);

	void markUserMessagesRead(String chatUserId, ApiCallback<Boolean> result);
	/**
	 * Plural form of markUserMessagesRead; it takes a Collection of chat user ids.
	 */
	void markUsersMessagesRead(Collection<String> chatUserIds, ApiCallback<Boolean> result);
	void getLastMessages(ApiCallback<List<LastChatMessage>> result);
	void getChatsList(ApiCallback<List<User>> result);
	void getChatsList(String nameFilter, ApiCallback<List<User>> result);
	/**
	 * Each result pairs a MessageModel with a User through Tuple2; the callback parameter is named
	 * messages, not result.
	 */
	void getChatMessages(String userId, ApiCallback<List<Tuple2<MessageModel, User>>> messages);
	void deleteChat(String userId, ApiCallback<Boolean> result);
	void deleteChats(Collection<String> userIds, ApiCallback<Boolean> result);
	void deleteUsersMessages(Collection<String> userIds, ApiCallback<Boolean> result);
	/**
	 * Addresses messages by Long keys, whereas the other chat deletions go by user id.
	 */
	void deleteChatMessages(List<Long> messageKeys, ApiCallback<Boolean> result);
	//messages
	void addTextMessage(String userId, String message, ApiCallback<MessageModel> result);
	/**
	 * Like addTextMessage above and addContactMessage below, this targets one userId and delivers
	 * a MessageModel through the callback.
	 */
	void addAudioMessage(String userId, String filepath, ApiCallback<MessageModel> result);
	void addImageMessage(String userId, String url, ApiCallback<MessageModel> result);
	void addLocationMessage(String userId, String coordinates, ApiCallback<MessageModel> result);
	/**
	 * Like proccessPushMessage, downloadMessagesMediaFiles and setChatCurrentUser, this returns
	 * nothing and takes no callback, so callers get no completion or failure signal.
	 */
	void markMediaViewed(MessageModel model);
	void proccessPushMessage(String msg);
	public void receiveMessages(ApiCallback<Integer> result);
	public void sendMessages(ApiCallback<Integer> result);
	public void sendC2dmRegistrationIdToServer(ApiCallback<Boolean> result);
	/**
	 * getNewMessagesCount has three forms: this one returns an int at once, the next delivers the
	 * total through a callback, and the last counts for a single chatId.
	 */
	public int getNewMessagesCount();	
	public void getNewMessagesCount(ApiCallback<Integer> result);
	public void getNewMessagesCount(String chatId, ApiCallback<Integer> result);
	public List<MessageModel> getLastUnreadMessages(int count);
	public int getNumberOfUsersWithUnreadMessages();
	public void downloadMessagesMediaFiles();
	/**
	 * The Void callback carries no value, since Void can only be null; it only signals completion.
	 */
	public void resetApplication(ApiCallback<Void> result);
	public void getUserProfile(String userId, ApiCallback<User> result);
	public void getLatestGifts(String userId, int count, ApiCallback<UserGiftsResult> result);
	public void getUserProfileWithMyProfile(String userId, boolean fromOurSite, ApiCallback<UserMyProfileResult> result);

    /**
     * Takes the same stream and file name as saveMediaToMediaStorage below, but delivers a
     * MediaFile instead of a String.
     */
    void saveMediaImage(InputStream stream, String fileName, ApiCallback<MediaFile> result);
	void saveMediaToMediaStorage(InputStream stream, String fileName, ApiCallback<String> result);

	public long getLastTimeMessagesUpdated();
	void addContactMessage(String userId, String contactName, ApiCallback<MessageModel> result);

	/**
	 * From here down to RESET_APPLICATION, each value matches its constant's name, except
	 * UPDATE_APPLICATION.
	 */
	String CHAT_LATEST_MESSAGES = "CHAT_LATEST_MESSAGES";
	
	String C2DM_REGISTRATION_ID_SENT_TO_SERVER = "C2DM_REGISTRATION_ID_SENT_TO_SERVER";
	String C2DM_REGISTRATION_IN_PROCCESS = "C2DM_REGISTRATION_IN_PROCCESS";
	String C2DM_REGISTRATION_ID = "C2DM_REGISTRATION_ID";
	
	String LAST_FEED_PAGE_FROM_SERVER = "LAST_FEED_PAGE_FROM_SERVER";
	String LAST_SEARCH_TIME_FROM_SERVER = "LAST_SEARCH_TIME_FROM_SERVER";
	String LAST_INTEREST_SEARCH_TIME_FROM_SERVER = "LAST_INTEREST_SEARCH_TIME_FROM_SERVER";
	String LAST_SEARCH_IN_FLY_MODE_TIME_FROM_SERVER = "LAST_SEARCH_IN_FLY_MODE_TIME_FROM_SERVER";
	/**
	 * SocialShareAdapter reads this key through Prefs.getStringProperty and puts the stored value
	 * in front of icon paths.
	 */
	String CURRENT_NODE = "CURRENT_NODE";
	String CURRENT_APPLICATION_VERSION = "CURRENT_APPLICATION_VERSION";
	String LAST_SEARCH_ONLINE = "LAST_SEARCH_ONLINE";
	String LAST_SEARCH_SEX = "LAST_SEARCH_SEX";
	String LAST_INTERESTS_SEARCH_FILTER_SUMM = "LAST_INTERESTS_SEARCH_FILTER_SUMM";
	String LAST_SEARCH_LONGTITUDE = "LAST_SEARCH_LONGTITUDE";
	String LAST_SEARCH_LATITUDE = "LAST_SEARCH_LATITUDE";
	String LAST_SEARCH_IN_FLY_MODE_LONGTITUDE = "LAST_SEARCH_IN_FLY_MODE_LONGTITUDE";
	String LAST_SEARCH_IN_FLY_MODE_LATITUDE = "LAST_SEARCH_IN_FLY_MODE_LATITUDE";
	String LAST_INTERESTS_SEARCH_LONGTITUDE = "LAST_INTERESTS_SEARCH_LONGTITUDE";
	String LAST_INTERESTS_SEARCH_LATITUDE = "LAST_INTERESTS_SEARCH_LATITUDE";
	String LAST_SEARCH_AGE_F = "LAST_SEARCH_AGE_F";
	String LAST_SEARCH_AGE_L = "LAST_SEARCH_AGE_L";
	
	String LAST_RECEIVED_MESSAGE_ID = "LAST_RECEIVED_MESSAGE_ID";
	
	String THIS_USER_BLOCKED = "THIS_USER_BLOCKED";
	String SERVICE_PROBLEMS = "SERVICE_PROBLEMS";
	/**
	 * The value is UPGRADE_APPLICATION, not the field name; code that compares the raw string must
	 * use the value.
	 */
	String UPDATE_APPLICATION = "UPGRADE_APPLICATION";
	String RESET_APPLICATION = "RESET_APPLICATION";

	void makeGiftsPrivate(List<String> ids, ApiCallback<Boolean> result);
	void deleteGifts(List<String> ids, ApiCallback<Boolean> result);


	String C2DM_REGISTRATION_EMAIL = "YOUR_GCM_SENDER_ID";
	
	/**
	 * These limits are declared for implementations and callers to use; nothing in the interface
	 * enforces them.
	 */
	int MAX_MESSAGES_NUMBER_WITH_ONE_USER = 100;
	int MAX_USERS_NUMBER_IN_USER_LIST_REQUEST = 50;
	int MAX_CHATS_NUMBER = 5;

	String SERVER_API_VERSION = "v2";

	public void setChatCurrentUser(String userId);
	/**
	 * Most BROADCAST_ACTION values carry the ru.ralvavio.iam. prefix;
	 * BROADCAST_ACTION_USERS_CHANGED does not.
	 */
	String BROADCAST_ACTION_MESSAGES_READ = "ru.ralvavio.iam.BROADCAST_ACTION_MESSAGES_READ";
	String BROADCAST_MESSAGES_READ_EXTRA_NEW_MESSAGES_COUNT = "BROADCAST_MESSAGES_READ_EXTRA_NEW_MESSAGES_COUNT";
	/**
	 * The value is the short key userId, whereas the other EXTRA constants have values that repeat
	 * their names.
	 */
	String BROADCAST_MESSAGES_READ_EXTRA_USER_ID = "userId";

	String BROADCAST_ACTION_MY_PROFILE_CHANGED = "ru.ralvavio.iam.BROADCAST_ACTION_MY_PROFILE_CHANGED";
	String BROADCAST_MY_PROFILE_CHANGED_EXTRA_PROFILE = "BROADCAST_MY_PROFILE_CHANGED_EXTRA_PROFILE";

	String BROADCAST_ACTION_CIRCLES_UPDATED = "ru.ralvavio.iam.BROADCAST_ACTION_CIRCLES_UPDATED";
	String BROADCAST_CIRCLES_UPDATED_EXTRA_CIRCLES_NAMES = "BROADCAST_CIRCLES_UPDATED_EXTRA_CIRCLES_NAMES";

	String BROADCAST_ACTION_USERS_CHANGED = "BROADCAST_ACTION_USERS_CHANGED";

	String BROADCAST_ACTION_GIFTS_CHANGED = "ru.ralvavio.iam.BROADCAST_ACTION_GIFTS_CHANGED";
	String BROADCAST_GIFTS_CHANGED_PARAM_USER_ID = "BROADCAST_GIFTS_CHANGED_PARAM_USER_ID";

	String BROADCAST_ACTION_MESSAGE_MEDIA_FILE_UPLOADED = "ru.ralvavio.iam.BROADCAST_ACTION_MESSAGE_MEDIA_FILE_UPLOADED";
	/**
	 * The value ends in USER_BLOCKED although the field is named USER_REMOVED; receivers must
	 * match the value.
	 */
	String BROADCAST_ACTION_USER_REMOVED = "ru.ralvavio.iam.BROADCAST_ACTION_USER_BLOCKED";
}

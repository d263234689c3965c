package ru.ralvavio.iam.api;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;
import org.torvebex.activerecord.Database;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.Consts;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.ShareAdapterModel;
import ru.ralvavio.iam.adaptermodels.UserCircleAdapterModel;
import ru.ralvavio.iam.dbmodels.ChatModel;
import ru.ralvavio.iam.dbmodels.CircleModel;
import ru.ralvavio.iam.dbmodels.CircleUserModel;
import ru.ralvavio.iam.dbmodels.CloseUserModel;
import ru.ralvavio.iam.dbmodels.CommentModel;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.FlyNearbyUserModel;
import ru.ralvavio.iam.dbmodels.GiftCatalogModel;
import ru.ralvavio.iam.dbmodels.GiftModel;
import ru.ralvavio.iam.dbmodels.InterestModel;
import ru.ralvavio.iam.dbmodels.InterestsUserModel;
import ru.ralvavio.iam.dbmodels.MediaFile;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MyInterestModel;
import ru.ralvavio.iam.dbmodels.MyLikeModel;
import ru.ralvavio.iam.dbmodels.MyPhotoModel;
import ru.ralvavio.iam.dbmodels.MySocialProfileModel;
import ru.ralvavio.iam.dbmodels.PhotoModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.TopInterestModel;
import ru.ralvavio.iam.dbmodels.UserInterestModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.CirclesUpdatedEvent;
import ru.ralvavio.iam.events.FeedCommentsChangedEvent;
import ru.ralvavio.iam.events.GiftsChangedEvent;
import ru.ralvavio.iam.events.MessageChangedEvent;
import ru.ralvavio.iam.events.MessageMediaFileUploadedEvent;
import ru.ralvavio.iam.events.MessageStatusChangedEvent;
import ru.ralvavio.iam.events.MessagesArrivedEvent;
import ru.ralvavio.iam.events.MessagesReadEvent;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.events.UsersChangedEvent;
import ru.ralvavio.iam.events.WallUpdatedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.FileHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.MediaStorage;
import ru.ralvavio.iam.helpers.Notifications;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ProfileHelper;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.Tuple2;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Circle;
import ru.ralvavio.iam.models.CommentItem;
import ru.ralvavio.iam.models.CommentJSON;
import ru.ralvavio.iam.models.CommentRestMessage;
import ru.ralvavio.iam.models.FeedCommentNotificationRestMessage;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.FeedLikeNotificationRestMessage;
import ru.ralvavio.iam.models.FeedRestMessage;
import ru.ralvavio.iam.models.Gift;
import ru.ralvavio.iam.models.GiftCatalog;
import ru.ralvavio.iam.models.GiftRestMessage;
import ru.ralvavio.iam.models.GiftUser;
import ru.ralvavio.iam.models.InfoRestMessage;
import ru.ralvavio.iam.models.Interest;
import ru.ralvavio.iam.models.LastChatMessage;
import ru.ralvavio.iam.models.LikeRestMessage;
import ru.ralvavio.iam.models.MyProfileRestMessage;
import ru.ralvavio.iam.models.Note;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.ProfileJson;
import ru.ralvavio.iam.models.ProfilePhotoLikeNotificationRestMessage;
import ru.ralvavio.iam.models.RestMessage;
import ru.ralvavio.iam.models.SocialNetwork;
import ru.ralvavio.iam.models.SocialPhoto;
import ru.ralvavio.iam.models.SocialProfile;
import ru.ralvavio.iam.models.UpdateCirclesRestMessage;
import ru.ralvavio.iam.models.UpdateProfileRestMessage;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.models.UserProfilePhoto;
import ru.ralvavio.iam.models.UserProfileRestMessage;
import ru.ralvavio.iam.models.WallFeedJSON;
import ru.ralvavio.iam.models.WallRestMessage;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;
import ru.ralvavio.iam.serverapi.ServerHelper;

/**
 * Singleton implementation of Api that runs server calls on background tasks and keeps
 * nearby-search results as ordered link rows in local tables, so pages can be served again without
 * the server.
 */
@Singleton
public class ApiImpl implements Api {
	private static final String TAG = "-TAG- " + ApiImpl.class.getName();
	
	private static final long GIFTS_CATALOG_MIN_INTERVAL_TO_LOAD_FROM_SERVER = -600000L;
	
	private static final int MESSAGE_LOAD_PROFILES_LIST = 1;
	private static final int MESSAGE_LOAD_CIRCLES = 2;
	private static final int MESSAGE_DOWNLOAD_MEDIA_FILES = 3;
	private static final int MESSAGE_UPDATE_USER_BY_ID_VERSION = 4;
	
	private String chatCurrentUser;
	
	@Inject
	private Context context;
	
	@Inject
	private ServerApi serverApi;
	
	private final MemCache mMemCache = new MemCache(500);
	
	private List<ApiCallback<Boolean>> initializationApiCallbacks = new ArrayList<>();
	
	private Map<String, List<Runnable>> usersProfilesThatAreLoading = new HashMap<>();
	
	/**
	 * volatile so that reads from any thread see the latest write.
	 */
	private volatile long mLastTimeMessagesUpdated = 0;
	private Object mDbLock = new Object();
	
	/**
	 * Ids of messages currently inside a send request, guarded by synchronizing on the set itself.
	 */
	private final Set<Long> mMessagesIdsBeingSent = new HashSet<>();

	
	
	@Override
	public void setChatCurrentUser(String chatUser) {
		chatCurrentUser = chatUser;
	}
	
	@Override
	public void initilize(ApiCallback<Boolean> apiCallback) {
		
		// Notification defaults are written once. The check looks only at PREFS_NOTIFICATIONS, so
		// the vibration and sound keys are never reset on their own.
		if (!Prefs.containsKey("PREFS_NOTIFICATIONS")) {
			Prefs.addBooleanProperty("PREFS_NOTIFICATIONS", true);
			Prefs.addBooleanProperty("PREFS_NOTIFICATIONS_VIBRO", true);
			Prefs.addBooleanProperty("PREFS_NOTIFICATIONS_SOUND", true);
		}
		
		// Only the first caller starts initialization. Callers that arrive while it is still
		// running are queued and get the same result. onPostExecute clears the list, so the next
		// call after that starts a new run.
		if (!initializationApiCallbacks.isEmpty()) {
			initializationApiCallbacks.add(apiCallback);
			return;
		} else {
			initializationApiCallbacks.add(apiCallback);
		}
		
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
			
			Boolean methodResult = true;
			
			int code;
			
			CountDownLatch latch;
			
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				serverApi.updateNodesList();
				
				latch = new CountDownLatch(1);
				
				// When client_id is already stored the latch is released at once. Otherwise the
				// wait below lasts until the registration callback runs.
				if (!Prefs.containsKey("client_id")) {
					serverApi.registerMobileClient(new ServerApiCallback<Boolean>() {
						
						@Override
						public void callback(ServerApiResult<Boolean> result) {
							latch.countDown();
							code = result.jsonCode;
							if (result.result == null) {
								methodResult = false;
							}
						}
					});
				} else {
					latch.countDown();
				}
				
				// Registration is requested only while no registration id is stored.
				if (GCMRegistrar.getRegistrationId(context).equals("")) {
					GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");	
				}

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// If client registration failed, the profile, circles and interests steps are
				// skipped and the registration code is returned.
				if (!methodResult) {
					return ApiResult.newInstance(methodResult, code);
				} else {
					// The latch field is replaced here so the second wait tracks only the profile
					// callback. The circle load below sets methodResult and code on failure the
					// same way.
					latch = new CountDownLatch(1);
					getMyProfileSameThread(false, new ApiCallback<Profile>() {
						
						@Override
						public void callback(ApiResult<Profile> result) {
							if (result.result == null) {
								methodResult = false;
								code = result.serverResponseCode;
							}
							latch.countDown();
						}
					});
					ServerApiResult<List<Circle>> circlesResult = loadCirclesFromServerIfNotLoaded();
					if (circlesResult != null) {
						if (circlesResult.result == null) {
							methodResult = false;
							code = circlesResult.jsonCode;
						}
					}
					getTopInterests();
					
					try {
						latch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return ApiResult.newInstance(methodResult, code);
				}
			}
			
			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				for (ApiCallback<Boolean> callback : initializationApiCallbacks) {
					if (callback != null) {
						callback.callback(result);
					}
				}
				initializationApiCallbacks.clear();
			}
		}.execute();
	}
	
	@Override
	public void searchCloseUsers(final boolean inFlyMode, final int page, final boolean lastPageFromServer,
			final ApiCallback<PaginatedSearchResult<User>> apiCallback) {
		new ApiAsyncTask<Void, Void, PaginatedSearchResult<User>>() {
			
			boolean noConnection = false;
			
			PaginatedSearchResult<User> methodResult;
			
			@Override
			protected PaginatedSearchResult<User> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				
				serverApi.searchCloseUsers(inFlyMode, page, new ServerApiCallback<Collection<UserProfile>>() {
					
					@Override
					public void callback(ServerApiResult<Collection<UserProfile>> result) {
						ActiveRecordBase arb = App.activeRecordBase;
						if (result.result != null) {
							
							// Page 0 clears the whole link table for this mode, so a fresh first
							// page starts a new result list.
							if (page == 0) {
								try {
									if (inFlyMode) {
										App.activeRecordBase.delete(FlyNearbyUserModel.class, null, null);
									} else {
										App.activeRecordBase.delete(CloseUserModel.class, null, null);
									}
								} catch (ActiveRecordException e1) {
									e1.printStackTrace();
								}
							} else {
								App.database.beginTransaction();
								try {
									// drop the stored rows from the first row of this page onwards ("offset, count" limit)
									if (inFlyMode) {
										// For example, page 2 gives "60, 1", which is the 61st row
										// by _id. That row and every later one are deleted, so
										// this page and all pages after it are replaced.
										List<FlyNearbyUserModel> cusers = arb.find(FlyNearbyUserModel.class, false, null, null, null, null, "_id", String.format(Locale.US, "%d, %d", page * USERS_PER_PAGE, 1));
										if (!cusers.isEmpty()) {
											App.activeRecordBase.delete(FlyNearbyUserModel.class, "_id >= " + cusers.get(0).getID(), null);
										}
									} else {
										List<CloseUserModel> cusers = arb.find(CloseUserModel.class, false, null, null, null, null, "_id", String.format(Locale.US, "%d, %d", page * USERS_PER_PAGE, 1));
										if (!cusers.isEmpty()) {
											App.activeRecordBase.delete(CloseUserModel.class, "_id >= " + cusers.get(0).getID(), null);
										}
									}
								} catch (ActiveRecordException e1) {
									e1.printStackTrace();
								} finally {
									// The transaction is marked successful in finally, so it
									// commits even after an ActiveRecordException.
									App.database.setTransactionSuccessful();
									App.database.endTransaction();
								}
							}
							
							final List<User> resUsers = new ArrayList<>(result.result.size());
							
							UserProfileSaver userProfileSaver = new UserProfileSaver();
							App.database.beginTransaction();
							try {
								for (UserProfile up : result.result) {
									// Profiles that save as null are skipped. Each saved user gets
									// one link row, added in server order, so _id order is page
									// order.
									UserModel user = userProfileSaver.saveUserProfileToDB(up, null, inFlyMode);
									if (user != null) {
										User u = userDbToGuiModel(user);
										resUsers.add(u);
										if (inFlyMode) {
											FlyNearbyUserModel cu = App.activeRecordBase.newEntity(FlyNearbyUserModel.class);
											cu.user_id = user.getID();
											cu.save();
										} else {
											CloseUserModel cu = App.activeRecordBase.newEntity(CloseUserModel.class);
											cu.user_id = user.getID();
											cu.save();
										}
									}
								}
							} catch (ActiveRecordException e1) {
								e1.printStackTrace();
							} finally {
								App.database.setTransactionSuccessful();
								App.database.endTransaction();
							}
							
							// This runs after the insert transaction has ended.
							userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();
							
							// The position and time are recorded only after a server success. They
							// become the baseline for changedDistance and for the expiry check in
							// getNearbyUsersFromDb.
							if (inFlyMode) {
								Prefs.addFloatProperty("LAST_SEARCH_IN_FLY_MODE_LATITUDE", Prefs.getFloatProperty("PREFS_FLY_MODE_LATITUDE"));
								Prefs.addFloatProperty("LAST_SEARCH_IN_FLY_MODE_LONGTITUDE", Prefs.getFloatProperty("PREFS_FLY_MODE_LONGTITUDE"));
								Prefs.addLongProperty("LAST_SEARCH_IN_FLY_MODE_TIME_FROM_SERVER", System.currentTimeMillis());
							} else {
								Prefs.addFloatProperty("LAST_SEARCH_LATITUDE", Prefs.getFloatProperty("loc_latitude"));
								Prefs.addFloatProperty("LAST_SEARCH_LONGTITUDE", Prefs.getFloatProperty("loc_longitude"));
								Prefs.addLongProperty("LAST_SEARCH_TIME_FROM_SERVER", System.currentTimeMillis());
							}
							
							// A filter key that is absent now also removes its LAST_ key, so
							// searchFilterChanged sees "both absent" and treats that filter as
							// unchanged.
							if (Prefs.containsKey("searchSex")) {
								Prefs.addIntProperty("LAST_SEARCH_SEX", Prefs.getIntProperty("searchSex"));
							} else {
								Prefs.deleteKey("LAST_SEARCH_SEX");
							}
							if (Prefs.containsKey("searchAge_f")) {
								Prefs.addIntProperty("LAST_SEARCH_AGE_F", Prefs.getIntProperty("searchAge_f"));
							} else {
								Prefs.deleteKey("LAST_SEARCH_AGE_F");
							}
							if (Prefs.containsKey("searchAge_l")) {
								Prefs.addIntProperty("LAST_SEARCH_AGE_L", Prefs.getIntProperty("searchAge_l"));
							} else {
								Prefs.deleteKey("LAST_SEARCH_AGE_L");
							}
							if (Prefs.containsKey("searchOnline")) {
								Prefs.addIntProperty("LAST_SEARCH_ONLINE", Prefs.getIntProperty("searchOnline"));
							} else {
								Prefs.deleteKey("LAST_SEARCH_ONLINE");
							}
							
							PaginatedSearchResult<User> res = new PaginatedSearchResult<>();
							res.page = page;
							res.items = resUsers;
							res.pageFromServer = true;
							
							methodResult = res;
						} else {
							// Once a previous page came from the server, a failed later page
							// returns null rather than mixing in cached rows.
							if (lastPageFromServer && page > 0) {
								methodResult = null;
							} else {
								float distance = changedDistance(inFlyMode);
								boolean sameParameters = !searchFilterChanged();
								LogHelper.i("api", String.format(Locale.US, "(%f, %f), (%f, %f) distance = %f", Prefs.getFloatProperty("loc_latitude"), Prefs.getFloatProperty("loc_longitude"), Prefs.getFloatProperty("LAST_SEARCH_LATITUDE"), Prefs.getFloatProperty("LAST_SEARCH_LONGTITUDE"), distance));
								
								// Cached rows are used only if the position moved 1000 m or less
								// and the filters match. Otherwise the result stays null.
								if (distance > 1000 || !sameParameters) {
									// -2 is the server code for a missing connection
									noConnection = result.serverCode == -2;
								} else {
									methodResult = getNearbyUsersFromDb(inFlyMode, page);
								}
							}
						}
						
						latch.countDown();
					}
				});
				
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				return methodResult;
			}
			
			@Override
			protected void onPostExecute(PaginatedSearchResult<User> result) {
				// Any outcome that is not the -2 connection failure reports 200, even when the
				// result is null.
				apiCallback.callback(ApiResult.newInstance(result, noConnection ? -2 : 200));
			}
		}.execute();
	}
	
	@Override
	public void searchCloseUsers(int page, boolean lastPageFromServer,
			final ApiCallback<PaginatedSearchResult<User>> apiCallback) {
		searchCloseUsers(false, page, lastPageFromServer, apiCallback);
	}
	
	/**
	 * Returns true if any of sex, age bounds or online differs from the last successful server
	 * search. && binds tighter than ||, so a filter matches when both keys exist with equal values
	 * or when both are absent. One present and one absent counts as changed. Checks stop at the
	 * first difference.
	 */
	private boolean searchFilterChanged() {
		boolean sameParameters = true;
		
		if (sameParameters) {
			if (Prefs.getIntProperty("searchSex") == Prefs.getIntProperty("LAST_SEARCH_SEX") && Prefs.containsKey("searchSex") && Prefs.containsKey("LAST_SEARCH_SEX") ||
					(!Prefs.containsKey("searchSex") && !Prefs.containsKey("LAST_SEARCH_SEX"))) {
				sameParameters = true;
			} else {
				sameParameters = false;
			}
		}
		if (sameParameters) {
			if (Prefs.getIntProperty("searchAge_f") == Prefs.getIntProperty("LAST_SEARCH_AGE_F") && Prefs.containsKey("searchAge_f") && Prefs.containsKey("LAST_SEARCH_AGE_F") ||
					(!Prefs.containsKey("searchAge_f") && !Prefs.containsKey("LAST_SEARCH_AGE_F"))) {
				sameParameters = true;
			} else {
				sameParameters = false;
			}
		}
		if (sameParameters) {
			if (Prefs.getIntProperty("searchAge_l") == Prefs.getIntProperty("LAST_SEARCH_AGE_L") && Prefs.containsKey("searchAge_l") && Prefs.containsKey("LAST_SEARCH_AGE_L") ||
					(!Prefs.containsKey("searchAge_l") && !Prefs.containsKey("LAST_SEARCH_AGE_L"))) {
				sameParameters = true;
			} else {
				sameParameters = false;
			}
		}
		if (sameParameters) {
			if (Prefs.getIntProperty("searchOnline") == Prefs.getIntProperty("LAST_SEARCH_ONLINE") && Prefs.containsKey("searchOnline") && Prefs.containsKey("LAST_SEARCH_ONLINE") ||
					(!Prefs.containsKey("searchOnline") && !Prefs.containsKey("LAST_SEARCH_ONLINE"))) {
				sameParameters = true;
			} else {
				sameParameters = false;
			}
		}
		return !sameParameters;
	}
	
	/**
	 * Returns the distance in meters from the current position, or the fly-mode position, to the
	 * position saved at the last successful server search of that mode.
	 */
	private float changedDistance(boolean inFlyMode) {
		float[] distances = new float[1];
		if (inFlyMode) {
			Location.distanceBetween(Prefs.getFloatProperty("PREFS_FLY_MODE_LATITUDE"), Prefs.getFloatProperty("PREFS_FLY_MODE_LONGTITUDE"), Prefs.getFloatProperty("LAST_SEARCH_IN_FLY_MODE_LATITUDE"), Prefs.getFloatProperty("LAST_SEARCH_IN_FLY_MODE_LONGTITUDE"), distances);
		} else {
			Location.distanceBetween(Prefs.getFloatProperty("loc_latitude"), Prefs.getFloatProperty("loc_longitude"), Prefs.getFloatProperty("LAST_SEARCH_LATITUDE"), Prefs.getFloatProperty("LAST_SEARCH_LONGTITUDE"), distances);
		}
		return distances[0];
	}
	
	/**
	 * Reads one page through an "offset, count" limit. For example, page 1 gives "30, 30", which
	 * is rows 31 to 60 by _id. Missing or banned users are dropped, so a page can hold fewer than
	 * 30. Returns null, not an empty page, when nothing remains or the database throws.
	 */
	private PaginatedSearchResult<User> getNearbyUsersFromDb(boolean inFlyMode, int page) {
		
		PaginatedSearchResult<User> methodResult = null;

		try {
			List<UserModel> users = new ArrayList<>();
			if (inFlyMode) {
				List<FlyNearbyUserModel> cusers = App.activeRecordBase.find(FlyNearbyUserModel.class, false, null, null, null, null, "_id", String.format(Locale.US, "%d, %d", page * USERS_PER_PAGE, USERS_PER_PAGE));
				for (FlyNearbyUserModel cu : cusers) {
					UserModel user = App.activeRecordBase.findByID(UserModel.class, cu.user_id);
					if (user != null && !user.ban) {
						users.add(user);
					}
				}
			} else {
				List<CloseUserModel> cusers = App.activeRecordBase.find(CloseUserModel.class, false, null, null, null, null, "_id", String.format(Locale.US, "%d, %d", page * USERS_PER_PAGE, USERS_PER_PAGE));
				for (CloseUserModel cu : cusers) {
					UserModel user = App.activeRecordBase.findByID(UserModel.class, cu.user_id);
					if (user != null && !user.ban) {
						users.add(user);
					}
				}
			}
			
			if (!users.isEmpty()) {
				List<User> resUsers = new ArrayList<>(users.size());
				for (UserModel user : users) {
					User u = userDbToGuiModel(user);
					resUsers.add(u);
				}
				PaginatedSearchResult<User> res = new PaginatedSearchResult<>();
				res.page = page;
				res.items = resUsers;
				res.pageFromServer = false;
				
				methodResult = res;
			}
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
		
		return methodResult;
	}

	@Override
	public void getNearbyUsersFromDb(final boolean inFlyMode, final int page, boolean loadFromSearverIfFilterChanged,
			float minDistanceChangeToLoadFromServer, long maxSecondsSinceLastServerSearch, final ApiCallback<PaginatedSearchResult<User>> apiCallback) {
		
		long lastTime;
		if (inFlyMode) {
			lastTime = Prefs.getLongProperty("LAST_SEARCH_IN_FLY_MODE_TIME_FROM_SERVER");
		} else {
			lastTime = Prefs.getLongProperty("LAST_SEARCH_TIME_FROM_SERVER");
		}	
		// Elapsed time is truncated to whole seconds and compared strictly. For example, 90 999 ms
		// ago gives 90, which is not expired when the limit is 90.
		boolean expired = (System.currentTimeMillis() - lastTime) / 1000 > maxSecondsSinceLastServerSearch;
		// The server is used when the filter changed (only if that check is enabled), when the
		// distance reached the minimum, or when the search expired. It passes
		// lastPageFromServer=false, so a server failure can still fall back to the cache.
		if (loadFromSearverIfFilterChanged && searchFilterChanged() ||
				changedDistance(inFlyMode) >= minDistanceChangeToLoadFromServer || expired) {
			searchCloseUsers(inFlyMode, page, false, apiCallback);
		} else {
			new ApiAsyncTask<Void, Void, PaginatedSearchResult<User>>() {
				@Override
				protected PaginatedSearchResult<User> doInBackground2(Void... params) {
					return getNearbyUsersFromDb(inFlyMode, page);
				}
				
				@Override
				protected void onPostExecute(PaginatedSearchResult<User> result) {
					apiCallback.callback(ApiResult.newInstance(result));
				}
			}.execute();
		}
	}
	
	/**
	 * Both the offset math and the stored-row deletion depend on this size. Changing it shifts
	 * which stored rows belong to each page.
	 */
	private static final int USERS_PER_PAGE = 30;
	
	@Override
	public void getMutualUsers(final boolean loadFromServer,
			final ApiCallback<List<User>> apiCallback) {
		new ApiAsyncTask<Void, Void, List<User>>() {
			
			List<User> methodResult;
			
			@Override
			protected List<User> doInBackground2(Void... params) {
				ActiveRecordBase arb = App.activeRecordBase;
				
				try {
					// Selects users whose mutual column is 0 or 1, ordered by distance. If there
					// are none the result is an empty list. A database exception leaves it null.
					List<UserModel> users = arb.find(UserModel.class,
							false, CamelNotationHelper.toSQLName("mutual") + " IN (0, 1)", null, null, null, CamelNotationHelper.toSQLName("distance"), null);
					if (users.isEmpty()) {
						methodResult = new ArrayList<>();
					} else {
						final List<String> ids = new ArrayList<>();
						for (UserModel user : users) {
							ids.add(user.id);
						}
						List<UserModel> newUsers = getUsersByIdsSameThread(ids, loadFromServer).result;
						// When the refresh by ids returns null, the locally read list is used as
						// is. Otherwise users whose mutual became null are dropped and the rest
						// are sorted by distance again.
						if (newUsers != null) {
							for (Iterator<UserModel> iterator = newUsers.iterator(); iterator.hasNext(); ) {
								UserModel user = iterator.next();
								if (user.mutual == null) {
									iterator.remove();
								}
							}
							users = sortByDistance(newUsers);
						}
						
						List<User> resUsers = new ArrayList<>(users.size());
						for (UserModel user : users) {
							// Empty and banned users are left out of the result in both paths.
							if (!UserHelper.isEmptyUser(user) && !user.ban) {
								User u = userDbToGuiModel(user);
								resUsers.add(u);
							}
						}
						methodResult = resUsers;
					}
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				
				return methodResult;
			}
			
			@Override
			protected void onPostExecute(List<User> result) {
				if (apiCallback != null) {
					apiCallback.callback(ApiResult.newInstance(result));
				}
			}
		}.execute();
	}

	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, and
	 * messages run there. msg.obj must be an ArrayList<String> for the profile and circle messages
	 * and a String for the version message.
	 */
	private final Handler sHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_LOAD_PROFILES_LIST:
				ArrayList<String> ids = (ArrayList<String>) msg.obj;
				getUsersProfiles(ids, true, null);
				break;
			case MESSAGE_UPDATE_USER_BY_ID_VERSION:
				String id = (String) msg.obj;
				getUserByIdAndVersion(id);
				break;
			case MESSAGE_LOAD_CIRCLES:
				ArrayList<String> circles = (ArrayList<String>) msg.obj;
				syncCircles(circles, null);
				break;
			case MESSAGE_DOWNLOAD_MEDIA_FILES:
				downloadMessagesMediaFiles();
				break;
			}
		}
	};


    /**
     * Maximum number of ids sent in one getUsersByIds request.
     */
    private static final int LOAD_USERS_COUNT = 50;
    private static final int MEM_CACHED_COUNT = 500;




    /**
     * Sorts in place and returns the same list. Users without a distance go last, and two of them
     * compare equal.
     */
    private List<UserModel> sortByDistance(List<UserModel> users) {
        Collections.sort(users, new Comparator<UserModel>() {
            @Override
            public int compare(UserModel lhs, UserModel rhs) {
                if (lhs.distance == null && rhs.distance == null)
                    return 0;
                if (lhs.distance == null)
                    return 1;
                if (rhs.distance == null)
                    return -1;
                return lhs.distance.compareTo(rhs.distance);
            }
        });
        return users;
    }

    @Override
    public void getFavoriteUsers(boolean loadFromServer, ApiCallback<List<User>> apiCallback) {
    }



    /**
     * Builds the GUI model from the database rows. On ActiveRecordException, photos and interests
     * that were not yet set fall back to empty arrays instead of null.
     */
    public static User staticUserDbToGuiModel(UserModel user) {
        ActiveRecordBase arb = App.activeRecordBase;
        User res = new User();
        JsonHelper.copyFields(user, res);

        res.notLoadedProfile = user.m_notLoadedProfile;

        try {
            List<PhotoModel> photos = arb.findByColumn(PhotoModel.class, CamelNotationHelper.toSQLName("user_id"), "" + user.getID());
            res.photos = new UserProfilePhoto[photos.size()];
            for (int i = 0, n = photos.size(); i < n; i++) {
                UserProfilePhoto p = new UserProfilePhoto();
                PhotoModel dbPhoto = photos.get(i);
                p.url = dbPhoto.image;
                p.src = dbPhoto.src;
                p.likes = new UserProfilePhoto.Likes();
                p.likes.count = dbPhoto.likesCount;
                p.likes.users = SQLHelper.stringToArray(dbPhoto.likes);
                res.photos[i] = p;
            }

            List<UserInterestModel> interests = arb.findByColumn(UserInterestModel.class, CamelNotationHelper.toSQLName("user_id"), "" + user.getID());
            List<String> interestsList = new ArrayList<>();
            for (int i = 0, n = interests.size(); i < n; i++) {
                InterestModel interest = arb.findByID(InterestModel.class, interests.get(i).interest_id);
                // Interest links whose interest row is missing are skipped.
                if (interest != null) {
                    interestsList.add(interest.value);
                }
            }
            // interests is assigned only after every lookup succeeds, so a failure part way leaves
            // it to the empty fallback.
            res.interests = interestsList.toArray(new String[0]);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
            if (res.photos == null) {
                res.photos = new UserProfilePhoto[0];
            }
            if (res.interests == null) {
                res.interests = new String[0];
            }
        }
        return res;
    }


    /**
     * Results are cached by user id. newMessagesCount is computed only on a cache miss, so a
     * cached User keeps the count from when it was built.
     */
    public User userDbToGuiModel(UserModel user) {
        User user1 = null;
        if (user != null) {
            user1 = (User) mMemCache.get(MemCacheKeys.getKey(User.class, user.id));
            if (user1 == null) {
                user1 = staticUserDbToGuiModel(user);
                user1.newMessagesCount = getNewMessagesCount(user.id);
                mMemCache.put(MemCacheKeys.getKey(User.class, user.id), user1);
            }
        }
        return user1;
    }


    /**
     * Blocks the calling thread. The callback runs on this same thread before the method returns.
     */
    private void getUserProfileSameThread(final String id, final ApiCallback<User> apiCallback) {
        User res = (User) mMemCache.get(MemCacheKeys.getKey(User.class, id));
        if (res != null) {
            apiCallback.callback(ApiResult.newInstance(res));
        } else {
            // wait until a load of the same profile that is already running has finished
            final CountDownLatch latch = new CountDownLatch(1);
            // If another thread is already loading this id, the latch is released only when that
            // load finishes. Otherwise it is released at once.
            synchronized (usersProfilesThatAreLoading) {
                List<Runnable> r = usersProfilesThatAreLoading.get(id);
                if (r != null) {
                    r.add(new Runnable() {
                        @Override
                        public void run() {
                            latch.countDown();
                        }
                    });
                } else {
                    latch.countDown();
                }
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Passing false lets a profile just saved by the other load be read from the database
            // without a second request.
            ApiResult<List<UserModel>> result = getUsersByIdsSameThread(Arrays.asList(id), false);
            if (result.result != null && !result.result.isEmpty()) {
                UserModel user = result.result.get(0);
                res = userDbToGuiModel(user);
            }

            apiCallback.callback(ApiResult.newInstance(res, result.serverResponseCode, result.serverResponseMessage));
        }
    }

    /**
     * The anonymous object holds the result in a field because a callback can only capture final
     * locals.
     */
    private ApiResult<User> getUserProfileSameThread(final String id) {
        return new Object() {
            ApiResult<User> res;

            ApiResult<User> get() {
                final CountDownLatch latch = new CountDownLatch(1);
                getUserProfileSameThread(id, new ApiCallback<User>() {
                    @Override
                    public void callback(ApiResult<User> result) {
                        res = result;
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }
        }.get();
    }


    /**
     * Blocks the calling thread until every batch has answered. Ids missing locally or stale go to
     * the server in batches of LOAD_USERS_COUNT.
     */
    private ApiResult<List<UserModel>> getUsersByIdsSameThread(final Collection<String> ids, final boolean loadAllFromServer) {
        return new Object() {

            private void onResult(Collection<String> ids, ServerApiResult<Collection<UserProfile>> result) {
                // Every batch overwrites code and msg, so the caller sees the code and message of
                // whichever batch answered last.
                code = result.jsonCode;
                msg = result.message;

                // A single batch with no result sets res to null, so later batches skip saving and
                // the whole call reports a null list even if other batches succeeded.
                if (result.result != null && res != null) {
                    UserProfileSaver userProfileSaver = new UserProfileSaver();
                    App.database.beginTransaction();
                    try {
                        for (UserProfile up : result.result) {
                            UserModel user = userProfileSaver.saveUserProfileToDB(up, null, false);
                            if (user != null) {
                                res.add(user);
                            }
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    } finally {
                        // This runs in finally, so profiles saved before an ActiveRecordException
                        // are still committed.
                        App.database.setTransactionSuccessful();
                        App.database.endTransaction();
                    }
                    userProfileSaver.sendBroadcastUserChanged();
                } else {
                    res = null;
                }
                // release everyone waiting for these profiles
                synchronized (usersProfilesThatAreLoading) {
                    // This is the batch's own id list, not the outer argument, so only the waiters
                    // for this batch are released here.
                    for (String id : ids) {
                        List<Runnable> r = usersProfilesThatAreLoading.get(id);
                        if (r != null) {
                            for (Runnable r2 : r) {
                                r2.run();
                            }
                            usersProfilesThatAreLoading.remove(id);
                        }
                    }
                }
                latch.countDown();
            }

            private int code;
            private String msg;

            CountDownLatch latch;
            List<UserModel> res = new ArrayList<>();
            final List<UserModel> localProfiles = new ArrayList<>();
            final List<String> idsToLoadFromServer = new ArrayList<>();

            public ApiResult<List<UserModel>> doIt() {
                for (String id : ids) {
                    UserModel user = UserModel.findById(id);
                    if (user == null) {
                        idsToLoadFromServer.add(id);
                    } else {
                        if (user.ban) {
                            localProfiles.add(user);
                        } else {
                            // A profile is refetched when forced, when either date is missing, or
                            // when the local update date is older than date_mod. Banned users
                            // always stay local.
                            if (loadAllFromServer || user.last_update_date == null || user.date_mod == null || user.last_update_date.compareTo(user.date_mod) < 0) {
                                idsToLoadFromServer.add(id);
                            } else {
                                localProfiles.add(user);
                            }
                        }
                    }
                }

                synchronized (usersProfilesThatAreLoading) {
                    // An entry here marks an id as in flight. An existing entry keeps its waiter
                    // list, and a new one starts empty.
                    for (String id : idsToLoadFromServer) {
                        if (!usersProfilesThatAreLoading.containsKey(id)) {
                            usersProfilesThatAreLoading.put(id, new ArrayList<Runnable>());
                        }
                    }
                }

                // Local profiles come first in the result, then server profiles in the order they
                // were saved.
                res.addAll(localProfiles);

                if (!idsToLoadFromServer.isEmpty()) {
                    // profiles are requested in batches of LOAD_USERS_COUNT
                    int n = idsToLoadFromServer.size() / LOAD_USERS_COUNT + (idsToLoadFromServer.size() % LOAD_USERS_COUNT > 0 ? 1 : 0);
                    latch = new CountDownLatch(n);
                    do {
                        // A fresh final list per batch is required because the callback captures
                        // it and hands it to onResult.
                        final List<String> ids = new ArrayList<>();
                        while (ids.size() < LOAD_USERS_COUNT && !idsToLoadFromServer.isEmpty()) {
                            ids.add(idsToLoadFromServer.get(0));
                            idsToLoadFromServer.remove(0);
                        }
                        serverApi.getUsersByIds(ids, new ServerApiCallback<Collection<UserProfile>>() {
                            @Override
                            public void callback(ServerApiResult<Collection<UserProfile>> result) {
                                onResult(ids, result);
                            }
                        });
                    } while (!idsToLoadFromServer.isEmpty());
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The list is copied so the caller does not share it with late callbacks.
                return ApiResult.newInstance(res == null ? null : new ArrayList<>(res), code, msg);
            }
        }.doIt();
    }

    /**
     * The argument is sent to getUsersByIds as a single id. Every returned profile is saved, then
     * one broadcast is sent for the whole set.
     */
    private void getUserByIdAndVersion(final String idVersion) {
        new ApiAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.getUsersByIds(Arrays.asList(idVersion), new ServerApiCallback<Collection<UserProfile>>() {
                    @Override
                    public void callback(ServerApiResult<Collection<UserProfile>> result) {
                        if (result.result != null) {
                            UserProfileSaver saver = new UserProfileSaver();
                            for (UserProfile user : result.result) {
                                try {
                                    saver.saveUserProfileToDB(user, null, false);
                                } catch (ActiveRecordException e) {
                                    e.printStackTrace();
                                }
                            }
                            saver.sendBroadcastUserChanged();
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }




    @Override
    public void getUserProfileWithMyProfile(final String id, final boolean makeBackgroundUpdate, final ApiCallback<UserMyProfileResult> apiCallback) {
        User user = (User) mMemCache.get(MemCacheKeys.getKey(User.class, id));
        Profile profile = (Profile) mMemCache.get(MemCacheKeys.getKey(Profile.class));
        // When both values are cached, the callback fires at once on the calling thread and
        // onPostExecute does not call it again, so it fires only once.
        final boolean returned = user != null && profile != null;
        if (user != null && profile != null) {
            UserMyProfileResult r = new UserMyProfileResult();
            r.user = user;
            r.profile = profile;
            apiCallback.callback(ApiResult.newInstance(r));
        }

        if (!returned || makeBackgroundUpdate) {
            new ApiAsyncTask<Void, Void, ApiResult<UserMyProfileResult>>() {
                // 10 * 60 * 1000 ms, i.e. ten minutes.
                static final int USER_UPDATE_INTERVAL = 10 * 60 * 1000;
                ApiResult<UserMyProfileResult> res;

                void update() {
                    UserModel user = UserModel.findById(id);
                    // A refresh is posted only when the last server response is older than
                    // USER_UPDATE_INTERVAL. The message carries "id.version".
                    if (user != null && System.currentTimeMillis() - user.lastServerResponseDate > USER_UPDATE_INTERVAL) {
                        sHandler.obtainMessage(4, user.id + "." + user.version).sendToTarget();
                    }
                }

                @Override
                protected ApiResult<UserMyProfileResult> doInBackground2(Void... params) {
                    // When the result was already delivered, this task only schedules a refresh
                    // and returns null, which onPostExecute ignores.
                    if (returned) {
                        update();
                    } else {
                        final CountDownLatch latch = new CountDownLatch(1);
                        getUserProfileSameThread(id, new ApiCallback<User>() {
                            @Override
                            public void callback(ApiResult<User> result) {
                                final UserMyProfileResult r = new UserMyProfileResult();
                                r.user = result.result;
                                if (makeBackgroundUpdate) {
                                    update();
                                }

                                // Waits for the own profile as well, so both fields are filled
                                // before the outer latch is released.
                                final CountDownLatch latch2 = new CountDownLatch(1);
                                getMyProfileSameThread(false, new ApiCallback<Profile>() {
                                    @Override
                                    public void callback(ApiResult<Profile> result) {
                                        r.profile = result.result;
                                        latch2.countDown();
                                    }
                                });
                                try {
                                    latch2.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                ApiResult result1 = ApiResult.newInstance(r, result.serverResponseCode, result.serverResponseMessage);
                                res = result1;
                                latch.countDown();
                            }
                        });
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(ApiResult<UserMyProfileResult> result) {
                    if (!returned) {
                        apiCallback.callback(result);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void getUserProfile(final String id, final ApiCallback<User> apiCallback) {
        User user = (User) mMemCache.get(MemCacheKeys.getKey(User.class, id));
        if (user != null) {
            apiCallback.callback(ApiResult.newInstance(user));
        } else {
            new ApiAsyncTask<Void, Void, ApiResult<User>>() {
                ApiResult<User> res;

                @Override
                protected ApiResult<User> doInBackground2(Void... params) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    getUserProfileSameThread(id, new ApiCallback<User>() {
                        @Override
                        public void callback(ApiResult<User> result) {
                            res = result;
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(ApiResult<User> result) {
                    apiCallback.callback(result);
                }
            }.execute();
        }
    }

    @Override
    public void getUsersProfiles(Collection<String> ids, ApiCallback<Collection<User>> apiCallback) {
        getUsersProfiles(ids, false, apiCallback);
    }

    @Override
    public void getUsersProfiles(final Collection<String> ids, final boolean loadFromServer, final ApiCallback<Collection<User>> apiCallback) {
        // A null id is rejected on the caller thread, before any background work starts.
        if (ids.contains(null)) {
            throw new IllegalArgumentException("list of IDs contains null value");
        }

        new ApiAsyncTask<Void, Void, ApiResult<Collection<User>>>() {
            ApiResult<Collection<User>> res;

            @Override
            protected ApiResult<Collection<User>> doInBackground2(Void... params) {
                ApiResult<List<UserModel>> result = getUsersByIdsSameThread(ids, loadFromServer);
                List<UserModel> users = result.result;
                if (users != null) {
                    Collection<User> resUsers = new ArrayList<User>(users.size());
                    for (UserModel user : users) {
                        resUsers.add(userDbToGuiModel(user));
                    }
                    res = ApiResult.newInstance(resUsers, result.serverResponseCode, result.serverResponseMessage);
                } else {
                    res = ApiResult.newInstance(null, result.serverResponseCode, result.serverResponseMessage);
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Collection<User>> result) {
                // The callback is optional here.
                if (apiCallback != null) apiCallback.callback(result);
            }
        }.execute();
    }


    @Override
    public void deleteUser(final ApiCallback<Boolean> apiCallback) {
        FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Block users", "Delete profile"));
        new ApiAsyncTask<Void, Void, Boolean>() {
            boolean res = false;

            private boolean delete() {
                return new Object() {
                    boolean res = false;

                    boolean delete() {

                        final CountDownLatch latch = new CountDownLatch(1);
                        serverApi.deleteUser(new ServerApiCallback<Boolean>() {
                            @Override
                            public void callback(ServerApiResult<Boolean> result) {
                                // A null server result leaves res false, so the deletion counts as
                                // failed.
                                if (result.result != null) {
                                    res = result.result;
                                }
                                latch.countDown();
                            }
                        });
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return res;
                    }
                }.delete();
            }

            @Override
            protected Boolean doInBackground2(Void... params) {
                res = delete();
                // Preferences and the database are wiped only when the server confirmed the
                // deletion.
                if (res) {
                    Prefs.deleteKey("PREFS_CIRCLES_LOADED");
                    Prefs.setProfileActivated(false);
                    Prefs.deleteKey("LAST_RECEIVED_MESSAGE_ID");
                    Prefs.deleteKey("LAST_SEARCH_SEX");
                    Prefs.deleteKey("LAST_SEARCH_AGE_F");
                    Prefs.deleteKey("LAST_SEARCH_AGE_L");
                    Prefs.deleteKey("LAST_SEARCH_ONLINE");
                    Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_LATITUDE");
                    Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_LONGTITUDE");
                    Prefs.deleteKey("LAST_SEARCH_LATITUDE");
                    Prefs.deleteKey("LAST_SEARCH_LONGTITUDE");
                    Prefs.deleteKey("LAST_SEARCH_TIME_FROM_SERVER");
                    Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_TIME_FROM_SERVER");
                    Prefs.clearArray("interests_filter_array");

                    clearDb(true);
                }
                return res;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    /**
     * Pass false when the caller already holds a transaction.
     */
    private void clearDb(boolean inTransaction) {
        LogHelper.i("api", "clear DB");
        if (inTransaction) {
            App.database.beginTransaction();
        }
        String[] tables = Database.getBuilder("ralvavio.db").getTables();
        // user data tables are kept, their relation flags are reset below
        Set<String> dontDelete = new HashSet<>();
        // Table names are compared in the SQL naming form produced by CamelNotationHelper.
        dontDelete.add(CamelNotationHelper.toSQLName(UserModel.class.getSimpleName()));
        dontDelete.add(CamelNotationHelper.toSQLName(PhotoModel.class.getSimpleName()));
        dontDelete.add(CamelNotationHelper.toSQLName(InterestModel.class.getSimpleName()));
        dontDelete.add(CamelNotationHelper.toSQLName(UserInterestModel.class.getSimpleName()));

        for (String t : tables) {
            if (!dontDelete.contains(t)) {
                App.database.execute("DELETE FROM " + t);
            }
        }
        // Every kept user loses its favorite and ban flags, and mutual is reset to -1.
        ContentValues values = new ContentValues();
        values.put("favorite", false);
        values.put("ban", false);
        values.put("mutual", -1);
        App.database.update(CamelNotationHelper.toSQLName(UserModel.class.getSimpleName()), values, null, null);
        if (inTransaction) {
            App.database.setTransactionSuccessful();
            App.database.endTransaction();
        }
        // Cleared last so no cached User with the old flags is served afterwards.
        mMemCache.clear();
    }

    @Override
    public void removeMutual(final String userId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.removeMutual(userId, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

                        if (result.result != null && result.result) {
                            UserModel user = UserModel.findById(userId);
                            try {
                                // A missing local user is created so the reset mutual value is
                                // still stored.
                                if (user == null) {
                                    user = App.activeRecordBase.newEntity(UserModel.class);
                                    user.id = userId;
                                }
                                user.mutual = -1;
                                user.save();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                            latch.countDown();
                            // The cached User is dropped so the next read rebuilds it with the new
                            // mutual value.
                            mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
                            sendBroadcastUsersChanged(user);
                        } else {
                            latch.countDown();
                        }
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void addMutual(String userId, ApiCallback<Boolean> apiCallback) {
        final String finalId = userId;
        new ApiAsyncTask<Void,Void,ApiResult<Boolean>>(){
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // The callback must count the latch down on every path. Otherwise latch.await
                // below blocks this background task indefinitely.
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.addMutual(finalId, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

                        if (result.result != null && result.result) {
                            UserModel user = UserModel.findById(finalId);
                            try {
                                if (user == null) {
                                    user = App.activeRecordBase.newEntity(UserModel.class);
                                    user.id = finalId;
                                }

                                // In the profile sync, 0 and 1 are the mutual values kept as links
                                // and -1 means no link. Here 0 is written locally and the cached
                                // User entry is dropped.
                                user.mutual = 0;

                                user.save();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }

                            // The latch is released before the cache entry is removed and the
                            // broadcast is sent. The waiting task can therefore return while those
                            // steps are still running.
                            latch.countDown();

                            mMemCache.remove(MemCacheKeys.getKey(
                                    User.class, finalId));

                            sendBroadcastUsersChanged(user);
                        } else {
                            latch.countDown();
                        }
                    }
                });

                // If the wait is interrupted, res may still be null, and null is then passed to
                // apiCallback.
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void unblockUser(String userId, ApiCallback<Boolean> apiCallback) {
        final String finalId = userId;
        new ApiAsyncTask<Void,Void,ApiResult<Boolean>>(){
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.unblockUser(finalId, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(
                                result.result, result.jsonCode, result.message);

                        if (result.result != null && result.result){
                            UserModel user = UserModel.findById(finalId);

                            // Only a user already stored locally is updated. No row is created for
                            // an unknown id.
                            if (user != null) {
                                user.ban = false;

                                try {
                                    user.save();
                                } catch (ActiveRecordException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The latch is released and the cache entry dropped whether or not the
                        // server call succeeded.
                        latch.countDown();

                        mMemCache.remove(MemCacheKeys.getKey(
                                User.class, finalId));
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void addImage(InputStream file, String source, ApiCallback<String> apiCallback) {
        final InputStream finalInput = file;
        final String finalSource = source;
        new ApiAsyncTask<Void,Void,ApiResult<String>>(){
            ApiResult<String> res;

            @Override
            protected ApiResult<String> doInBackground2(Void... params) {
                // The stream is first copied to media storage, and the upload reads from that
                // copy. The copy's name is kept in the photo row on success and the file is
                // deleted on failure.
                String fileNameInMediaStorage =
                        MediaStorage.copyFile(finalInput, "jpg");
                InputStream is = MediaStorage.getInputStream(fileNameInMediaStorage);

                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.addImage(is, finalSource,
                        new ServerApiCallback<String>() {

                            // first free notification id in the range 1010..1029
                            int getNotificationId(){
                                // This scans the ids of all stored photos. For example, 1010, 1011
                                // and 1013 in use give 1012. If the read fails, 1010 is returned
                                // even when it is taken.
                                int id = 1010;
                                try {
                                    List<MyPhotoModel> photos = getMyPhotos();

                                    Set<Integer> ids = new HashSet<>();

                                    for (MyPhotoModel photo : photos) {
                                        ids.add(photo.notificationId);
                                    }

                                    while (ids.contains(id))
                                        ++id;

                                    id = Math.min(id, 1029);
                                } catch (ActiveRecordException e) {
                                    e.printStackTrace();
                                }

                                return id;
                            }

                    @Override
                    public void callback(ServerApiResult<String> result) {
                        res = ApiResult.newInstance(
                                result.result, result.jsonCode, result.message);

                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (result.result != null) {
                            // Reading MAX(position) and inserting the new row share one
                            // transaction. For example, photos at positions 0..3 give the new
                            // photo position 4.
                            App.database.beginTransaction();
                            try {
                                Cursor c = App.database.query(
                                        CamelNotationHelper.toSQLName(
                                                MyPhotoModel.class.getSimpleName()), //table
                                        new String[]{ //columns
                                                String.format(Locale.US, "MAX(%s) AS messages_count",
                                                        CamelNotationHelper.toSQLName("position"))
                                        },
                                        null,//where
                                        null
                                );

                                int newPosition = 0;

                                if (c != null){
                                    c.moveToFirst();

                                    newPosition = c.getInt(0) + 1;

                                    c.close();
                                }

                                MyPhotoModel photo =
                                        App.activeRecordBase.newEntity(MyPhotoModel.class);
                                photo.fileNameOnServer = result.result;
                                photo.image = fileNameInMediaStorage;
                                photo.src = finalSource;
                                photo.position = newPosition;
                                photo.uploadTime = System.currentTimeMillis();
                                photo.notificationId = getNotificationId();
                                photo.save();

                                App.database.setTransactionSuccessful();

                                mMemCache.remove(MemCacheKeys.getKey(
                                        Profile.class));

                                ProfileModel profile = ProfileModel.getProfile();

                                if (!TextUtils.isEmpty(profile.name)
                                        && !TextUtils.isEmpty(profile.birthday)
                                        && profile.sex != null){
                                    Prefs.setProfileActivated(true);
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }

                            sendBroadcastMyProfileChanged();

                        } else {
                            // Without a server file name, the local copy is removed and no photo
                            // row is written.
                            MediaStorage.deleteFile(fileNameInMediaStorage);
                        }
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<String> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void removeImage(String imageName, ApiCallback<Boolean> apiCallback) {
        final String finalImageName = imageName;
        new ApiAsyncTask<Void,Void,ApiResult<Boolean>>(){
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);


                serverApi.removeImage(finalImageName, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

                        if (res.result != null && res.result) {
                            App.database.beginTransaction();
                            try {
                                List<MyPhotoModel> photos = getMyPhotos();

                                for (MyPhotoModel photo : photos) {
                                    // A photo is identified by the file name of its server name,
                                    // or of its local image path when it has no server name.
                                    // imageName has to match that file name.
                                    String photoId = photo.fileNameOnServer
                                            != null ? AppUtils.getUrlFileName(photo.fileNameOnServer)
                                                                : AppUtils.getUrlFileName(photo.image);

                                    if (finalImageName.equals(photoId))
                                        photo.delete();
                                }

                                App.database.setTransactionSuccessful();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }

                            mMemCache.remove(MemCacheKeys.getKey(
                                    Profile.class));

                            sendBroadcastMyProfileChanged();
                        }

                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    /**
     * This runs on the caller's thread in one transaction. It replaces the stored profile, photos,
     * interests, social profiles and likes with the server profile, and recomputes the favorite,
     * mutual and ban flags of all users.
     */
    private void saveProfileToDbSameThread(Profile profile){
        if (profile.sex != null){
            // A sex of 0 is reported as "female" and any other non-null value as "male".
            String sex = profile.sex == 0 ? "female" : "male";

            EasyTracker.getTracker().setCustomDimension(2, sex);
        }

        boolean notEmpty = false;

        App.database.beginTransaction();
        ActiveRecordBase arb = App.activeRecordBase;
        try {
            ProfileModel m = ProfileModel.getProfile();
            if (m == null)
                m = arb.newEntity(ProfileModel.class);

            // Heights, weights, figure and the interest and node arrays are assigned after
            // copyFields. The arrays are stored as strings via SQLHelper.arrayToString.
            JsonHelper.copyFields(profile, m, true);

            m.height = profile.height;
            m.weight = profile.weight;
            m.figure = profile.figure;
            m.interests = SQLHelper.arrayToString(profile.interests);
            m.nodes = SQLHelper.arrayToString(profile.nodes);

            m.save();

            List<MyPhotoModel> mainFromPhotos = getMyPhotos();

            MyPhotoModel myPhotoModel = null;

            // Treating missing photos as an empty array keeps the loops and the length check below
            // free of null checks.
            if (profile.photos == null){
                profile.photos = new UserProfilePhoto[0];
            }

            boolean hasNewOne = false;

            List<MyPhotoModel> notDeleted = new ArrayList<>();
            int index = -1;

            Map<String, Integer> notificationsMap = new HashMap<>();

            for (MyPhotoModel photoFromPhotos : mainFromPhotos) {
                ++index;

                // An uploadTime of 0 marks a row that addImage did not create. Rows rebuilt from
                // the server list below never set uploadTime. Such rows only pass their
                // notification id on, keyed by the file name of their image URL.
                if (photoFromPhotos.uploadTime == 0){
                    notificationsMap.put(
                            AppUtils.getUrlFileName(photoFromPhotos.image),
                                                        photoFromPhotos.notificationId);
                    continue;
                }

                boolean found = false;

                for (UserProfilePhoto photoFromServer : profile.photos)
                    if (photoFromServer.url != null && photoFromPhotos.fileNameOnServer.equals(
                            AppUtils.getUrlFileName(
                                    photoFromServer.url))){
                        found = true;
                        break;
                    }

                if (!found) {
                    // uploaded less than two hours ago and not yet returned by the server: keep it
                    if (System.currentTimeMillis() - photoFromPhotos.uploadTime
                            < 7200000L) {
                        notificationsMap.put(
                                photoFromPhotos.fileNameOnServer,
                                                        photoFromPhotos.notificationId);

                        notDeleted.add(photoFromPhotos);

                        // index counts rows in the order getMyPhotos returns them. A pending
                        // upload at index 0 stays first in the rebuilt list. Because it was the
                        // first row added to notDeleted, it is always notDeleted.get(0).
                        if (index == 0)
                            hasNewOne = true;
                    }
                } else {
                    // The server now lists this upload, so the local copy is deleted. Its
                    // notification id is kept under the server file name, which the server photo's
                    // URL maps to.
                    MediaStorage.deleteFile(photoFromPhotos.image);

                    notificationsMap.put(
                            photoFromPhotos.fileNameOnServer,
                                photoFromPhotos.notificationId);
                }
            }

            for (UserProfilePhoto photoFromServer : profile.photos){
                String urlFileName = photoFromServer.url == null ? null :
                        AppUtils.getUrlFileName(photoFromServer.url);

                if (!notificationsMap.containsKey(
                        urlFileName)){
                    // A server photo with no id yet gets the first id from 1010 that is not taken,
                    // capped at 1029. For example, taken values {1010, 1012} give 1011. Once
                    // 1010..1029 are all taken, later photos share 1029.
                    int id = 1010;

                    while (notificationsMap.containsValue(id))
                        ++id;

                    id = Math.min(id, 1029);

                    notificationsMap.put(
                            urlFileName,
                            id);
                }
            }

            // The profile counts as having photos if it has server photos or pending uploads that
            // were kept.
            notEmpty = !notDeleted.isEmpty() || profile.photos.length > 0;

            // All photo rows are deleted and rebuilt in this order: the pending upload that was
            // first (if any), then the server photos in server order, then the other pending
            // uploads. Positions run 0, 1, 2… with no gaps. For example, pending A (first) and B
            // plus three server photos give A=0, the server photos 1..3 and B=4.
            arb.delete(MyPhotoModel.class, null, null);

            int position = 0;

            if (hasNewOne){
                myPhotoModel = notDeleted.get(0);

                notDeleted.remove(0);

                MyPhotoModel myPhotoModelLocal =
                        arb.newEntity(MyPhotoModel.class);

                myPhotoModelLocal.image = myPhotoModel.image;
                myPhotoModelLocal.fileNameOnServer = myPhotoModel.fileNameOnServer;
                myPhotoModelLocal.src = myPhotoModel.src;
                myPhotoModelLocal.position = position;
                myPhotoModelLocal.uploadTime = myPhotoModel.uploadTime;
                myPhotoModelLocal.likesCount = myPhotoModel.likesCount;
                myPhotoModelLocal.likes = myPhotoModel.likes;
                myPhotoModelLocal.notificationId =
                        notificationsMap.get(
                                myPhotoModelLocal.fileNameOnServer);

                ++position;

                myPhotoModelLocal.insert();
            }

            for (UserProfilePhoto photo : profile.photos) {
                MyPhotoModel myPhotoModelLocal =
                        arb.newEntity(MyPhotoModel.class);

                myPhotoModelLocal.image = photo.url;
                myPhotoModelLocal.src = photo.src;
                myPhotoModelLocal.position = position;
                if (photo.likes != null) {
                    myPhotoModelLocal.likesCount = photo.likes.count;
                    myPhotoModelLocal.likes = SQLHelper.arrayToString(photo.likes.users);
                }
                myPhotoModelLocal.notificationId =
                        notificationsMap.get(
                                AppUtils.getUrlFileName(photo.url));
                ++position;
                myPhotoModelLocal.insert();
            }

            for (MyPhotoModel photo : notDeleted){
                MyPhotoModel myPhotoModelLocal =
                        arb.newEntity(MyPhotoModel.class);

                myPhotoModelLocal.image = photo.image;
                myPhotoModelLocal.fileNameOnServer = photo.fileNameOnServer;
                myPhotoModelLocal.src = photo.src;
                myPhotoModelLocal.position = position;
                myPhotoModelLocal.uploadTime = photo.uploadTime;
                myPhotoModelLocal.likesCount = photo.likesCount;
                myPhotoModelLocal.likes = photo.likes;
                myPhotoModelLocal.notificationId =
                        notificationsMap.get(
                                myPhotoModelLocal.fileNameOnServer);
                ++position;

                myPhotoModelLocal.insert();
            }

            // save interests
            arb.delete(MyInterestModel.class, null, null);
            if (profile.interests != null)
                addInterestsToMyProfile(Arrays.asList(profile.interests), false);

            // save Social profiles
            arb.delete(MySocialProfileModel.class, null, null);
            if (profile.social_profiles != null)
                for (SocialProfile socialProfile : profile.social_profiles){
                    MySocialProfileModel m2 = arb.newEntity(MySocialProfileModel.class);
                    JsonHelper.copyFields(socialProfile, m2);
                    m2.insert();
                }

            // save favorite
            List<UserModel> fav = arb.find(UserModel.class,
                    CamelNotationHelper.toSQLName("favorite")+"=\"true\"",
                                                                                    null);
            List<UserModel> mutual = arb.find(UserModel.class,
                    CamelNotationHelper.toSQLName("mutual")+" IN (0, 1)",
                    null);
            List<UserModel> ban = arb.find(UserModel.class,
                    CamelNotationHelper.toSQLName("ban")+"=\"true\"",
                    null);

            // This collects one merged model per user id. Each changed user is broadcast once with
            // its combined favorite, mutual and ban state, even when several lists touched it.
            Map<String, UserModel> changedUsers = new HashMap<>();

            // Every user row is reset (favorite and ban off, mutual -1) before the server lists
            // set the flags again. Any user the server no longer lists ends up cleared.
            ContentValues cv = new ContentValues();
            cv.put("favorite", false);
            cv.put("ban", false);
            cv.put("mutual", -1);
            App.database.update(CamelNotationHelper.toSQLName(
                    UserModel.class.getSimpleName()), cv, null, null);

            if (profile.favorite_users != null)
                for (String favUserId : profile.favorite_users){
                    UserModel user = UserModel.findById(favUserId);
                    if (user == null)
                        user = arb.newEntity(UserModel.class);

                    user.id = favUserId;
                    user.favorite = true;
                    user.save();

                    UserModel oldModel = findUserInList(favUserId, fav);
                    if (oldModel == null) {
                        UserModel favoritedUserModel = changedUsers.get(favUserId);
                        if (favoritedUserModel == null)
                            favoritedUserModel = user;
                        favoritedUserModel.favorite = true;
                        changedUsers.put(favUserId, favoritedUserModel);
                    }
                    else
                        fav.remove(oldModel);
                }

            // Users left in fav were favorites before this sync and are not now.
            for (UserModel user : fav){
                user.favorite = false;
                changedUsers.put(user.id, user);
            }

            if (profile.mutual_users != null)
                for (Profile.MutualUser mutualUser : profile.mutual_users){
                    UserModel user = UserModel.findById(mutualUser.id);

                    if (user == null)
                        user = arb.newEntity(UserModel.class);

                    user.id = mutualUser.id;
                    user.mutual = mutualUser.status;
                    user.save();

                    UserModel oldModel = findUserInList(mutualUser.id, mutual);
                    if (oldModel != null)
                        mutual.remove(oldModel);

                    // An offer that became mutual (or back) is a change too.
                    if (oldModel == null || !oldModel.mutual.equals(mutualUser.status)) {
                        UserModel mutualUserModel = changedUsers.get(mutualUser.id);
                        if (mutualUserModel == null)
                            mutualUserModel = user;
                        mutualUserModel.mutual = mutualUser.status;
                        changedUsers.put(mutualUser.id, mutualUserModel);
                    }
                }

            // Users left in mutual had a link before this sync and are not listed now, so their
            // change is broadcast as -1.
            for (UserModel userModel: mutual){
                UserModel changedUser = changedUsers.get(userModel.id);
                if (changedUser == null)
                    changedUser = userModel;

                changedUser.mutual = - 1;
                changedUsers.put(userModel.id, changedUser);
            }

            if (profile.ban_users != null)
                for (String banUserId : profile.ban_users){
                    UserModel user = clearUserFields(banUserId);
                    if (user == null)
                        user = arb.newEntity(UserModel.class);

                    user.id = banUserId;
                    user.ban = true;
                    user.save();

                    UserModel oldModel = findUserInList(banUserId, ban);
                    if (oldModel == null) {
                        UserModel changedModel = changedUsers.get(banUserId);
                        if (changedModel != null){
                            // The favorite and mutual values set earlier in this sync are carried
                            // onto the ban model. Replacing the map entry therefore does not lose
                            // them from the broadcast.
                            user.favorite = changedModel.favorite;
                            user.mutual = changedModel.mutual;
                        }

                        changedUsers.put(banUserId, user);
                    }
                    else
                        ban.remove(oldModel);

                    // This runs for every banned id on every sync, including users who were
                    // already banned. Their messages and chat are deleted and a removal broadcast
                    // is sent each time.
                    deleteUserMessagesAndChat(banUserId);


                    sendBroarcastUserRemoved(banUserId);
                }

            for (UserModel user : ban){
                UserModel changedUser = changedUsers.get(user.id);
                if (changedUser == null)
                    changedUser = user;
                changedUser.ban = false;
                changedUsers.put(user.id, changedUser);
            }

            // Only users whose flags changed lose their cached User entry.
            for (UserModel user : changedUsers.values())
                mMemCache.remove(MemCacheKeys.getKey(User.class, user.id));

            App.activeRecordBase.delete(MyLikeModel.class, null, null);
            if (profile.likes != null)
                for (String like : profile.likes){
                    MyLikeModel model = App.activeRecordBase.newEntity(MyLikeModel.class);
                    model.object = like;
                    model.save();
                }

            // The change broadcast is sent while the transaction is still open, just before it is
            // marked successful.
            sendBroadcastUsersChanged(changedUsers.values());

            App.database.setTransactionSuccessful();
        }catch (ActiveRecordException e){
            e.printStackTrace();
        } finally {
            App.database.endTransaction();
        }

        // Activation is decided even when the transaction was rolled back. It needs a name, a
        // birthday, a sex and at least one photo.
        if (!TextUtils.isEmpty(profile.name)
                && !TextUtils.isEmpty(profile.birthday)
                && profile.sex != null
                && notEmpty)
            Prefs.setProfileActivated(true);
        else
            Prefs.setProfileActivated(false);
    }

    /**
     * For each value, the first InterestModel with that value is used, or a new one is created.
     * The value is then linked through a new MyInterestModel row. Without checkForDuplication, a
     * value repeated in the input is linked twice.
     */
    private void addInterestsToMyProfile(Iterable<String> interests, boolean checkForDuplication) throws ActiveRecordException {

        Set<Long> interestsInDb = null;

        final ActiveRecordBase arb = App.activeRecordBase;

        if (checkForDuplication) {
            List<MyInterestModel> existingInterests = arb.findAll(MyInterestModel.class);

            interestsInDb = new HashSet<>();

            for (MyInterestModel interest : existingInterests)
                interestsInDb.add(interest.interest_id);
        }

        List<InterestModel> interestModels;

        for (String interest: interests){
            interestModels = arb.findByColumn(InterestModel.class, CamelNotationHelper.toSQLName(
                    "value"),
                    interest);

            InterestModel interestModel;

            if (interestModels.isEmpty()){
                interestModel = arb.newEntity(InterestModel.class);
                interestModel.value = interest;
                interestModel.insert();
            }
            else {
                interestModel = interestModels.get(0);

                // interestsInDb is only built when checkForDuplication is true, and the && keeps
                // it from being read otherwise. A newly created interest can never be a duplicate.
                if (checkForDuplication && interestsInDb.contains(interestModel.getID()))
                    continue;
            }

            MyInterestModel myInterestModel = arb.newEntity(MyInterestModel.class);
            myInterestModel.interest_id = interestModel.getID();

            myInterestModel.insert();
        }
    }

    private void sendBroadcastUsersChanged(Collection<UserModel> users) {
        // Stored models are converted to GUI models before posting, so subscribers never receive
        // UserModel instances.
        List<User> res = new ArrayList<>(users.size());
        for (UserModel userModel : users) {
            res.add(userDbToGuiModel(userModel));
        }
        EventBus.getDefault().post(new UsersChangedEvent(res));
    }

    private void sendBroadcastUsersChanged(UserModel user) {
        ArrayList<UserModel> res = new ArrayList<>();
        res.add(user);
        sendBroadcastUsersChanged(res);
    }

    /**
     * Returns the first user whose id matches, or null. Every user in the list must have a
     * non-null id.
     */
    private UserModel findUserInList(String userId, List<UserModel> list) {
        for (UserModel user : list) {
            if (user.id.equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * A null input gives null. A missing profile, publicFields, appearance, privateFields or dates
     * section leaves the matching fields at their defaults.
     */
    private Profile jsonProfileToProfile(ProfileJson jsonProfile) {
        if(jsonProfile == null) {
            return null;
        }

        Profile res = new Profile();
        res.id = jsonProfile.id;
        res.type = jsonProfile.type;
        res.nodes = jsonProfile.nodes;
        res.lang = jsonProfile.lang;
        res.visible = jsonProfile.visible;

        if (jsonProfile.profile != null) {

            if(jsonProfile.profile.publicFields != null) {
                res.name = jsonProfile.profile.publicFields.name;
                res.sex = jsonProfile.profile.publicFields.sex;
                res.birthday = jsonProfile.profile.publicFields.birthday;
                res.photos = jsonProfile.profile.publicFields.photos;
                res.about = jsonProfile.profile.publicFields.about;
                res.status = jsonProfile.profile.publicFields.status;
                res.interests = jsonProfile.profile.publicFields.interests;
                res.profession = jsonProfile.profile.publicFields.profession;
                res.city = jsonProfile.profile.publicFields.city;
                if (jsonProfile.profile.publicFields.appearance != null) {
                    res.height = jsonProfile.profile.publicFields.appearance.height;
                    res.weight = jsonProfile.profile.publicFields.appearance.weight;
                    res.figure = jsonProfile.profile.publicFields.appearance.figure;
                }
            }

            if (jsonProfile.profile.privateFields != null) {
                res.favorite_users = jsonProfile.profile.privateFields.favorite_users;
                res.ban_users = jsonProfile.profile.privateFields.ban_users;
                res.mutual_users = jsonProfile.profile.privateFields.mutual_users;
                res.social_profiles = jsonProfile.profile.privateFields.social_profiles;
                res.likes = jsonProfile.profile.privateFields.likes;
            }

            if (jsonProfile.profile.dates != null) {
                res.date_last_activity = jsonProfile.profile.dates.date_last_activity;
                res.date_last_access = jsonProfile.profile.dates.date_last_access;
                res.date_mod = jsonProfile.profile.dates.date_mod;
            }

            res.filter = jsonProfile.profile.filter;
        }

        return res;
    }

    /**
     * Runs on the calling thread. fromServer skips both the memory cache and the stored profile.
     * Otherwise the memory cache is tried first, then the stored profile, then the server.
     */
    private void getMyProfileSameThread(boolean fromServer, final ApiCallback<Profile> apiCallback) {
        boolean load = true;

        if (!fromServer) {
            Profile profile = (Profile) mMemCache.get(MemCacheKeys.getKey(Profile.class));
            if (profile != null) {
                load = false;
                if (apiCallback != null) {
                    apiCallback.callback(ApiResult.newInstance(profile));
                }
            }
        }

        if (load) {
            final ProfileModel profile = ProfileModel.getProfile();
            final ActiveRecordBase arb = App.activeRecordBase;

            if (profile != null && !fromServer) {
                Profile res = new Profile();
                profile.exportFields(res);
                try {
                    List<MyPhotoModel> photos = getMyPhotos();
                    res.photos = new UserProfilePhoto[photos.size()];
                    for (int i = 0, n = photos.size(); i < n; i++) {
                        MyPhotoModel p = photos.get(i);
                        UserProfilePhoto pm = new UserProfilePhoto();
                        pm.url = p.image;
                        pm.src = p.src;
                        pm.fileNameOnServer = p.fileNameOnServer;
                        pm.likes = new UserProfilePhoto.Likes();
                        pm.likes.count = p.likesCount;
                        pm.likes.users = SQLHelper.stringToArray(p.likes);
                        res.photos[i] = pm;
                    }

                    List<MyInterestModel> interests = arb.findAll(MyInterestModel.class);
                    res.interests = new String[interests.size()];
                    for (int i = 0, n = interests.size(); i < n; i++) {
                        // Each stored interest id is resolved to its text. The result is used
                        // without a null check.
                        InterestModel interest = arb.findByID(InterestModel.class, interests.get(i).interest_id);
                        res.interests[i] = interest.value;
                    }

                    List<MySocialProfileModel> socialProfiles = arb.findAll(MySocialProfileModel.class);
                    res.social_profiles = new SocialProfile[socialProfiles.size()];
                    for (int i = 0, n = socialProfiles.size(); i < n; i++) {
                        SocialProfile sp = new SocialProfile();
                        JsonHelper.copyFields(socialProfiles.get(i), sp);
                        res.social_profiles[i] = sp;
                    }

                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                }

                mMemCache.put(MemCacheKeys.getKey(Profile.class), res);

                if (apiCallback != null) {
                    apiCallback.callback(ApiResult.newInstance(res));
                }
            } else {
                serverApi.getMyProfile(new ServerApiCallback<ProfileJson>() {
                    @Override
                    public void callback(ServerApiResult<ProfileJson> result) {
                        // Cache, database and broadcast are updated only when a profile came back.
                        // On failure the callback still receives null with the server's code and
                        // message.
                        Profile prof = jsonProfileToProfile(result.result);
                        if (prof != null) {
                            saveProfileToDbSameThread(prof);
                            mMemCache.put(MemCacheKeys.getKey(Profile.class), prof);
                            sendBroadcastMyProfileChanged();
                        }

                        if (apiCallback != null) {
                            apiCallback.callback(ApiResult.newInstance(prof, result.jsonCode, result.message));
                        }
                    }
                });
            }

        }
    }

    private List<MyPhotoModel> getMyPhotos() throws ActiveRecordException {
        List<MyPhotoModel> photos = App.activeRecordBase.find(MyPhotoModel.class, false, null, null, null, null, CamelNotationHelper.toSQLName("position"), null);

        // Positions are not filled in: order by id instead
        if (photos.size() > 1 && photos.get(1).position == 0) {
            Collections.sort(photos, new Comparator<MyPhotoModel>() {
                @Override
                public int compare(MyPhotoModel lhs, MyPhotoModel rhs) {
                    // Compares by sign instead of returning (int) d, which could truncate a long
                    // difference and flip the order.
                    long d = lhs.getID() - rhs.getID();
                    if (d > 0) {
                        return 1;
                    }else if (d < 0) {
                        return -1;
                    }else {
                        return 0;
                    }
                }
            });
        }
        return photos;
    }

    @Override
    public void getMyProfile(ApiCallback<Profile> apiCallback) {
        getMyProfile(false, apiCallback);
    }

    @Override
    public void getMyProfile(final boolean fromServer, final ApiCallback<Profile> apiCallback) {
        boolean load = true;

        if (!fromServer) {
            Profile profile = (Profile) mMemCache.get(MemCacheKeys.getKey(Profile.class));
            if (profile != null) {
                load = false;
                if (apiCallback != null) {
                    apiCallback.callback(ApiResult.newInstance(profile));
                }
            }
        }
        // A cache hit was already delivered synchronously on the caller's thread. Otherwise the
        // result arrives later through onPostExecute.
        if (load) {
            new ApiAsyncTask<Void, Void, ApiResult<Profile>>() {

                ApiResult<Profile> res;

                @Override
                protected ApiResult<Profile> doInBackground2(Void... params) {
                    // The latch turns the callback into a blocking call inside the background
                    // thread, so res is read only after it is set.
                    final CountDownLatch latch = new CountDownLatch(1);
                    getMyProfileSameThread(fromServer, new ApiCallback<Profile>() {
                        @Override
                        public void callback(ApiResult<Profile> result) {
                            res = result;
                            latch.countDown();
                        }
                    });
                    try {
                        // An interrupt ends the wait early, and res may then still be null.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(ApiResult<Profile> result) {
                    if (apiCallback != null) {
                        apiCallback.callback(result);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void saveMyProfile(final Profile profile, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.saveMyProfile(profile, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        // Set on failure too, so the caller gets the server's code and message.
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

                        if (result.result != null && result.result) {
                            // Cleared before and after the database save, so the next getMyProfile
                            // rebuilds the profile from the stored row instead of a stale cached
                            // copy.
                            mMemCache.remove(MemCacheKeys.getKey(Profile.class));

                            if (profile.sex != null) {
                                // 0 maps to "female" and any other value to "male". A null sex
                                // leaves the dimension untouched.
                                String s = profile.sex == 0 ? "female" : "male";
                                EasyTracker.getTracker().setCustomDimension(2, s);
                            }

                            ProfileModel p = ProfileModel.getProfile();
                            p.copyProfileFields(profile);
                            try {
                                p.save();
                                mMemCache.remove(MemCacheKeys.getKey(Profile.class));
                                sendBroadcastMyProfileChanged();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                        }

                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void sendC2dmRegistrationIdToServer(final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.sendC2dmRegistrationIdToServer(new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                // No null check here, so this method needs a non-null callback.
                apiCallback.callback(result);
            }

        }.execute();
    }

    // Поддерживает список чатов
    private void registerChatActivity(final List<String> usersIds, final boolean doInTransaction) {

        new Object() {
            private ChatModel getChat(List<ChatModel> chats, String userId) {
                for (ChatModel chat : chats) {
                    if (userId.equals(chat.user_id)) {
                        return chat;
                    }
                }
                return null;
            }

            public void doIt() {
                // Taken once so every user in this call gets the same activity time.
                long time = System.currentTimeMillis();

                if (doInTransaction) {
                    App.database.beginTransaction();
                }

                try {
                    // Only chats loaded here take part in the trim below. Chats created in the
                    // loop are saved but are not in this list.
                    List<ChatModel> list = App.activeRecordBase.find(ChatModel.class, false, null, null, null, null, CamelNotationHelper.toSQLName("lastDateActivity"), null);

                    for (String id : usersIds) {
                        ChatModel chat = getChat(list, id);
                        if (chat == null) {
                            chat = App.activeRecordBase.newEntity(ChatModel.class);
                            chat.user_id = id;
                        }
                        chat.lastDateActivity = time;
                        chat.save();
                    }

                    // Удаляем старые чаты, оставляем 5 верхних
                    Collections.sort(list, new Comparator<ChatModel>() {
                        @Override
                        public int compare(ChatModel lhs, ChatModel rhs) {
                            return lhs.lastDateActivity < rhs.lastDateActivity ? -1 : (lhs.lastDateActivity > rhs.lastDateActivity ? 1 : 0);
                        }
                    });
                    while (list.size() > 5) {
                        ChatModel c = list.get(0);
                        c.delete();
                        list.remove(0);
                    }

                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                }

                // The exception is caught above, so the transaction is always marked successful
                // and whatever was saved before a failure is committed.
                if (doInTransaction) {
                    App.database.setTransactionSuccessful();
                    App.database.endTransaction();
                }
            }
        }.doIt();
    }

    private void copyMediaFileToPublicLocation(MessageModel message, String fileInMediaStorage) {
        // The copy goes to a new unique name in the directory for this message type. If the copy
        // fails, the message is left unchanged.
        String publicFile = FileHelper.getResourceDir(message.type) + "/" + FileHelper.getUniqueFileName() + "." + FileHelper.getExtension(message.src);
        if (FileHelper.copy(MediaStorage.getFilePath(fileInMediaStorage), publicFile)){
            message.localMediaUri = publicFile;
            try {
                message.save();
            } catch (ActiveRecordException e) {
                // Undoes the in-memory path when the save fails, so the object matches what is
                // stored.
                message.localMediaUri = null;
                e.printStackTrace();
            }
        }
    }

    // Загружает медиафайлы сообщений на сервер и заменяет локальные пути серверными
    private void sendMediaFilesToServer(List<MessageModel> messages) {
        List<String> userIds = new ArrayList<>();
        for (Iterator<MessageModel> iterator = messages.iterator(); iterator.hasNext();) {
            final MessageModel message = iterator.next();
            if (message.type.equals("audio") && message.mediaStoredInMediaStorage) {
                final String src = message.src;
                InputStream file1 = null;
                try {
                    // Audio is opened from message.src as a plain file path, not through
                    // MediaStorage like the image and add_feed branches. A missing file drops the
                    // message from the list.
                    file1 = new FileInputStream(message.src);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                final InputStream file = file1;

                if (file == null) {
                    iterator.remove();
                    continue;
                }
                final String ext = FileHelper.getExtension(message.src);

                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.saveMediaAudio(file, ext, new ServerApiCallback<MediaFile>() {
                    @Override
                    public void callback(ServerApiResult<MediaFile> result) {
                        try {
                            file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        LogHelper.d("api", "savemedia result = " + result.result + "  " + ext);
                        if (result.result != null) {
                            message.mediaStoredInMediaStorage = false;

                            // Keeps the original local path so playback can still use the local
                            // file once src points at the server.
                            message.localMediaUri = message.src;

                            message.src = result.result.url;
                            try {
                                message.save();
                                userIds.add(message.to_id);
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                                iterator.remove();
                            }
                        }else{
                            iterator.remove();
                        }

                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else if (message.type.equals("image") && message.pre == null) {
                final String fileName = message.src;
                InputStream file = MediaStorage.getInputStream(message.src);
                if (file == null) {
                    iterator.remove();
                    continue;
                }

                final String ext = FileHelper.getExtension(message.src);

                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.saveMediaImage(file, ext, new ServerApiCallback<MediaFile>() {
                    @Override
                    public void callback(ServerApiResult<MediaFile> result) {
                        try {
                            file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        LogHelper.d("api", "savemedia result = " + result.result + "  " + ext);
                        if (result.result != null) {
                            message.mediaStoredInMediaStorage = false;
                            message.pre = result.result.preview;
                            message.src = result.result.url;
                            message.bytes = result.result.size;
                            try {
                                message.save();
                                userIds.add(message.to_id);
                                // Order matters: the copy reads the file from media storage, so it
                                // must run before deleteFile. By now message.src holds the server
                                // URL, so the public copy takes its extension from that URL.
                                copyMediaFileToPublicLocation(message, fileName);
                                MediaStorage.deleteFile(fileName);
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                                iterator.remove();
                            }
                        }else{
                            iterator.remove();
                        }

                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }else if (message.type.equals("add_feed") && message.mediaStoredInMediaStorage && message.url != null) {
                LogHelper.i("-TAG-", "sending media " + message.url);
                final String fileName = message.url;
                InputStream file = MediaStorage.getInputStream(fileName);
                if (file == null) {
                    iterator.remove();
                    continue;
                }

                final String ext = FileHelper.getExtension(fileName);

                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.addImageUp(file, fileName, new ServerApiCallback<String>() {
                    // NOTE: заодно обновим пост в фидах (заменим локальный путь на серверный)
                    @Override
                    public void callback(ServerApiResult<String> result) {
                        try {
                            file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        LogHelper.d("api", "saved wall image result = " + result.result + "  " + ext);
                        if (result.result != null) {
                            message.mediaStoredInMediaStorage = false;
                            message.url = result.result;

                            try {
                                message.save();
                                MediaStorage.deleteFile(fileName);
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                                iterator.remove();
                            }

                            // The feed row whose mid equals message.uid gets the server path. This
                            // update runs whether or not message.save above succeeded.
                            ContentValues values = new ContentValues();
                            values.put(CamelNotationHelper.toSQLName("fdata_photo"), result.result);
                            App.database.update(CamelNotationHelper.toSQLName(FeedModel.class.getSimpleName()), values,
                                    CamelNotationHelper.toSQLName("mid")+"=?", new String[]{message.uid});
                        }else{
                            iterator.remove();
                        }

                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        for (String id : userIds) {
            EventBus.getDefault().post(new MessageMediaFileUploadedEvent(id));
        }
    }

    /**
     * A message without a gift leaves the model untouched.
     */
    private void giftRestToModel(GiftRestMessage rm, MessageModel message) {
        if (rm.gift != null) {
            message.privateGift = rm.gift.privateGift;
            message.gift_id = rm.gift.gift_id;
            message.comment = rm.gift.comment;
            message.url = rm.gift.url;
        }
    }

    // ============================================== сообщения =====================================


    /*
       возвращает количество полученных посланий
     */
    private int proccessMessages(List<RestMessage> messages, boolean updateLastId) {

        final ProfileModel profile = ProfileModel.getProfile();

        // Per-call state lives in this anonymous object so the helper methods can share it. It is
        // run once through proccess() right away.
        return new Object() {

            private boolean loadMyProfile = false;

            UserProfileSaver userProfileSaver = new UserProfileSaver();


            List<String> circlesToUpdate = new ArrayList<String>();
            int newMessagesCount = 0;

            // Only these types go through the chat path. Any other type is handled by
            // processIfNotMessage alone or ignored. None of them overlaps a type handled there, so
            // each message takes one path.
            boolean knownMessageType(String type) {
                if (type == null)
                    return false;
                if (type.equals("text") || type.equals("image") || type.equals("location") || type.equals("delivery_notification")
                        || type.equals("gift") || type.equals("system") || type.equals("contact") || type.equals("chat_error")
                        || type.equals("audio"))
                    return true;
                return false;
            }

            void processIfNotMessage(RestMessage restMessage) {
                if (restMessage.type.equals("public_profile")) {
                    UserProfileRestMessage profileRestMessage = (UserProfileRestMessage) restMessage;
                    if (profileRestMessage.profile == null)
                        return;
                    try {
                        userProfileSaver.saveUserProfileToDB(profileRestMessage.profile, null, false);
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (restMessage.type.equals("private_profile")) {
                    MyProfileRestMessage profileRestMessage = (MyProfileRestMessage) restMessage;
                    if (profileRestMessage.profile == null)
                        return;
                    // Our own profile is saved to the database, then cached, and only then
                    // broadcast, so listeners read the new copy.
                    Profile prof = jsonProfileToProfile(profileRestMessage.profile);
                    if (prof != null) {
                        saveProfileToDbSameThread(prof);
                        mMemCache.put(MemCacheKeys.getKey(Profile.class), prof);
                        sendBroadcastMyProfileChanged();
                    }
                    return;
                }
                if (restMessage.type.equals("update_profile")) {

                    UpdateProfileRestMessage updateProfileRestMessage = (UpdateProfileRestMessage) restMessage;

                    if (updateProfileRestMessage.users == null)
                        return;

                    for (UpdateProfileRestMessage.UpdateProfileMessageData userVersion : updateProfileRestMessage.users) {
                        if (userVersion.userId == null || userVersion.version == null)
                            continue;
                        // Our own id in update_profile is not saved as a user row. Instead our own
                        // profile is reloaded once after the batch, however many entries name us.
                        if (TextUtils.equals(profile.id, userVersion.userId)) {
                            loadMyProfile = true;
                            continue;
                        }
                        try {
                            // Only the id and version are known from this message.
                            UserProfile user = new UserProfile();
                            user.id = userVersion.userId;
                            user.version = userVersion.version;
                            userProfileSaver.saveUserProfileToDB(user, null, false);
                        } catch (ActiveRecordException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                // Circle ids from every update_circle message in the batch are collected and
                // handed to sHandler in one message at the end.
                if (restMessage.type.equals("update_circle")) {
                    UpdateCirclesRestMessage updateCirclesRestMessage = (UpdateCirclesRestMessage) restMessage;
                    if (updateCirclesRestMessage.circles == null)
                        return;
                    circlesToUpdate.addAll(updateCirclesRestMessage.circles);
                    return;
                }
                if (restMessage.type.equals("info")) {
                    InfoRestMessage infoRestMessage = (InfoRestMessage) restMessage;
                    Notifications.showInfoNotification(infoRestMessage.text);
                    return;
                }
                if (restMessage.type.equals("profile_photo_like_notification")) {
                    ProfilePhotoLikeNotificationRestMessage likeRestMessage = (ProfilePhotoLikeNotificationRestMessage) restMessage;
                    // событие пришло без получателя, отправителя или информации о фотографии - игнорируем
                    if (!TextUtils.equals(restMessage.to_id, profile.id) || restMessage.from_id == null || likeRestMessage.photo == null)
                        return;
                    try {
                        // найдем нашу фотографию, для которой это событие пришло
                        List<MyPhotoModel> photos = getMyPhotos();
                        for (MyPhotoModel dbPhoto : photos) {
                            // Photos are matched on the file-name part of the stored image URL.
                            // Only the first match is handled.
                            if (dbPhoto.image != null && TextUtils.equals(AppUtils.getUrlFileName(dbPhoto.image), likeRestMessage.photo.file)) {
                                // Like fields are overwritten only when likes are present, but the
                                // photo is saved either way.
                                if (likeRestMessage.photo.likes != null) {
                                    dbPhoto.likesCount = likeRestMessage.photo.likes.count;
                                    dbPhoto.likes = SQLHelper.arrayToString(likeRestMessage.photo.likes.users);
                                }
                                dbPhoto.save();

                                // The sender's profile is loaded on this thread. Without it, the
                                // notification is skipped.
                                User user = getUserProfileSameThread(restMessage.from_id).result;
                                if (user != null) {
                                    UserProfilePhoto photo = new UserProfilePhoto();
                                    photo.likes = likeRestMessage.photo.likes;
                                    photo.src = dbPhoto.src;
                                    photo.url = dbPhoto.image;

                                    Notifications.showPhotoLikeNotification(photo, user, dbPhoto.notificationId, profile.id);
                                }
                                break;
                            }
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }

                    return;
                }
                if (restMessage.type.equals("feed_like_notification")) {
                    FeedLikeNotificationRestMessage likeRestMessage = (FeedLikeNotificationRestMessage) restMessage;
                    // событие пришло без получателя, отправителя или информации о посте - игнорируем
                    if (!TextUtils.equals(restMessage.to_id, profile.id) || restMessage.from_id == null || likeRestMessage.feed == null)
                        return;
                    try {
                        // найдем наш пост, для которого это событие пришло
                        List<FeedModel> feeds = App.activeRecordBase.find(FeedModel.class,
                                CamelNotationHelper.toSQLName("mid") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?",
                                new String[]{likeRestMessage.feed.mid, "true"});
                        // Only the first post on the personal wall with this mid is handled.
                        for (FeedModel dbFeedItem : feeds) {
                            if (likeRestMessage.feed.likes != null) {
                                dbFeedItem.likesCount = likeRestMessage.feed.likes.count;
                                dbFeedItem.likes = SQLHelper.arrayToString(likeRestMessage.feed.likes.users);
                            }
                            dbFeedItem.save();

                            User user = getUserProfileSameThread(restMessage.from_id).result;
                            if (user != null)
                                Notifications.showFeedLikeNotification(dbFeedItem, user);

                            break;
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }

                    return;
                }
                if (restMessage.type.equals("comment_notification") || restMessage.type.equals("comment_reply_notification")) {
                    FeedCommentNotificationRestMessage commentRestMessage = (FeedCommentNotificationRestMessage) restMessage;
                    // событие пришло без получателя, отправителя или информации о посте - игнорируем
                    if (!TextUtils.equals(restMessage.to_id, profile.id) || restMessage.from_id == null || commentRestMessage.feed == null || commentRestMessage.feed.mid == null)
                        return;
                    try {
                        // найдем наш пост, для которого это событие пришло
                        List<FeedModel> feeds = App.activeRecordBase.find(FeedModel.class,
                                CamelNotationHelper.toSQLName("mid") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?",
                                new String[]{commentRestMessage.feed.mid, "true"});
                        // Only the first matching post gets a notification.
                        for (FeedModel dbFeedItem : feeds) {
                            User user = getUserProfileSameThread(restMessage.from_id).result;
                            if (user != null)
                                Notifications.showFeedCommentNotification(dbFeedItem, user);

                            break;
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }

                    return;
                }

                if (restMessage.type.equals("update_feed")) {
                    WallRestMessage wallRestMessage = (WallRestMessage) restMessage;
                    try {
                        List<FeedModel> list = App.activeRecordBase.find(FeedModel.class,
                                CamelNotationHelper.toSQLName("mid") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?",
                                new String[]{wallRestMessage.mid, "true"});
                        // WallUpdatedEvent is posted only when this mid is not yet on the personal
                        // wall. Posts that are already stored raise no event.
                        if (list.isEmpty())
                            EventBus.getDefault().post(new WallUpdatedEvent());
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (restMessage.type.equals("delete_my_feed")) {
                    WallRestMessage wallRestMessage = (WallRestMessage) restMessage;
                    // This deletes straight from the table named after FeedModel, inside the open
                    // transaction.
                    App.database.delete(CamelNotationHelper.toSQLName(FeedModel.class.getSimpleName()), CamelNotationHelper.toSQLName("mid") + " = ?",
                            new String[]{wallRestMessage.mid});
                    return;
                }
            }

            int proccess() {
                // The timestamp is set when processing starts, even for an empty list.
                mLastTimeMessagesUpdated = System.currentTimeMillis();
                // Senders of like and comment notifications are loaded first: loading one inside
                // the transaction below would wait forever for it to end to save the profile.
                for (RestMessage m : messages) {
                    if (m.from_id != null && m.type != null && m.type.matches("(profile_photo|feed)_like_notification|comment(_reply)?_notification"))
                        getUserProfileSameThread(m.from_id);
                }
                // The transaction spans the message loop and the error-message deletions. The loop's
                // own broadcasts and the like and comment notifications run inside it (their senders
                // read by getUserProfileSameThread, loaded above); the arrival events, the
                // new-messages notification and the gift and profile loads run after endTransaction.
                App.database.beginTransaction();

                final Set<String> users = new HashSet<String>();
                final Set<String> fromUsers = new HashSet<String>();
                // Starting from the stored cursor means a batch without any uid writes the same
                // value back.
                String lastMessageId = Prefs.getStringProperty("LAST_RECEIVED_MESSAGE_ID");
                Set<String> usersForGifts = new HashSet<String>();

                // список uid'ов сообщений, которые после обработки нужно удалить, т.к. сервер сообщил об ошибке
                List<String> uidsToDelete = new LinkedList<String>();

                for (RestMessage restMessage : messages) {
                    if (restMessage.uid != null)
                        lastMessageId = restMessage.uid;
                    processIfNotMessage(restMessage);
                    if (knownMessageType(restMessage.type)) {

                        // The notification names our sent message through message_id. That message
                        // gets status 2 (delivered), and a delivered gift triggers a gift reload
                        // for its recipient.
                        if (restMessage.type.equals("delivery_notification")) {
                            try {
                                LogHelper.i("- TAG -", "Message delivered:" + restMessage.message_id);
                                List<MessageModel> list = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), restMessage.message_id);
                                if (!list.isEmpty()) {
                                    MessageModel m = list.get(0);
                                    m.delivery_status = 2;
                                    m.save();
                                    sendBroadcastMessageStatusChanged(m.getID(), m.delivery_status);

                                    // The gifts collected here are loaded and broadcast once per
                                    // batch, after the transaction.
                                    if (m.type.equals("gift"))
                                        usersForGifts.add(m.to_id);
                                    LogHelper.i("api", "delivered " + restMessage.message_id + " " + m.body);
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                        } else {

                            // иногда приходят битые сообщения от сервера, где from_id == to_id
                            if (restMessage.from_id.equals(restMessage.to_id)) {
                                LogHelper.e("api", "server response from_id == to_id == " + restMessage.from_id);
                                // lastMessageId has already passed this message, so it is not
                                // fetched again.
                                continue;
                            }

                            if (restMessage.type.equals("gift"))
                                usersForGifts.add(restMessage.to_id);

                            try {
                                List<MessageModel> list;

                                list = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), restMessage.uid);
                                // A message already stored under this uid is updated in place. It
                                // adds no user, no notification and no count, so refetched batches
                                // stay silent.
                                if (!list.isEmpty()) {
                                    MessageModel m = list.get(0);
                                    // Status only moves from 0 to 1 here. A message already marked
                                    // 2 (delivered) is not set back.
                                    if (m.delivery_status == 0) {
                                        m.delivery_status = 1; // Отправлено, но не доставлено (на момент получения сообщения)
                                        sendBroadcastMessageStatusChanged(m.getID(), m.delivery_status);
                                    }
                                    JsonHelper.copyFields(restMessage, m);
                                    if (restMessage.type.equals("gift"))
                                        giftRestToModel((GiftRestMessage) restMessage, m);
                                    m.save();
                                } else if (TextUtils.equals(restMessage.from_id, profile.id) || TextUtils.equals(restMessage.to_id, profile.id)) {

                                    // flag for skipping error messages that were already recived
                                    boolean repeatedError = false;

                                    // если получили сообщение об ошибке чата и этой ошибки у нас в таблице message нет
                                    // то сохраним ее,
                                    // если же ошибка у нас уже есть - прекратим обрабатывать такое сообщение
                                    if ("chat_error".equals((restMessage.type))) {
                                        // ищем уже обработанное сообщение с такой же ошибкой по message_id
                                        String where = CamelNotationHelper.toSQLName("type") + "=\"chat_error\"";
                                        where += " AND " + CamelNotationHelper.toSQLName("message_id") + "=?";
                                        List<MessageModel> errors = App.activeRecordBase.find(MessageModel.class, where,
                                                new String[]{String.valueOf(restMessage.message_id)});

                                        // если у нас уже есть такая ошибка - прекратим обрабатывать остальное
                                        if (!errors.isEmpty())
                                            repeatedError = true;
                                    }

                                    if (!repeatedError) {
                                        // Incoming messages add the sender to both users and
                                        // fromUsers. Outgoing ones add the recipient to users
                                        // only, so they get the profile check and trimming but no
                                        // notification.
                                        if (!restMessage.from_id.equals(profile.id)) {
                                            if (!restMessage.from_id.isEmpty()) {
                                                users.add(restMessage.from_id);
                                                fromUsers.add(restMessage.from_id);
                                            }

                                            // отдельно отслеживаем входящие сообщения от teamboat
                                            if (TextUtils.equals(restMessage.from_id, Consts.TEAM_BOT_ID))
                                                FlurryAgent.logEvent("Chat teamboat", AppUtils.getFlurryMap("Resieve a message", AppUtils.getFlurryGender(profile.sex)));
                                        } else {
                                            if (!restMessage.to_id.isEmpty())
                                                users.add(restMessage.to_id);
                                        }

                                        MessageModel dbMessage = App.activeRecordBase.newEntity(MessageModel.class);

                                        dbMessage.chatMessage = true;
                                        JsonHelper.copyFields(restMessage, dbMessage);
                                        if (restMessage.type.equals("gift"))
                                            giftRestToModel((GiftRestMessage) restMessage, dbMessage);
                                        if (!restMessage.from_id.equals(profile.id))
                                            dbMessage.is_new = true;
                                        else
                                            dbMessage.is_new = false;

                                        // Outgoing messages take their status from is_read: read
                                        // means 2, otherwise 1. Incoming ones keep whatever
                                        // copyFields set.
                                        if (restMessage.from_id.equals(profile.id))
                                            if (restMessage.is_read)
                                                dbMessage.delivery_status = 2; // Доставлено
                                            else
                                                dbMessage.delivery_status = 1; // Отправлено, но не доставлено (на момент получения сообщения)

                                        dbMessage.save();
                                        // Counts only newly inserted rows, chat_error rows
                                        // included. This is the method's return value.
                                        newMessagesCount++;

                                        // A new chat_error row is kept, and it marks this error as
                                        // seen for later batches. The message it refers to (uid
                                        // equal to its message_id) is deleted after the loop.
                                        if ("chat_error".equals((restMessage.type)) && restMessage.message_id != null) {
                                            uidsToDelete.add(restMessage.message_id);
                                        }
                                    }
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }


                // удаление полученных сообщений об ошибке, если они есть
                for (String uid : uidsToDelete) {
                    // Only the first row with this uid is deleted.
                    try {
                        List<MessageModel> messagesWithId = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), uid);
                        if (!messagesWithId.isEmpty()) {
                            messagesWithId.get(0).delete();
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }
                }


                App.database.setTransactionSuccessful();

                App.database.endTransaction();


                // The read cursor moves here only when the batch stored no chat message from or to
                // another user. Otherwise it moves only after every such user's profile has loaded
                // (see below). That way messages are fetched again while a sender's profile is
                // still missing.
                if (users.isEmpty() && updateLastId) {
                    Prefs.addStringProperty("LAST_RECEIVED_MESSAGE_ID", lastMessageId);
                }


                // The new-message count is cached twice: here, and again after messages of unknown
                // users are deleted, so the final value leaves those out.
                mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), getNewMessagesCountInternal());

                List<UserModel> dbsUsers = getUsersByIdsSameThread(users, false).result;
                List<UserModel> dbUsers = new ArrayList<>();
                if (dbsUsers != null) {
                    boolean allLoaded = true;
                    for (UserModel user : dbsUsers) {
                        if (user.m_notLoadedProfile)
                            allLoaded = false;
                        else
                            dbUsers.add(user);
                    }
                    // If any user still has m_notLoadedProfile set, the cursor stays put and the
                    // batch comes back on the next fetch. Messages already stored are then found
                    // by uid and updated, not inserted twice.
                    if (allLoaded && updateLastId) {

                        Prefs.addStringProperty("LAST_RECEIVED_MESSAGE_ID", lastMessageId);
                    }
                } else {
                    for (String id : users) {
                        UserModel user = UserModel.findById(id);
                        if (user != null) dbUsers.add(user);
                    }
                    // если не смогли получить список из сервера то мы не двигаем курсор
                }

                for (UserModel user : dbUsers) {
                    // The cached User entry is dropped so the next read reflects the new messages.
                    mMemCache.remove(MemCacheKeys.getKey(User.class, user.id));
                    int messageNumber = getNewMessagesCount(user.id);
                    EventBus.getDefault().post(new MessagesArrivedEvent(user.id, messageNumber));
                    // Old messages are trimmed after the arrival event has been posted.
                    deleteUserMessagesIfMoreThenShouldBe(user.id);
                }

                if (!usersForGifts.isEmpty()) {
                    LogHelper.i("api", "load gifts " + usersForGifts);
                    loadGifts(usersForGifts);
                    sendBroadcastGiftsChaged(usersForGifts);
                }

                List<String> ids = new ArrayList<>();
                for (UserModel user : dbUsers) {
                    ids.add(user.id);
                }
                // Chat activity is registered only for users whose profiles loaded.
                registerChatActivity(ids, true);

                for (String id : users) {
                    boolean inDb = false;
                    for (UserModel u : dbUsers) {
                        if (u.id.equals(id)) {
                            inDb = true;
                            break;
                        }
                    }
                    // Users whose profile could not be loaded, or is still marked not loaded, lose
                    // all their messages in both directions. They are also dropped from fromUsers,
                    // so they never cause a notification.
                    if (!inDb) {
                        fromUsers.remove(id);
                        // мы не смогли получить данные о пользователе - удаляем его сообщения
                        String where = String.format(Locale.US, "%s = ? OR %s = ?", CamelNotationHelper.toSQLName("from_id"), CamelNotationHelper.toSQLName("to_id"));
                        try {
                            App.activeRecordBase.delete(MessageModel.class, where, new String[]{id, id});
                        } catch (ActiveRecordException e) {
                            e.printStackTrace();
                        }
                    }
                }

                mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), getNewMessagesCountInternal());

                if (!fromUsers.isEmpty()) {
                    LogHelper.i("api", "before sending notification chatCurrentUser = [" + chatCurrentUser + "]");
                    // With the latest-messages screen open, only a sound plays. Otherwise the
                    // notification is skipped only when a single user sent messages and that
                    // user's chat is open. For example, fromUsers {A} with chatCurrentUser A gives
                    // nothing, while {A, B} always notifies.
                    if ("CHAT_LATEST_MESSAGES".equals(chatCurrentUser))
                        Notifications.makeSound();
                    else {
                        // HashSet order is arbitrary, so this element only matters when the set
                        // holds one id.
                        String userId = fromUsers.toArray()[0].toString();
                        if (fromUsers.size() > 1 || !userId.equals(chatCurrentUser))
                            Notifications.updateNewMessagesNotification();
                    }
                }

                // Broadcasts and profile loads for senders collected by userProfileSaver run after
                // the transaction has ended.
                userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();

                if (!circlesToUpdate.isEmpty()) {
                    sHandler.obtainMessage(2, circlesToUpdate).sendToTarget();
                }
                if (loadMyProfile) {
                    getMyProfileSameThread(true, null);
                }

                return newMessagesCount;
            }
        }.proccess();
    }

	/**
	 * Removes not-chat messages that are cancelled out by a newer message of the
	 * same kind (like/unlike, add/remove comment) for the same object.
	 */
	private void filterOppositeMessages(List<MessageModel> messages) {
		List<MessageModel> notChatMessages = new ArrayList<MessageModel>();
        for (MessageModel message: messages) {
        	if (!message.chatMessage)
        		notChatMessages.add(message);
        }
        if (notChatMessages.size() > 1) {
            // Sorts newest first by ID, so each message is compared only with older ones after it.
            // The newest action on an object survives and every older one for that object is
            // dropped. For example, with ID 7 like, 5 unlike and 3 like on one object, only 7 is
            // sent.
            Collections.sort(notChatMessages, new Comparator<MessageModel>() {
                @Override
                public int compare(MessageModel lhs, MessageModel rhs) {
                    // Compares by sign instead of casting the long difference to int, which could
                    // flip the sign of large gaps.
                    long d = lhs.getID() - rhs.getID();
                    return d > 0 ? -1 : ((d < 0) ? 1 : 0);
                }
            });

            
                App.database.beginTransaction();
                
                try {
                	
                    
                    for (int i = 0; i < notChatMessages.size() - 1; i++) {
                        MessageModel message = notChatMessages.get(i);
                        if (message.type.equals("like") || message.type.equals("unlike") ||
                        		message.type.equals("add_comment") || message.type.equals("remove_comment")) {
                            
                        	// k moves on only when nothing was removed, because removing index k
                        	// shifts the next entry into index k.
                        	for (int k = i + 1; k < notChatMessages.size(); ) {
                                MessageModel m = notChatMessages.get(k);
                                boolean removed = false;
                                // Any older entry with the same object_id and like_type is
                                // dropped, whether it was a like or an unlike.
                                if ((message.type.equals("like") || message.type.equals("unlike")) &&
                                		TextUtils.equals(message.object_id,m.object_id) && TextUtils.equals(message.like_type,m.like_type)) {
                                    
                                	// Also removed from the caller's list, so the dropped message
                                	// is never serialized or sent. Its row is deleted so it is not
                                	// queued again.
                                	messages.remove(m);
                                    notChatMessages.remove(k);
                                    
                                    m.delete();
                                    removed = true;
                                }
                                	
                                	// Comment actions on the same object_id and object_type cancel
                                	// each other the same way.
                                	if ((message.type.equals("add_comment") || message.type.equals("remove_comment")) &&
                                			TextUtils.equals(message.object_id,m.object_id) && TextUtils.equals(message.object_type,m.object_type)) {
                                		
                                		messages.remove(m);
                                		notChatMessages.remove(k);
                                		m.delete();
                                		removed = true;
                                	}                                	
                                
                                if (!removed)
                                	k++;
                            }
                        	
                        }
                    }
                } catch (ActiveRecordException e) {
                	e.printStackTrace();
                } finally {
                    App.database.setTransactionSuccessful();
                    App.database.endTransaction();
                }
            
        	
        }    	
    }
	
	/**
	 * A null list means an empty batch. The request is still made and its reply processed, so the
	 * call also fetches incoming messages. Returns the count from proccessMessages, or 0 when the
	 * reply has no result. Blocks the calling thread until the callback counts the latch down.
	 */
	private int sendMessagesSameThread(List<MessageModel> messages) {
		if (messages == null)
			messages = new ArrayList<MessageModel>();
		
		// Order matters. Media goes up before the JSON is built. Cancelled pairs are deleted
		// before ids are registered as in flight. Messages already in flight in another call are
		// removed so no message is sent twice at once.
		sendMediaFilesToServer(messages);
		
        filterOppositeMessages(messages);
        
        
        addAndFilterMessagesBeingSent(messages);
                
        final List<String> jsonMessages = new ArrayList<String>();
        for (MessageModel message: messages) {
        	jsonMessages.add(getMessageAsJson(message));
        }
        
    	final CountDownLatch latch = new CountDownLatch(1);
    	
    	final List<MessageModel> fmessages = messages;
    	
    	// Sends the messages and blocks until the server answers
    	class Sender {
    		
    		/**
    		 * Written in the callback and read after await; the latch makes the write visible to
    		 * this thread.
    		 */
    		int newMessagesCount;
    		
    		int send() {
    			serverApi.sendRestMessages(jsonMessages, new ServerApiCallback<List<RestMessage>>() {
    	            @Override
    	            public void callback(ServerApiResult<List<RestMessage>> result) {
    	            	if (result.result != null) {
    	                	int i = proccessMessages(result.result, true);
    	                	newMessagesCount = i;
    	                	
    	                }

                        // In-flight ids are released whatever the server code, so a failed batch
                        // is picked up again on the next send.
                        removeMessagesBeingSent(fmessages);
    	                // Only a 200 confirms the batch. Non-chat messages are then applied
    	                // locally and their queue rows deleted; chat messages are left untouched
    	                // here.
    	                if (result.serverCode == 200) {
    	                	App.database.beginTransaction();
    	                	try {
    	                		for (MessageModel message: fmessages) {
    	                			if (!message.chatMessage) {    	                					
    	                				// Feed and comment rows are linked to the queued message
    	                				// by a mid equal to the message uid.
    	                				if ("add_feed".equals(message.type)) {    	                      		    
          	                    		    ContentValues values = new ContentValues();
        	                    		    values.put(CamelNotationHelper.toSQLName("uploadedToServer"), "true");
        	                    		    		
        	                    		    App.database.update(
		    	                              				CamelNotationHelper.toSQLName(FeedModel.class.getSimpleName()),
		    	                              				values,	                      		    		
		    	                              				CamelNotationHelper.toSQLName("mid")+"=?",	                      		    					
		    	                              				new String[] {message.uid} );	                      		    	
    	                				} else if ("add_comment".equals(message.type)) {
    	                					ContentValues values = new ContentValues();
    	                    		    	values.put(CamelNotationHelper.toSQLName("uploadedToServer"), "true");
  	                    		    		
  	                    		    		App.database.update(
  	                    		    				CamelNotationHelper.toSQLName(CommentModel.class.getSimpleName()),
		    	                              				values,	                      		    		
		    	                              				CamelNotationHelper.toSQLName("mid")+"=?",	                      		    					
		    	                              				new String[] {message.uid} );
  	                    		    		
  	                    		    	} else if ("remove_comment".equals(message.type)) {
  	                    		    		
  	                    		    		// Keyed on message_id, the comment being removed, not
  	                    		    		// on the uid of this queued message.
  	                    		    		App.activeRecordBase.deleteByColumn(CommentModel.class, CamelNotationHelper.toSQLName("mid"), message.message_id);
  	                    		    		
  	                    		    	}
    	                					
    	                					message.delete();
    	                			
    	                			}
    	                		}
        	                    // Reached only without an exception; otherwise endTransaction
        	                    // rolls the whole batch back.
        	                    App.database.setTransactionSuccessful();
        	                } catch (ActiveRecordException e) {
        	                	e.printStackTrace();
        	                } finally {
        	                		App.database.endTransaction();
        	                }
    	                	}
    	                // Counted down for every result, so the sender is released after failures
    	                // as well.
    	                latch.countDown();
    	            }
    	        });
    			
    			try {
    	            // If interrupted, the returned count is whatever the callback has set so far,
    	            // possibly 0.
    	            latch.await();
    	        } catch (InterruptedException e) {
    	            e.printStackTrace();
    	           
    	        }
    			return newMessagesCount;
    		}
    	}
    	return new Sender().send();
	}
	
	@Override
	public void proccessPushMessage(final String pushMessage) {
        new ApiAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground2(Void... params) {
            	RestMessage message = serverApi.constructMessageFromJson(pushMessage);
        		if (message != null) {
        			int i = proccessMessages(Arrays.asList(message), false);
        			if (i > 0) {
        				sendMessagesSameThread(null);
		    			sHandler.obtainMessage(3).sendToTarget();
        			}
        		}
                return null;
            }
        }.execute();
	}

	
	@Override
	public void receiveMessages(final ApiCallback<Integer> apiCallback) {

        new ApiAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground2(Void... params) {
            	// The returned value is the count from this first exchange only. A second, empty
            	// exchange runs only when this one delivered new messages.
            	int i = sendMessagesSameThread(null);
                if (i > 0) {
                	//message received
                	sendMessagesSameThread(null); 
                	sHandler.obtainMessage(3).sendToTarget();
                }
                return i;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (apiCallback != null)
                    apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
	}
	
	@Override
	public void sendMessages(final ApiCallback<Integer> apiCallback) {
        new ApiAsyncTask<Void, Void, Integer>() {
        	
        	String myId;
        	
            @Override
            protected Integer doInBackground2(Void... params) {
               
            	try {
                    
                    // The own id comes from memory, then the stored profile, then the server. If
                    // all three fail, myId stays null and String.valueOf turns it into the text
                    // "null" for the query.
                    Profile profile = (Profile) mMemCache.get(MemCacheKeys.getKey(Profile.class));
                    if (profile != null)
                    	myId = profile.id;
                    else {
                    	
						ProfileModel p = ProfileModel.getProfile();
                    	
                    	if (p != null)
                    		myId = p.id;
                    	else {
                    		final CountDownLatch latch = new CountDownLatch(1);
                    	
	                    	getMyProfileSameThread(false,new ApiCallback<Profile>() {
	                    		@Override
	            	            public void callback(ApiResult<Profile> result) {
	            	            	if (result.result != null) {
	            	            		myId = result.result.id;
	            	            	}
	            	            	latch.countDown();
	            	            }
	                    	});
                    	
                    	
	                    	try {
	            	            latch.await();
	            	        } catch (InterruptedException e) {
	            	            e.printStackTrace();
	            	           
	            	        }
                    	}
                    }
                    
                    // Queues only this user's messages with delivery_status 0, the value every new
                    // message is saved with here.
                    String where = CamelNotationHelper.toSQLName("from_id") + "=? AND " + 
                    		 CamelNotationHelper.toSQLName("delivery_status")+"=0";               
                    List<MessageModel> messages = App.activeRecordBase.find(MessageModel.class, where, new String[]{String.valueOf(myId)});
                    LogHelper.i("-TAG-"," ---- 3 messages count = "+ messages.size());
        			int i = sendMessagesSameThread(messages);
        			
        			if(i > 0){
        				
        				sendMessagesSameThread(null);
	        			sHandler.obtainMessage(3).sendToTarget();
        			}
        			return i;
                } catch (ActiveRecordException e) {
                	e.printStackTrace();
                	return 0;
                }    			
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (apiCallback != null)
                    apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
	}
	
	private void addAndFilterMessagesBeingSent(Collection<MessageModel> messages) {
		// Both in-flight methods lock the set because several background tasks can send at once.
		// This one changes the given collection: messages already in flight are removed from it,
		// and the rest are registered.
		synchronized (mMessagesIdsBeingSent) {
			 Iterator<MessageModel> it = messages.iterator();
	         while (it.hasNext()) {
	        	 MessageModel message = it.next();
	             if (mMessagesIdsBeingSent.contains(message.getID())) {
	                it.remove();        
	             } else {
	                    mMessagesIdsBeingSent.add(message.getID());
	             }
	        }
		}
	}

    private void removeMessagesBeingSent(Collection<MessageModel> messages) {
        synchronized (mMessagesIdsBeingSent) {
            Iterator<MessageModel> it = messages.iterator();
            while (it.hasNext()) {
                MessageModel message = it.next();
                mMessagesIdsBeingSent.remove(message.getID());
            }
        }
    }

    /**
     * copyFields fills the common fields first. Each branch then builds the nested object for its
     * type and clears top-level fields that moved into it.
     */
    private String getMessageAsJson(MessageModel message) {
		Gson gson = new Gson();
		RestMessage rm;
		if (message.type.equals("gift")) {
			rm = new GiftRestMessage();
			JsonHelper.copyFields(message, rm);
			((GiftRestMessage)rm).gift = new GiftRestMessage.GiftRestMessageType();
			((GiftRestMessage)rm).gift.to = message.to_id;
			((GiftRestMessage)rm).gift.from = message.from_id;			
			((GiftRestMessage)rm).gift.gift_id = message.gift_id;
			((GiftRestMessage)rm).gift.url = message.url;
			((GiftRestMessage)rm).gift.privateGift = message.privateGift;
			((GiftRestMessage)rm).gift.comment = message.comment;
		} else if (message.type.equals("like") || message.type.equals("unlike")) {
			rm = new LikeRestMessage();			
			JsonHelper.copyFields(message, rm);
        } else if (message.type.equals("add_feed")) {
			rm = new FeedRestMessage();
			JsonHelper.copyFields(message, rm);
			((FeedRestMessage)rm).feed = new FeedRestMessage.FeedRestMessageType();
			((FeedRestMessage)rm).feed.text = message.text;
            ((FeedRestMessage)rm).feed.photo = message.url;
            ((FeedRestMessage)rm).feed.location=message.point;
            ((FeedRestMessage)rm).feed.source = message.src;
            // Inverse of SQLHelper.listToString used when the message was saved; an empty list
            // leaves social unset.
            ArrayList<String> social = SQLHelper.stringToList(message.social);
            if (!social.isEmpty())
				((FeedRestMessage)rm).feed.social = social;
            rm.to_id = null;
			rm.text = null;
			rm.point = null;
        } else if (message.type.equals("delete_feed") || message.type.equals("complain_feed")) {
        	rm = new FeedRestMessage();
			JsonHelper.copyFields(message, rm);
			((FeedRestMessage)rm).feed = new FeedRestMessage.FeedRestMessageType();
			((FeedRestMessage)rm).feed.mid = message.message_id;
			rm.uid = null;
			rm.message_id = null;
        	rm.to_id = null;
        } else if (message.type.equals("add_comment")) {
        	CommentRestMessage m = new CommentRestMessage();
        	rm = m;
			JsonHelper.copyFields(message, rm);
			m.comment = new CommentRestMessage.CommentRestMessageType();
			m.comment.text = message.text;
			m.text = null;
			m.object_id = message.object_id;
			m.object_type = message.object_type;
        } else if (message.type.equals("remove_comment")) {
        	CommentRestMessage m = new CommentRestMessage();
        	rm = m;
			JsonHelper.copyFields(message, rm);
			m.mid = message.message_id;
			//If you publish / delete a comment to your post, you don't need to specify the "to": <your uid>
			//the same with complain
			if (TextUtils.equals(m.from_id,m.to_id))
				m.to_id = null;

        } else if (message.type.equals("complain_comment")) {        	
        	CommentRestMessage m = new CommentRestMessage();
        	rm = m;
			JsonHelper.copyFields(message, rm);
			// mid carries the id of the target comment.
			m.mid = message.message_id;
			// Comment complaints never carry to_id.
			m.to_id = null;
        } else {
			rm = new RestMessage();
			JsonHelper.copyFields(message, rm);
        }		
		return gson.toJson(rm);
	}
	
    private void sendBroadcastMessageStatusChanged(long messageId, int status) {
    	EventBus.getDefault().post(new MessageStatusChangedEvent(messageId, status));
    }

    
    /**
     * Returns a date in seconds, one past the newest message to or from this user but never
     * earlier than now, so a new chat message always sorts last. For example, with now at 1000, a
     * newest message of 1500 gives 1501 and one of 800 gives 1000.
     */
    private long getNextMessageDate(String userId) {
        long def = System.currentTimeMillis() / 1000;
        String where = String.format(Locale.US, "%s = ? OR %s = ?", CamelNotationHelper.toSQLName("from_id"),
                CamelNotationHelper.toSQLName("to_id"));
        String field = CamelNotationHelper.toSQLName("date_create");
        try {
            Cursor cursor = App.database.query(CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()), new String[] {"MAX(" + field + ") AS max_date"},where, new String[] {userId, userId});

            if (cursor != null) {
                cursor.moveToFirst();
                long res = cursor.getLong(0) + 1;
                cursor.close();
                return res < def ? def : res;
            }

        } catch (ActiveRecordException e) {
        	e.printStackTrace();
        }
        return def;
    }

    
    /**
     * Saves the message only when the profile of userId is found; otherwise it is returned
     * unsaved. Blocks until that lookup answers.
     */
    private MessageModel addChatMessageSameThread(final String userId, final MessageModel message) {
		final CountDownLatch latch = new CountDownLatch(1);
    	
    	getUserProfileSameThread(userId,new ApiCallback<User>() {
    		@Override
            public void callback(ApiResult<User> result) {
            	if (result.result != null) {
            		// Feed and comment types are not chat traffic: they register no chat activity
            		// and get an empty to_id.
            		if (!message.type.equals("delete_feed") && !message.type.equals("add_feed") && !message.type.equals("complain_feed")
            				&& !message.type.equals("add_comment") && !message.type.equals("remove_comment"))
            			registerChatActivity(Arrays.asList(userId),true);
            		
            		ProfileModel profile = ProfileModel.getProfile();
            		// A uid set by the caller is kept.
            		if (message.uid == null)
            			message.uid = UUID.randomUUID().toString();
        			
        			message.from_id = profile.id;
        			if (!message.type.equals("delete_feed") && !message.type.equals("add_feed") 
        					&& !message.type.equals("complain_feed") 
        					&& !message.type.equals("remove_comment")
        					&& !message.type.equals("add_comment"))
        				message.to_id = userId;
        			else
        				message.to_id = "";
        				
        			message.delivery_status = 0;
        			// Seconds, like the feed dates.
        			message.date_create = getNextMessageDate(userId);
        			message.chatMessage = true;
        			
        			try {        				
        				message.save();
        				// Runs after the save so the new message counts toward the limit.
        				deleteUserMessagesIfMoreThenShouldBe(userId);
        			} catch (ActiveRecordException e) {
        				e.printStackTrace();
        			}
        			if (TextUtils.equals(userId, Consts.TEAM_BOT_ID))
        				FlurryAgent.logEvent("Chat teamboat",AppUtils.getFlurryMap("Send a message", AppUtils.getFlurryGender(profile.sex)));

            	}
            	latch.countDown();
            }
    	});
    	
    	try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
           
        }
    	return message;
    }
    
    private void addChatMessage(final String userId, final MessageModel message, final ApiCallback<MessageModel> apiCallback) {
        new ApiAsyncTask<Void, Void, MessageModel>() {

            @Override
            protected MessageModel doInBackground2(Void... params) {
            	MessageModel m = addChatMessageSameThread(userId, message);
            	return m;
            }

            @Override
            protected void onPostExecute(MessageModel result) {
                // apiCallback is called without a null check, so it must be non-null.
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

	@Override
	public void addTextMessage(final String userId, final String body, final ApiCallback<MessageModel> apiCallback) {
		try {
			MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
			message.type = "text";
			message.body = body;
			addChatMessage(userId,message,apiCallback);
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues one add_feed message and two feed rows that share its uid as mid, one on the personal
	 * wall and one not. The later upload confirmation marks both rows through that mid.
	 */
	@Override
	public void addWallMessage(final String userId, final String text, final String imageUrl, final String source, final List<String> socialNetworks, 
			final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            @Override
            protected ApiResult<Boolean> doInBackground2(Void ... params) {
                App.database.beginTransaction();
				try {
					ProfileModel profile = ProfileModel.getProfile();
					MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
					message.type = "add_feed";
					//Generate message uid
					message.uid = UUID.randomUUID().toString();
					message.user_id = profile.id;
					
					message.from_id = profile.id;
					message.to_id = userId;
					message.text = text;
					message.url = imageUrl;
					message.src = source;
					// Stored as "latitude,longitude" from the saved location.
					message.point = Prefs.getFloatProperty("loc_latitude")
							+ "," + Prefs.getFloatProperty("loc_longitude");
					message.social = SQLHelper.listToString(socialNetworks);
					message.delivery_status = 0;
					message.mediaStoredInMediaStorage = true;
					message.save();
					FeedModel feed = App.activeRecordBase.newEntity(FeedModel.class);
					feed.type = "wall";
					feed.mid = message.uid;
					feed.user_id = message.user_id;
					feed.distance = 0;
					feed.date_create = System.currentTimeMillis() / 1000;
					feed.fdata_photo = message.url;
					feed.fdata_text = message.text;
					feed.personalWall = true;
					feed.save();
					FeedModel feed1 = App.activeRecordBase.newEntity(FeedModel.class);
					feed1.type = "wall";
					feed1.mid = message.uid;
					feed1.user_id = message.user_id;
					feed1.distance = 0;
					feed1.date_create = System.currentTimeMillis() / 1000;
					feed1.fdata_photo = message.url;
					feed1.fdata_text = message.text;
					feed1.save();

                    App.database.setTransactionSuccessful();
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				// After an exception, nothing written above is kept.
				App.database.endTransaction();
                return ApiResult.newInstance(Boolean.valueOf(true));
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                // Pushes the new queue entry to the server right away.
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
	}
	
	/**
	 * Queues one delete_feed message per id. Personal-wall feed rows with that mid are only
	 * flagged deleted, not removed.
	 */
	@Override
	public void removeWallMessages(final String userId, final Collection<String> messageIds,
			final ApiCallback<Boolean> apiCallback) {		
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            @Override
            protected ApiResult<Boolean> doInBackground2(Void ... params) {
                App.database.beginTransaction();
				try {
					ProfileModel profile = ProfileModel.getProfile();
					for (String oneId: messageIds) {
						MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
						//Generate uid for feed
						message.uid = UUID.randomUUID().toString();
						message.type = "delete_feed";
						message.user_id = profile.id;
						message.to_id = "";
						message.message_id = oneId;
						message.from_id = profile.id;
						message.to_id = userId;
						message.delivery_status = 0;
						message.save();


						String where = CamelNotationHelper.toSQLName("mid") + " = ? AND " +
								CamelNotationHelper.toSQLName("personalWall") + " = ?";
						// personalWall is matched as the text "true", the same form
						// uploadedToServer is written in.
						List<FeedModel> list = App.activeRecordBase.find(FeedModel.class, where, new String[]{oneId, "true"});
						for (FeedModel feed : list) {
							feed.deleted = true;
							feed.save();
						}
					}
                    App.database.setTransactionSuccessful();
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				App.database.endTransaction();
                return ApiResult.newInstance(Boolean.valueOf(true));
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
		}.execute();
	}

    // ========================================================================
    // Fields
    // ========================================================================


    // ========================================================================
    // Public methods
    // ========================================================================

    @Override
    public void addComplainFeedMessage(final String userId, final String messageId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // endTransaction sits outside the try, so it runs after an ActiveRecordException
                // too. setTransactionSuccessful is reached only when save() did not throw, so the
                // message is either committed or rolled back as a whole.
                App.database.beginTransaction();
                try {
                    ProfileModel profile = ProfileModel.getProfile();
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.uid = UUID.randomUUID().toString();
                    message.type = "complain_feed";
                    message.user_id = profile.id;
                    // to_id is set again below, to userId.
                    message.to_id = "";
                    message.message_id = messageId;
                    message.from_id = profile.id;
                    message.to_id = userId;
                    message.delivery_status = 0;
                    LogHelper.i("-TAG-", "--- compain feed = " + message.toString());
                    message.save();

                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                }
                App.database.endTransaction();
                // The result is true whether the save committed or rolled back.
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                // This runs after the transaction has ended, so the row saved with delivery_status
                // 0 is already stored when sendMessages is called.
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void addImageMessage(String userId, String fileNameInMediaStorage, ApiCallback<MessageModel> apiCallback) {
        try {
            MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
            message.type = "image";
            message.src = fileNameInMediaStorage;
            // Only the size is read here. The file stays in media storage under this name.
            message.bytes = MediaStorage.getFileSize(fileNameInMediaStorage);
            message.mediaStoredInMediaStorage = true;

            addChatMessage(userId, message, apiCallback);
        } catch (ActiveRecordException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void addLocationMessage(
            String userId,
            String location,
            ApiCallback<MessageModel> apiCallback
    ) {
        try {
            MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
            message.type = "location";
            message.point = location;
            addChatMessage(userId, message, apiCallback);
        } catch (ActiveRecordException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void addGiftMessage(
            String userId,
            String giftId,
            String url,
            String comment,
            boolean privateGift,
            ApiCallback<MessageModel> apiCallback
    ) {
        try {
            MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
            message.type = "gift";
            message.gift_id = giftId;
            message.url = url;
            message.comment = comment;
            // The flag is stored as 1 or 0.
            message.privateGift = privateGift ? 1 : 0;
            addChatMessage(userId, message, apiCallback);
        } catch (ActiveRecordException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void addContactMessage(String userId, String contactId, ApiCallback<MessageModel> apiCallback) {
        try {
            MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
            message.type = "contact";
            message.user_id = contactId;
            addChatMessage(userId, message, apiCallback);
        } catch (ActiveRecordException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void addAudioMessage(
            final String userId,
            final String tempFileName,
            final ApiCallback<MessageModel> apiCallback
    ) {
        new ApiAsyncTask<Void, Void, MessageModel>() {
            @Override
            protected MessageModel doInBackground2(Void... params) {
                try {
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.type = "audio";
                    // The file keeps the temp file's extension under a fresh unique name in the
                    // audio dir, so rec.3gp becomes <audio dir>/<unique>.3gp.
                    String filePath = FileHelper.getResourceDir("audio") + "/" + FileHelper.getUniqueFileName() + "." + FileHelper.getExtension(tempFileName);
                    // When the move fails, nothing is stored and the callback receives a null
                    // result.
                    if (FileHelper.rename(tempFileName, filePath)) {
                        message.src = filePath;
                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.setDataSource(filePath);
                            player.prepare();
                            // getDuration is in milliseconds and integer division truncates to whole
                            // seconds, so 2500 ms gives 2.
                            message.duration = player.getDuration() / 1000;
                        } finally {
                            player.release();
                        }
                        // The size is measured after the move, from the new path.
                        message.bytes = new File(filePath).length();
                        message.mediaStoredInMediaStorage = true;
                        LogHelper.i("api", "message = " + message);

                        // This already runs on a background thread, so the same-thread variant is
                        // used rather than addChatMessage.
                        return addChatMessageSameThread(userId, message);
                    }
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(MessageModel result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void addCommentMessage(
            final String userId,
            final String text,
            final String mid,
            final ApiCallback<Boolean> apiCallback
    ) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                App.database.beginTransaction();
                int commentsCount = 0;
                try {
                    ProfileModel profile = ProfileModel.getProfile();
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.type = "add_comment";
                    message.uid = UUID.randomUUID().toString();
                    message.object_id = mid;
                    message.object_type = "feed";
                    message.from_id = profile.id;
                    message.to_id = userId;
                    message.text = text;
                    message.delivery_status = 0;

                    message.save();

                    CommentModel comment = App.activeRecordBase.newEntity(CommentModel.class);
                    // comment.mid is the outbound message uid. removeCommentMessage later receives
                    // this value as mid, marks the comment deleted by it and finds its feed
                    // through it.
                    comment.mid = message.uid; // Даже в этом случае mid берем из сообщения
                    comment.object_id = mid;
                    comment.object_type = "feed";
                    comment.user_id = profile.id;
                    // Seconds since the epoch, the same unit as date_create elsewhere.
                    comment.date_create = System.currentTimeMillis() / 1000;

                    comment.text = message.text;
                    comment.save();

                    // Every feed row with this mid is incremented. commentsCount ends up holding
                    // the last row's new value, and stays 0 when no row matches.
                    List<FeedModel> list = App.activeRecordBase.findByColumn(FeedModel.class, CamelNotationHelper.toSQLName("mid"), mid);
                    for (FeedModel feed : list) {
                        feed.commentsCount += 1;
                        commentsCount = feed.commentsCount;
                        feed.save();
                    }

                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                }
                App.database.endTransaction();
                // This is posted after endTransaction, so getComments reads the committed state.
                // It is posted from the background thread.
                EventBus.getDefault().post(new FeedCommentsChangedEvent(getComments(mid, "feed", userId, true), mid, commentsCount));
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void removeCommentMessage(
            final String userId,
            final String mid,
            final ApiCallback<Boolean> apiCallback
    ) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                App.database.beginTransaction();
                int commentsCount = 0;
                String feedId = null;
                try {
                    ProfileModel profile = ProfileModel.getProfile();
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.type = "remove_comment";
                    message.uid = UUID.randomUUID().toString();
                    message.from_id = profile.id;
                    message.to_id = userId;
                    message.message_id = mid;
                    message.delivery_status = 0;

                    message.save();

                    ContentValues values = new ContentValues();
                    // The flag is stored as the text "true".
                    values.put(CamelNotationHelper.toSQLName("deleted"), "true");
                    // The comment rows are only flagged, not removed, so the lookup below can
                    // still read their object_id to find the feed.
                    App.database.update(CamelNotationHelper.toSQLName(CommentModel.class.getSimpleName()), values, CamelNotationHelper.toSQLName("mid") + "=?", new String[]{mid});

                    List<CommentModel> list1 = App.activeRecordBase.findByColumn(CommentModel.class, CamelNotationHelper.toSQLName("mid"), mid);
                    // feedId comes from the first comment with this mid. It stays null when there
                    // is none, and then no event is posted below.
                    if (!list1.isEmpty()) feedId = list1.get(0).object_id;

                    List<FeedModel> list = App.activeRecordBase.findByColumn(FeedModel.class, CamelNotationHelper.toSQLName("mid"), feedId);
                    for (FeedModel feed : list) {
                        // Mirrors the increment in addCommentMessage. commentsCount holds the last
                        // matched row's value.
                        feed.commentsCount -= 1;
                        commentsCount = feed.commentsCount;
                        feed.save();
                    }

                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                }
                App.database.endTransaction();
                if (feedId != null)
                    EventBus.getDefault().post(new FeedCommentsChangedEvent(getComments(feedId, "feed", userId, true), feedId, commentsCount));
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void addComplainCommentMessage(final String messageId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                App.database.beginTransaction();
                try {
                    ProfileModel profile = ProfileModel.getProfile();
                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.uid = UUID.randomUUID().toString();
                    message.type = "complain_comment";
                    message.message_id = messageId;
                    message.from_id = profile.id;
                    // Of these complaint messages, only this one sets date_create, in seconds.
                    message.date_create = System.currentTimeMillis() / 1000;
                    message.delivery_status = 0;
                    message.save();

                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e1) {
                    e1.printStackTrace();
                }
                App.database.endTransaction();
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                sendMessages(null);
                if (apiCallback != null)
                    apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void getChatsList(final String userId, final ApiCallback<List<User>> apiCallback) {
        new ApiAsyncTask<Void, Void, List<User>>() {
            // The callback writes res from inside getChatsListSameThread. The latch holds this
            // background thread until that happens, so res is set before it is returned. If the
            // wait is interrupted, res may still be null.
            List<User> res;
            CountDownLatch latch = new CountDownLatch(1);

            @Override
            protected List<User> doInBackground2(Void... params) {
                getChatsListSameThread(userId, new ApiCallback<List<User>>() {
                    @Override
                    public void callback(ApiResult<List<User>> result) {
                        res = result.result;
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(List<User> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void getChatsList(ApiCallback<List<User>> apiCallback) {
        // A null userId returns only the recent chats, with no requested user put in front.
        getChatsList(null, apiCallback);
    }

    @Override
    public void getChatMessages(final String userId, final ApiCallback<List<Tuple2<MessageModel, User>>> apiCallback) {
        new ApiAsyncTask<Void, Void, List<Tuple2<MessageModel, User>>>() {
            @Override
            protected List<Tuple2<MessageModel, User>> doInBackground2(Void... params) {
                List<MessageModel> messages = getChatMessages(userId);
                List<Tuple2<MessageModel, User>> res = null;
                // A failed query gives a null list, so the callback receives a null result.
                if (messages != null) {
                    res = new ArrayList<>();
                    List<String> ids = new ArrayList<>();
                    // Contact users are collected first so they are fetched in one batch lookup.
                    for (MessageModel message : messages)
                        if (message.type.equals("contact"))
                            ids.add(message.user_id);
                    List<UserModel> users = null;
                    if (!ids.isEmpty()) {
                        users = getUsersByIdsSameThread(ids, false).result;
                        if (users == null)
                            users = Collections.emptyList();
                    }
                    for (MessageModel message : messages) {
                        if (message.type.equals("contact")) {
                            UserModel user = findUserInList(message.user_id, users);
                            res.add(Tuple2.newInstance(message, userDbToGuiModel(user)));
                        } else {
                            LogHelper.i(TAG, "---------- comment API = " + message.comment);
                            res.add(Tuple2.newInstance(message, null));
                        }
                    }
                }
                return res;
            }

            @Override
            protected void onPostExecute(List<Tuple2<MessageModel, User>> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void deleteChat(final String userId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void... params) {
                deleteChats(Arrays.asList(userId));
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void deleteChats(final Collection<String> usersIds, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void... params) {
                deleteChats(usersIds);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void markUserMessagesRead(final String userId, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void... params) {
                markUsersMessagesRead(Arrays.asList(userId), true);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (apiCallback != null)
                    apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void markUsersMessagesRead(
            final Collection<String> usersIds,
            final ApiCallback<Boolean> apiCallback
    ) {
        new ApiAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground2(Void... params) {
                markUsersMessagesRead(usersIds, true);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (apiCallback != null)
                    apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    // ========================================================================
    // Private methods
    // ========================================================================

    private List<User> getChatsListSameThread() {
        List<User> list;
        try {
            // The newest five chats by lastDateActivity. "0, 5" is offset 0 with a limit of 5
            // rows.
            List<ChatModel> chats = App.activeRecordBase.find(ChatModel.class, false, null, null, null, null,
                    CamelNotationHelper.toSQLName("lastDateActivity") + " DESC",
                    String.format(Locale.US, "0, %d", 5));
            list = new ArrayList<>(chats.size());
            for (ChatModel chat : chats) {
                // Chats whose user is not in the local users table are skipped, so the list can
                // hold fewer than five entries.
                UserModel um = UserModel.findById(chat.user_id);
                if (um != null) {
                    User user = userDbToGuiModel(um);
                    list.add(user);
                }
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
            // A query failure yields null rather than an empty list.
            list = null;
        }
        return list;
    }

    private void getChatsListSameThread(final String userId, final ApiCallback<List<User>> apiCallback) {
        final List<User> list = getChatsListSameThread();
        if (userId == null) {
            apiCallback.callback(ApiResult.newInstance(list));
        } else {
            getUserProfileSameThread(userId, new ApiCallback<User>() {
                @Override
                public void callback(ApiResult<User> result) {
                    if (result.result != null && !list.contains(result.result)) {
                        // The requested user goes first, the list stays limited to 5 chats
                        list.add(0, result.result);
                        // With five chats already present, adding the requested user makes six.
                        // The last one, which has the oldest activity, is dropped.
                        if (list.size() > 5)
                            list.remove(list.size() - 1);
                        // The requested user is registered as chat activity only when messages
                        // with them already exist.
                        if (!getChatMessages(userId).isEmpty()) {
                            LogHelper.i("api", "adding user to chats list in getChatsListSameThread");
                            registerChatActivity(Arrays.asList(userId), true);
                        }
                    }
                    apiCallback.callback(ApiResult.newInstance(list));
                }
            });
        }
    }

    private List<MessageModel> getChatMessages(String userId) {
        List<MessageModel> list = null;
        // This matches messages in both directions with this user. chatMessage is compared as the
        // text "true", and rows come back in _id order.
        String where = String.format(Locale.US, "(%s = ? OR %s = ?) AND %s = \"true\"",
                CamelNotationHelper.toSQLName("from_id"), CamelNotationHelper.toSQLName("to_id"),
                CamelNotationHelper.toSQLName("chatMessage"));
        try {
            list = App.activeRecordBase.find(MessageModel.class, false, where, new String[]{userId, userId}, null, null,
                    "_id", null);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void deleteChats(Collection<String> usersIds) {
        // An empty collection issues no statement at all, so no empty IN () list is ever built.
        if (!usersIds.isEmpty()) {
            String ids = "";
            for (String id : usersIds)
                ids = ids + ",\"" + String.valueOf(id).replace("\"", "\"\"") + "\"";
            ids = ids.substring(1);
            App.database.execute("DELETE FROM " + CamelNotationHelper.toSQLName(ChatModel.class.getSimpleName())
                    + " WHERE " + CamelNotationHelper.toSQLName("user_id") + " IN (" + ids + ")");
        }
    }

    // Keeps only the latest 100 chat messages with the given user
    private void deleteUserMessagesIfMoreThenShouldBe(String userId) {
        String where = String.format(Locale.US, "(%s = ? OR %s = ?) AND (%s = \"true\")",
                CamelNotationHelper.toSQLName("from_id"), CamelNotationHelper.toSQLName("to_id"),
                CamelNotationHelper.toSQLName("chatMessage"));
        try {
            // Sorted by date_create ascending, so index 0 is always the oldest message.
            List<MessageModel> list = App.activeRecordBase.find(MessageModel.class, false, where,
                    new String[]{userId, userId}, null, null, CamelNotationHelper.toSQLName("date_create"), null);
            // With 130 messages, the 30 oldest are deleted one at a time and 100 remain.
            while (list.size() > 100) {
                list.get(0).delete();
                list.remove(0);
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
    }

    private void markUsersMessagesRead(Collection<String> usersIds, boolean read) {
        ContentValues values = new ContentValues();
        // is_new is the inverse of read, so passing true clears the unread flag.
        values.put(CamelNotationHelper.toSQLName("is_new"), !read);
        for (String userId : usersIds) {
            // Only messages sent by that user are touched. Messages sent to them keep their flag.
            String where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("from_id"));
            App.database.update(CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()), values, where,
                    new String[]{userId});
            // The cached entry for this user is dropped so a stale copy is not served after the
            // update.
            mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
        }
        // The total is recomputed once, after all users are updated, and cached under its own key.
        int newMessagesCount = getNewMessagesCountInternal();
        mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), newMessagesCount);
        // The notification is cancelled only when no unread messages remain at all.
        if (newMessagesCount == 0)
            Notifications.cancelNewMessagesNotification();
        // One event is posted per user, and each carries the same overall total.
        for (String userId : usersIds)
            EventBus.getDefault().post(new MessagesReadEvent(userId, newMessagesCount));
    }

    private int getNewMessagesCount(String userId) {
        int res;
        // A null userId gives 0 with a warning and runs no query.
        if (userId == null) {
            LogHelper.w("api", "getNewMessagesCount invoked with userId == null");
            res = 0;
        } else {
            String where = String.format(Locale.US, "%s = ? AND %s = ?", CamelNotationHelper.toSQLName("from_id"),
                    CamelNotationHelper.toSQLName("is_new"));
            try {
                Cursor cursor = App.database.query(
                        CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()),
                        new String[]{"COUNT(_id) AS messages_count"},
                        where,
                        new String[]{userId, "true"});
                // A null cursor counts as 0. Otherwise COUNT yields exactly one row, so
                // moveToFirst lands on it.
                if (cursor == null) {
                    res = 0;
                } else {
                    cursor.moveToFirst();
                    res = cursor.getInt(0);
                    cursor.close();
                }
            } catch (ActiveRecordException e) {
                e.printStackTrace();
                res = 0;
            }
        }
        return res;
    }

    @Override
    public int getNewMessagesCount() {
        // A cached value is returned without touching the database. Being a singleton, this cache
        // is shared by every caller.
        Integer newMessagesCount = (Integer) mMemCache.get(MemCacheKeys.getNewMessagesCountKey());
        if (newMessagesCount == null) {
            newMessagesCount = getNewMessagesCountInternal();
            mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), newMessagesCount);
        }
        return newMessagesCount;
    }

    private int getNewMessagesCountInternal() {
        // is_new is stored as text and matched against the string "true".
        String where = String.format(Locale.US,
                "%s = ?", CamelNotationHelper.toSQLName("is_new"));
        int count = 0;
        try {
            final Cursor cursor = App.database.query(
                    CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()),
                    new String[] {"COUNT(_id) AS messages_count"},
                    where, new String[]{"true"});
            if (cursor != null) {
                // A COUNT query returns exactly one row, so the first row holds the count. On an
                // exception or a null cursor the result is 0.
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return count;
    }

    private List<LastChatMessage> getLastMessages() {
        List<LastChatMessage> res = null;
        try {
            ProfileModel profile = ProfileModel.getProfile();
            String table = CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName());
            String from_id = CamelNotationHelper.toSQLName("from_id");
            String to_id = CamelNotationHelper.toSQLName("to_id");
            String date_create = CamelNotationHelper.toSQLName("date_create");
            String chatMessage = CamelNotationHelper.toSQLName("chatMessage");
            // Self-join keeps a message only when no other message with the same from_id and to_id
            // has a later date_create. Each sending direction of a conversation therefore yields
            // its newest chat message, so one conversation can give two rows. Newest _id comes
            // first.
            String query =
                "SELECT t1.* FROM " + table + " AS t1 " +
                "LEFT OUTER JOIN " + table + " AS t2 " +
                String.format(Locale.US,"ON (t1.%s = t2.%s AND t1.%s = t2.%s AND t1.%s < t2.%s) ", from_id, from_id, to_id, to_id, date_create, date_create) +
                String.format(Locale.US,"WHERE (t2.%s IS NULL) AND (t1.%s = \"true\") ", from_id, chatMessage) +
                "ORDER BY _id DESC";
            List<MessageModel> messages = App.activeRecordBase.rawQuery(MessageModel.class, query);
            res = new ArrayList<LastChatMessage>();
            // Holds partners already listed. With the _id DESC order, the first row seen per
            // partner wins, so of the two directions the later-inserted one is shown.
            Set<String> users = new HashSet<String>();
            int index = 0;
            for (MessageModel message : messages) {
                LastChatMessage cm = new LastChatMessage();
                String userId;
                // profile.id identifies the local user, so for a message it sent the partner is
                // to_id.
                if (message.from_id.equals(profile.id)) {
                    userId = message.to_id;
                } else {
                    userId = message.from_id;
                }
                // Skips partners already listed and messages whose to_id contains from_id as a
                // substring, which covers a message addressed to its own sender.
                if (!users.contains(userId) && !message.to_id.contains(message.from_id)) {
                    UserModel user = UserModel.findById(userId);
                    // A partner missing from the local user table is left out and not marked as
                    // seen, so later rows with that partner are tried again.
                    if (user != null) {
                        LogHelper.i("api", user.toString());
                        users.add(userId);
                        cm.id = message.getID();
                        cm.message = message.body;
                        cm.timestamp = message.date_create;
                        cm.type = message.type;
                        cm.user = userDbToGuiModel(user);
                        cm.delivery_status = message.delivery_status;
                        if (profile.id.equals(message.from_id)) {
                            cm.myMessage = true;
                        } else {
                            cm.myMessage = false;
                        }
                        cm.newMessagesCount = getNewMessagesCount(userId);
                        if (cm.newMessagesCount > 0) {
                            // Chats with unread messages are inserted at the front in the order
                            // met, and the rest are appended. Example: A(0 new), B(2), C(0), D(1)
                            // gives B, D, A, C.
                            res.add(index, cm);
                            index += 1;
                        } else {
                            res.add(cm);
                        }
                    }
                }
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    @Override
    public void getLastMessages(final ApiCallback<List<LastChatMessage>> apiCallback) {
        new ApiAsyncTask<Void, Void, List<LastChatMessage>>() {
            @Override
            protected List<LastChatMessage> doInBackground2(Void... params) {
                return getLastMessages();
            }

            @Override
            protected void onPostExecute(List<LastChatMessage> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void setAvatar(final String uri, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // The server call reports through a callback. The latch blocks this task body
                // until it fires, and awaiting after countDown makes the callback's write to res
                // visible here. The callback must reach countDown on every path, because await has
                // no timeout. If the wait is interrupted, res is returned as it stands and may be
                // null.
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.setAvatar(uri, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        if ((res.result != null) && (res.result)) {
                            App.database.beginTransaction();
                            try {
                                List<MyPhotoModel> photos = getMyPhotos();
                                int position = 1;
                                boolean found = false;
                                for (MyPhotoModel photo : photos) {
                                    String url;
                                    if (photo.fileNameOnServer != null) {
                                        url = AppUtils.getUrlFileName(photo.fileNameOnServer);
                                    } else {
                                        url = AppUtils.getUrlFileName(photo.image);
                                    }
                                    // The chosen photo is matched by its server file name when
                                    // known, otherwise by its local image name.
                                    if (uri.equals(url)) {
                                        found = true;
                                        // The avatar gets position 0 and the others are renumbered
                                        // from 1 in list order. Example: photos a, b, c with b
                                        // chosen give b=0, a=1, c=2.
                                        photo.position = 0;
                                    } else {
                                        photo.position = position;
                                        position += 1;
                                    }
                                }
                                // Without a match nothing is saved, so stored positions stay as
                                // they were.
                                if (found) {
                                    for (MyPhotoModel photo : photos) {
                                        photo.save();
                                    }
                                }
                                App.database.setTransactionSuccessful();
                                // Cleared only after the reorder succeeds, so the next profile
                                // read reflects the new order.
                                mMemCache.remove(MemCacheKeys.getKey(Profile.class));
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }
                            // Sent even when saving the photos threw.
                            sendBroadcastMyProfileChanged();
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void deleteChatMessages(final List<Long> ids, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground2(Void... params) {
                try {
                    App.database.beginTransaction();
                    try {
                        for (long id : ids) {
                            MessageModel msg = App.activeRecordBase.findByID(MessageModel.class, id);
                            if (msg != null) {
                                // The server media file is removed only when pre is null. A local
                                // copy at localMediaUri is deleted separately.
                                if (msg.src != null && msg.pre == null) {
                                    MediaStorage.deleteFile(msg.src);
                                }
                                if (msg.localMediaUri != null) {
                                    new File(msg.localMediaUri).delete();
                                }
                                // Files deleted above are not restored if the transaction does not
                                // complete.
                                msg.delete();
                            }
                        }
                        App.database.setTransactionSuccessful();
                    } finally {
                        App.database.endTransaction();
                    }
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                }
                // Always reports true; a database error is only printed.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void addInterests(final Collection<String> interests, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.addInterests(interests, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        // Any non-null result, false included, triggers the local update, unlike
                        // setAvatar and removeInterests, which need true.
                        if (res.result != null) {
                            App.database.beginTransaction();
                            try {
                                addInterestsToMyProfile(interests, true);
                                App.database.setTransactionSuccessful();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }
                            // Runs after the transaction whatever its outcome.
                            mMemCache.remove(MemCacheKeys.getKey(Profile.class));
                            InterestsHelper.addInterestToFilter(interests);
                            sendBroadcastMyProfileChanged();
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void removeInterests(final String interest, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {

            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.removeInterests(interest, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        if ((res.result != null) && res.result) {
                            List<Long> ids = new ArrayList<>();
                            try {
                                List<InterestModel> list =
                                        App.activeRecordBase.findByColumn(InterestModel.class, CamelNotationHelper.toSQLName("value"), interest);
                                if (!list.isEmpty()) {
                                    // Only the first interest row with this value is used.
                                    ids.add(list.get(0).getID());
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                            try {
                                App.activeRecordBase.delete(MyInterestModel.class,
                                        CamelNotationHelper.toSQLName("interest_id") + " IN (" + TextUtils.join(",", ids) + ")", null);
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }
                            mMemCache.remove(MemCacheKeys.getKey(Profile.class));
                            // Удаляем интерес из фильтра поиска людей
                            InterestsHelper.delInterestFromFilter(interest);
                            sendBroadcastMyProfileChanged();
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

    @Override
    public void getInterestsUsers(final Collection<String> interests,
                                  final int page,
                                  final boolean lastPageFromServer,
                                  final ApiCallback<PaginatedSearchResult<User>> callback) {
        // Analytics events are logged on every call, whether or not the search succeeds.
        FlurryAgent.logEvent("Search interest", AppUtils.getFlurryMap("Interests", TextUtils.join(",", interests)));
        FlurryAgent.logEvent("I-Am", AppUtils.getFlurryMap("Features", "Search interests"));
        new ApiAsyncTask<Void, Void, PaginatedSearchResult<User>>() {
            boolean noConnection = false;
            PaginatedSearchResult<User> methodResult;
            @Override
            protected PaginatedSearchResult<User> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.searchInterestsUsers(interests, page,
                        new ServerApiCallback<Collection<UserProfile>>() {
                    @Override
                    public void callback(ServerApiResult<Collection<UserProfile>> result) {
                        ActiveRecordBase activeRecordBase = App.activeRecordBase;
                        if (result.result != null) {
                            // удаляем по возможности кеш
                            try {
                                // Page size is 30. The row at offset page*30 is the first cached
                                // entry of the requested page. It and every row with a higher _id
                                // are deleted before the fresh page is appended, so earlier pages
                                // stay. Example: page 2 reads "60, 1", the 61st cached row. This
                                // relies on cached rows having been inserted in page order with
                                // rising _id.
                                List<InterestsUserModel> cusers =
                                    App.activeRecordBase.find(InterestsUserModel.class,
                                        false, null, null, null, null, "_id",
                                        String.format(Locale.US, "%d, %d", page * 30, 1));
                                if (!cusers.isEmpty()) {
                                    App.activeRecordBase.delete(InterestsUserModel.class,
                                        "_id >= " + cusers.get(0).getID(), null);
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            }

                            List<User> resUsers = new ArrayList<User>(result.result.size());
                            UserProfileSaver userProfileSaver = new UserProfileSaver();
                            App.database.beginTransaction();
                            try {
                                for (UserProfile up : result.result) {
                                    UserModel user = userProfileSaver.saveUserProfileToDB(up, null, false);
                                    if (user != null) {
                                        User u = userDbToGuiModel(user);
                                        // Each listed user carries its own unread count.
                                        u.newMessagesCount = getNewMessagesCount(user.id);
                                        resUsers.add(u);

                                        // Сохраним id пользователей для поиска по интересам в кеш.
                                        InterestsUserModel cu =
                                                App.activeRecordBase.newEntity(InterestsUserModel.class);
                                        // Only the user's row id is cached; a page read from the
                                        // cache is rebuilt from UserModel rows.
                                        cu.user_id = user.getID();
                                        cu.save();
                                    }
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.setTransactionSuccessful();
                                App.database.endTransaction();
                            }
                            userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();
                            InterestsHelper.saveInterestsFilterChecksumm(interests);

                            PaginatedSearchResult<User> res = new PaginatedSearchResult<User>();
                            res.page = page;
                            res.items = resUsers;
                            res.pageFromServer = true;
                            methodResult = res;
                        } else {
                            // After a server failure the cache is used, unless the caller reports
                            // that the previous page came from the server and this is not the
                            // first page. In that case the result stays null.
                            if (!lastPageFromServer || (page <= 0)) {
                                methodResult = getInterestsUsersFromDb(page);
                            }
                        }
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return methodResult;
            }

            @Override
            protected void onPostExecute(PaginatedSearchResult<User> result) {
                callback.callback(ApiResult.newInstance(result, noConnection ? -2 : 200));
            }
        }.execute();
    }

    private PaginatedSearchResult<User> getInterestsUsersFromDb(int page) {
        PaginatedSearchResult<User> methodResult = null;

        try {
            List<UserModel> users = new ArrayList<UserModel>();
            // LIMIT "offset, count" with page 1 reads cached rows 31 to 60 in _id order. Missing
            // or banned users are dropped, so a page can hold fewer than 30 items.
            List<InterestsUserModel> cusers =
                    App.activeRecordBase.find(InterestsUserModel.class,
                            false, null, null, null, null, "_id",
                            String.format(Locale.US, "%d, %d",
                                    page * 30, 30));
            for (InterestsUserModel cu : cusers) {
                UserModel user =
                        App.activeRecordBase.findByID(UserModel.class, cu.user_id);
                if ((user != null) && !user.ban) {
                    users.add(user);
                }
            }
            // A page with no usable users yields null rather than an empty result.
            if (!users.isEmpty()) {
                List<User> resUsers = new ArrayList<User>(users.size());
                for (UserModel user : users) {
                    User u = userDbToGuiModel(user);
                    u.newMessagesCount = getNewMessagesCount(user.id);
                    resUsers.add(u);
                }
                PaginatedSearchResult<User> res = new PaginatedSearchResult<User>();
                res.page = page;
                res.items = resUsers;
                res.pageFromServer = false;
                methodResult = res;
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return methodResult;
    }

    @Override
    public void getInterestsUsersFromDb(final Collection<String> interests,
                                        final int page,
                                        final boolean forceFromServer,
                                        final ApiCallback<PaginatedSearchResult<User>> apiCallback) {
        if (forceFromServer) {
            // Passing false means a server failure always falls back to the cached pages.
            getInterestsUsers(interests, page, false, apiCallback);
        } else {
            new ApiAsyncTask<Void, Void, PaginatedSearchResult<User>>() {
                @Override
                protected PaginatedSearchResult<User> doInBackground2(Void... params) {
                    return getInterestsUsersFromDb(page);
                }

                @Override
                protected void onPostExecute(PaginatedSearchResult<User> result) {
                    apiCallback.callback(ApiResult.newInstance(result));
                }
            }.execute();
        }
    }

    private Collection<Interest> getTopInterests() {
        // The anonymous object gives the server callback a field res it can assign, which a
        // captured local variable would not allow. load() blocks on the latch, so it is only
        // called from a task body.
        return new Object() {
            Collection<Interest> res;
            public Collection<Interest> load() {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.getTopInterests(new ServerApiCallback<Collection<Interest>>() {
                    @Override
                    public void callback(ServerApiResult<Collection<Interest>> result) {
                        res = result.result;
                        // On success the stored top list is replaced as a whole inside one
                        // transaction. On failure the last stored list is returned instead.
                        if (res != null) {
                            App.database.beginTransaction();
                            try {
                                App.activeRecordBase.delete(TopInterestModel.class, null, null);
                                for (Interest ti : res) {
                                    TopInterestModel tim =
                                            App.activeRecordBase.newEntity(TopInterestModel.class);
                                    JsonHelper.copyFields(ti, tim);
                                    tim.save();
                                }
                                App.database.setTransactionSuccessful();
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.endTransaction();
                            }
                        } else {
                            try {
                                List<TopInterestModel> list = App.activeRecordBase.findAll(TopInterestModel.class);
                                res = new ArrayList<Interest>(list.size());
                                for (TopInterestModel tim : list) {
                                    Interest ti = new Interest();
                                    JsonHelper.copyFields(tim, ti);
                                    res.add(ti);
                                }
                            } catch (ActiveRecordException e) {
                                // If reading the stored list fails, res may be null or only partly
                                // filled.
                                e.printStackTrace();
                            }
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }
        }.load();
    }

    @Override
    public void getTopInterests(final ApiCallback<Collection<Interest>> apiCallback) {
        new ApiAsyncTask<Void, Void, Collection<Interest>>() {
            @Override
            protected Collection<Interest> doInBackground2(Void... params) {
                return getTopInterests();
            }

            @Override
            protected void onPostExecute(Collection<Interest> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void getUserInterests(final ApiCallback<List<String>> apiCallback) {
        new ApiAsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground2(Void... params) {
                List<String> list = null;
                try {
                    List<MyInterestModel> interests = App.activeRecordBase.findAll(MyInterestModel.class);
                    list = new ArrayList<String>(interests.size());
                    for (MyInterestModel mi : interests) {
                        InterestModel interest =
                                App.activeRecordBase.findByID(InterestModel.class, mi.interest_id);
                        list.add(interest.value);
                    }
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<String> result) {
                apiCallback.callback(ApiResult.newInstance(result));
            }
        }.execute();
    }

    @Override
    public void saveMediaImage(final InputStream file, final String extension, final ApiCallback<MediaFile> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<MediaFile>>() {

            ApiResult<MediaFile> res;

            @Override
            protected ApiResult<MediaFile> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.saveMediaImage(file, extension, new ServerApiCallback<MediaFile>() {
                    @Override
                    public void callback(ServerApiResult<MediaFile> result) {
                        // The image is only uploaded; nothing is written to the local database.
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<MediaFile> result) {
                apiCallback.callback(result);
            }
        }.execute();
    }

	@Override
	public void saveMediaToMediaStorage(final InputStream is, final String postfix, final ApiCallback<String> apiCallback) {

		new ApiAsyncTask<Void, Void, ApiResult<String>>() {
			
			@Override
			protected ApiResult<String> doInBackground2(Void... params) {
				String mediaUrl = MediaStorage.copyFile(is, postfix);
				return ApiResult.newInstance(mediaUrl);
			}
			
			@Override
			protected void onPostExecute(ApiResult<String> result) {
				apiCallback.callback(result);
			}
			
		}.execute();
	}
	
	@Override
	public void getNotesList(final ApiCallback<Collection<Note>> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Collection<Note>>>(){

			ApiResult<Collection<Note>> res;

			@Override
			protected ApiResult<Collection<Note>> doInBackground2(Void... params) {
				// The server call is asynchronous, so this latch blocks the background thread
				// until the callback has stored res. If the wait is interrupted, res is returned
				// as it stands and may still be null.
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.getNotesList(new ServerApiCallback<Collection<Note>>() {
					@Override
					public void callback(ServerApiResult<Collection<Note>> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
						// On a null server result the local notes are left untouched, but the
						// callback still gets res with the server's code and message.
						if (result.result != null) {
							ActiveRecordBase arb = App.activeRecordBase;
							// The blanking and the per-note saves share one transaction. If an
							// ActiveRecordException skips setTransactionSuccessful, all of it
							// rolls back.
							App.database.beginTransaction();
							try {
								ContentValues values = new ContentValues();
								// Blanks the note on every user row first, so a user missing from
								// the server list ends with an empty note rather than a stale one.
								values.put("note", "");
								// A null where clause updates all rows of the user table.
								App.database.update(CamelNotationHelper.toSQLName(UserModel.class.getSimpleName()), values, null, null);
								for (Note n : result.result) {
									UserModel user = UserModel.findById(n.id);
									if (user == null) {
										user = arb.newEntity(UserModel.class);
									}
									user.id = n.id;
									user.note = n.note;
									user.save();
								}
								App.database.setTransactionSuccessful();
								// Cached users may still hold their old notes, so the whole cache
								// is dropped once the new notes are committed.
								mMemCache.clear();
							} catch (ActiveRecordException e) {
								e.printStackTrace();
							} finally {
								App.database.endTransaction();
							}
						}
						// Counted down whether or not the result was usable, so the waiting thread
						// is released on server failure too.
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<Collection<Note>> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();		
	}

	@Override
	public void setNote(final String userId, final String note, final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>(){

			ApiResult<Boolean> res;

			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.setNote(userId, note, new ServerApiCallback<Boolean>() {
					@Override
					public void callback(ServerApiResult<Boolean> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
						// The null check comes before unboxing the Boolean.
						if (result.result != null && result.result) {
							UserModel user = UserModel.findById(userId);
							if (user != null) {
								user.note = note;
								try {
									user.save();
								} catch (ActiveRecordException e) {
									e.printStackTrace();
								}
								// Evicts the cached User so the next read reloads the updated note
								// from the database.
								mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
								sendBroadcastUsersChanged(user);
							}
						}
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();
	}
	
	@Override
	public void resetApplication(final ApiCallback<Void> apiCallback) {
		new ApiAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground2(Void... params) {
				// These values must outlive Prefs.clear(), so they are read first and written back
				// right after the clear.
				String node = Prefs.getStringProperty("CURRENT_NODE");
				String devnode = Prefs.getStringProperty("PREFS_DEV_NODE");
				boolean devNodeSet = Prefs.getBooleanProperty("PREFS_DEV_NODE_SET");
				float loc_latitude = Prefs.getFloatProperty("loc_latitude");
				float loc_longitude = Prefs.getFloatProperty("loc_longitude");
				String gcmId = Prefs.getStringProperty("C2DM_REGISTRATION_ID");
				
				
				Prefs.clear();
				
				Prefs.addStringProperty("CURRENT_NODE", node);
				Prefs.addFloatProperty("loc_latitude", loc_latitude);
				Prefs.addFloatProperty("loc_longitude", loc_longitude);
				Prefs.addStringProperty("PREFS_DEV_NODE", devnode);
				Prefs.addBooleanProperty("PREFS_DEV_NODE_SET", devNodeSet);
				Prefs.addStringProperty("C2DM_REGISTRATION_ID", gcmId);
				
				// Runs after the preferences are restored.
				clearDb(true);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				apiCallback.callback(ApiResult.newInstance(result));
			}
			
		}.execute();
	}

	@Override
	public void getNewMessagesCount(final String user_id, final ApiCallback<Integer> apiCallback) {
		// Unlike the no-argument overload, this per-user count is never read from or stored in the
		// cache.
		new ApiAsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground2(Void... params) {
				return getNewMessagesCount(user_id);
			}
			@Override
			protected void onPostExecute(Integer result) {
				apiCallback.callback(ApiResult.newInstance(result));
			}
		}.execute();
	}

	@Override
	public void getNewMessagesCount(final ApiCallback<Integer> apiCallback) {

		// A cache hit answers on the calling thread without starting a task. On a miss the count
		// is computed in the background and cached.
		Integer cnt = (Integer) mMemCache.get(MemCacheKeys.getNewMessagesCountKey());

		if (cnt != null) {
			apiCallback.callback(ApiResult.newInstance(cnt));
			return;
		}

		new ApiAsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground2(Void... params) {
				int newMessagesCount = getNewMessagesCountInternal();
				mMemCache.put(MemCacheKeys.getNewMessagesCountKey(), newMessagesCount);
				return newMessagesCount;
			}
			@Override
			protected void onPostExecute(Integer result) {
				apiCallback.callback(ApiResult.newInstance(result));
			}
		}.execute();
	}

	private void deleteUserMessagesAndChat(final String userId) {
		// Matches messages the user sent or received, so userId is bound to both placeholders.
		final String where = String.format(Locale.US, "%s = ? OR %s = ?", CamelNotationHelper.toSQLName("from_id"), CamelNotationHelper.toSQLName("to_id"));
		App.database.beginTransaction();
		try {
			App.activeRecordBase.delete(MessageModel.class, where, new String[]{userId, userId});
			App.activeRecordBase.delete(ChatModel.class, CamelNotationHelper.toSQLName("user_id") + "=?", new String[] { userId });
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		} finally {
			App.database.setTransactionSuccessful();
			App.database.endTransaction();
		}
	}

	@Override
	public void deleteUsersMessages(final Collection<String> usersIds, ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground2(Void... params) {
				// An empty set returns early. Otherwise substring(1) below would fail on an empty
				// string, and "IN ()" is not valid SQL.
				if (usersIds.isEmpty()) {
					return true;
				}

				// ids are quoted literals in the SQL; embedded quotes are doubled
				String xs = "";
				for (String ut : usersIds) xs += ",\"" + String.valueOf(ut).replace("\"", "\"\"") + "\"";
				// Drops the leading comma. For example, ids 7 and 9 give "7","9".
				xs = xs.substring(1);

				// Only rows whose chatMessage column holds the text "true" are deleted. The chat
				// rows at the next step are deleted for every listed id.
				String where = String.format(Locale.US, "(%s IN (%s) OR %s IN (%s)) AND %s = \"true\"",
						CamelNotationHelper.toSQLName("from_id"),
						xs,
						CamelNotationHelper.toSQLName("to_id"),
						xs,
						CamelNotationHelper.toSQLName("chatMessage"));
				App.database.execute("DELETE FROM " + CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()) + " WHERE " + where);
				App.database.execute("DELETE FROM " + CamelNotationHelper.toSQLName(ChatModel.class.getSimpleName()) + " WHERE " + CamelNotationHelper.toSQLName("user_id") + " IN (" + xs + ")");

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (apiCallback != null) {
					apiCallback.callback(ApiResult.newInstance(result));
				}
			}
		}.execute();
	}

	/**
	 * Removes local data about one user in a single transaction: messages either way, chat,
	 * photos, interests, gifts from that user to the own profile, circle memberships and the user
	 * row.
	 */
	private void deleteUserDataFromDB(final String userId) {
		App.database.beginTransaction();
		try {
			String where = String.format(Locale.US, "%s = ? OR %s = ?", CamelNotationHelper.toSQLName("from_id"), CamelNotationHelper.toSQLName("to_id"));
			App.activeRecordBase.delete(MessageModel.class, where, new String[] { userId, userId });

			where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("user_id"));
			App.activeRecordBase.delete(ChatModel.class, where, new String[] { userId });
			App.activeRecordBase.delete(PhotoModel.class, where, new String[] { userId });
			App.activeRecordBase.delete(UserInterestModel.class, where, new String[] { userId });

			ProfileModel myProfile = ProfileModel.getProfile();
			where = String.format(Locale.US, "%s = ? AND %s = ?", CamelNotationHelper.toSQLName("fromUser"), CamelNotationHelper.toSQLName("toUser"));
			// Only gifts sent by this user to the current profile are removed.
			App.activeRecordBase.delete(GiftModel.class, where, new String[] { userId, myProfile.id });

			UserModel uxmodel = UserModel.findById(userId);
			if (uxmodel != null) {
				where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("user_id"));
				// Circle rows refer to the user's local row id, not the server id. The user must
				// be looked up before uxmodel.delete() below, or the key is lost.
				App.activeRecordBase.delete(CircleUserModel.class, where, new String[] { uxmodel.getID() + "" });
			}
			if (uxmodel != null) {
				uxmodel.delete();
			}

			// The broadcast is keyed by the own profile id because the removed gifts were
			// addressed to it.
			sendBroadcastGiftsChaged(Arrays.asList(myProfile.id));
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		} finally {
			App.database.setTransactionSuccessful();
			App.database.endTransaction();
		}
	}

	private void clearUserFields(UserModel uxmodel) {
	}

	/**
	 * Returns the user found by id, or null when there is no local row.
	 */
	private UserModel clearUserFields(String userId) {
		UserModel user = UserModel.findById(userId);
		if (user != null) clearUserFields(user);
		return user;
	}

	private void sendBroarcastUserRemoved(String userId) {
		UserRemovedEvent event = new UserRemovedEvent(userId);
		EventBus.getDefault().post(event);
	}

	@Override
	public void complain(final String userId, final String reason, final boolean ban, final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>(){
			ApiResult<Boolean> res;
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.complain(Arrays.asList(userId), reason, ban, new ServerApiCallback<Boolean>() {
					@Override
					public void callback(ServerApiResult<Boolean> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
						// Local cleanup happens only when the server confirms and the complaint is
						// a ban. A plain complaint changes nothing locally.
						if (result.result != null && result.result && ban) {

							UserModel user = UserModel.findById(userId);
							if (user != null) {
								user.ban = true;
								clearUserFields(user);
								try {
									user.save();
								} catch (ActiveRecordException e) {
									e.printStackTrace();
								}
								sendBroadcastUsersChanged(user);
							}

							// delete chat and messages of the user complained about
							deleteUserMessagesAndChat(userId);
							// Evicts the cached User so a later read does not return the banned
							// user from memory.
							mMemCache.remove(MemCacheKeys.getKey(User.class, userId));

							sendBroarcastUserRemoved(userId);
						}
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}
			
			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				apiCallback.callback(result);
			}
		}.execute();		
		
	}

	/**
	 * Counts distinct senders that have at least one message whose is_new column holds the text
	 * "true". For example, three new messages from two senders give 2.
	 */
	@Override
	public int getNumberOfUsersWithUnreadMessages() {
		int result = 0;
		
		String where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("is_new"));
		Cursor res;
		try {
			res = App.database.query(CamelNotationHelper.toSQLName(MessageModel.class.getSimpleName()),
					new String[]{ String.format(Locale.US, "COUNT(DISTINCT %s) AS users_count", CamelNotationHelper.toSQLName("from_id")) },
					where,
					new String[]{"true"});
			
			// A null cursor is counted as no unread messages.
			if (res == null) {
				result = 0;
			} else {
				// COUNT always yields exactly one row, so moving to the first row is enough.
				res.moveToFirst();
				result = res.getInt(0);
				res.close();
			}
			
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void getSocialAuthHtml(final ApiCallback<String> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<String>>(){
			ApiResult<String> res;
			@Override
			protected ApiResult<String> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.getSocialAuthHtml(new ServerApiCallback<String>() {
					@Override
					public void callback(ServerApiResult<String> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<String> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();		
	}

	@Override
	public void getSocialAvailable(final ApiCallback<Collection<SocialNetwork>> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Collection<SocialNetwork>>>(){
			ApiResult<Collection<SocialNetwork>> res;
			@Override
			protected ApiResult<Collection<SocialNetwork>> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.getSocialAvailable(new ServerApiCallback<Collection<SocialNetwork>>() {
					@Override
					public void callback(ServerApiResult<Collection<SocialNetwork>> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<Collection<SocialNetwork>> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();		
	}

	@Override
	public void getUserSocialProfiles(final ApiCallback<List<SocialProfile>> apiCallback) {
		new ApiAsyncTask<Void, Void, List<SocialProfile>>() {
			@Override
			protected List<SocialProfile> doInBackground2(Void... params) {
				List<SocialProfile> result;
				try {
					// Copies each stored profile into a SocialProfile. On a database error the
					// callback receives a null list instead of a partial one.
					List<MySocialProfileModel> sps = App.activeRecordBase.findAll(MySocialProfileModel.class);
					result = new ArrayList<>(sps.size());
					for (MySocialProfileModel sp : sps) {
						SocialProfile tsp = new SocialProfile();
						JsonHelper.copyFields(sp, tsp);
						result.add(tsp);
					}
				} catch (ActiveRecordException e) {
					e.printStackTrace();
					result = null;
				}
				return result;
			}
			@Override
			protected void onPostExecute(List<SocialProfile> result) {
				apiCallback.callback(ApiResult.newInstance(result));
			}
		}.execute();
	}

	@Override
	public void deleteSocialAccount(final String service, final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>(){
			ApiResult<Boolean> res;
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.deleteSocialAccount(service, new ServerApiCallback<Boolean>() {
					@Override
					public void callback(ServerApiResult<Boolean> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
						if (result.result != null && result.result) {
							try {
								// Local rows for this service are removed only after the server
								// confirms. The profile-changed broadcast follows even if the
								// local delete fails.
								App.activeRecordBase.deleteByColumn(MySocialProfileModel.class, CamelNotationHelper.toSQLName("service"), service);
							} catch (ActiveRecordException e) {
								e.printStackTrace();
							}
							sendBroadcastMyProfileChanged();
						}
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}
			
			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();		
	}

	@Override
	public void getAuthCode(final ApiCallback<String> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<String>>(){
			ApiResult<String> res;
			@Override
			protected ApiResult<String> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.getAuthCode(new ServerApiCallback<String>() {
					@Override
					public void callback(ServerApiResult<String> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<String> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();		
	}

	@Override
	public void authViaCode(final String code, final ApiCallback<Boolean> apiCallback) {
		// The interests filter is cleared before the request, so it is empty even when
		// authorisation fails.
		Prefs.clearArray("interests_filter_array");

		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
			ApiResult<Boolean> res;

			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				// The worker thread blocks until the server callback counts this latch down. Each
				// branch of the callback must count down exactly once, or the task never finishes.
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.authViaCode(code, new ServerApiCallback<Boolean>() {
					@Override
					public void callback(ServerApiResult<Boolean> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
						// A null result counts as failure, just like false.
						if (result.result != null && result.result) {
							// On success, per-account search state and the local database are
							// reset before the profile is fetched. Nothing from a previous session
							// survives into the new one.
							Prefs.setProfileActivated(false);
							Prefs.deleteKey("LAST_RECEIVED_MESSAGE_ID");
							Prefs.deleteKey("PREFS_CIRCLES_LOADED");
							Prefs.deleteKey("LAST_SEARCH_SEX");
							Prefs.deleteKey("LAST_SEARCH_AGE_F");
							Prefs.deleteKey("LAST_SEARCH_AGE_L");
							Prefs.deleteKey("LAST_SEARCH_ONLINE");
							Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_LATITUDE");
							Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_LONGTITUDE");
							Prefs.deleteKey("LAST_SEARCH_LATITUDE");
							Prefs.deleteKey("LAST_SEARCH_LONGTITUDE");
							Prefs.deleteKey("LAST_SEARCH_TIME_FROM_SERVER");
							Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_TIME_FROM_SERVER");
							Prefs.clearArray("interests_filter_array");
							clearDb(true);

							// The latch is released only inside this callback, so the task waits
							// for the profile as well as for authorisation.
							getMyProfileSameThread(true, new ApiCallback<Profile>() {
								@Override
								public void callback(ApiResult<Profile> result) {
									Profile profile = result.result;
									// The profile counts as activated only with a birthday, a
									// name, a sex and at least one photo. Otherwise the flag stays
									// false from the reset above.
									if (profile != null
											&& !TextUtils.isEmpty(profile.birthday)
											&& !TextUtils.isEmpty(profile.name)
											&& profile.sex != null
											&& profile.photos != null
											&& profile.photos.length > 0) {
										Prefs.setProfileActivated(true);
										ProfileHelper.restoreFilter(profile);
										InterestsHelper.addInterestToFilter(Arrays.asList(profile.interests));
									}
									latch.countDown();
								}
							});
						} else {
							latch.countDown();
						}
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				// These follow-up syncs start only after a successful login, and their results are
				// not reported to the caller.
				if (result.result != null && result.result) {
					getNotesList(null);
					receiveMessages(null);
					getFavoriteUsers(true, null);
					getMutualUsers(true, null);
					syncCircles(null, null);
				}
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();
	}

	@Override
	public void loadFeedList(int page, ApiCallback<PaginatedSearchResult<FeedItem>> apiCallback) {
		loadFeedList(page, false, false, apiCallback);
	}

	@Override
	public void loadFeedList(final int page, final boolean preview, final boolean inCircles,
			final ApiCallback<PaginatedSearchResult<FeedItem>> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<PaginatedSearchResult<FeedItem>>>() {
			ApiResult<PaginatedSearchResult<FeedItem>> methodResult;

			@Override
			protected ApiResult<PaginatedSearchResult<FeedItem>> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				final boolean lastPageFromServer = Prefs.getBooleanProperty("LAST_FEED_PAGE_FROM_SERVER");
				// The requested page is sent only if the last feed page came from the server.
				// Otherwise page 0 is fetched whatever page the caller asked for.
				serverApi.loadFeedList(null, null, lastPageFromServer ? page : 0, preview, inCircles, new ServerApiCallback<List<FeedItemJSON>>() {
					@Override
					public void callback(ServerApiResult<List<FeedItemJSON>> result) {
						// For this feed the item count passed on is the size of the returned list.
						// The wall feed uses the server's counts field instead.
						methodResult = processFeedsFromServer(null, page, lastPageFromServer, result.result, result.result != null ? result.result.size() : 0, preview, inCircles);
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return methodResult;
			}

			@Override
			protected void onPostExecute(ApiResult<PaginatedSearchResult<FeedItem>> result) {
				apiCallback.callback(result);
			}
		}.execute();
	}

	private void saveCommentsToDb(String objectId, String objectType, String userId, List<CommentJSON> comments, boolean preview) {
		final UserProfileSaver profileSaver = new UserProfileSaver();
		App.database.beginTransaction();
		try {
			// A full refresh deletes uploaded comments for this object that are not marked
			// deleted. Comments still waiting for upload, and those marked deleted, are kept.
			if (!preview) {
				App.activeRecordBase.delete(CommentModel.class,
					CamelNotationHelper.toSQLName("object_id") + " = ? AND " +
						CamelNotationHelper.toSQLName("object_type") + " = ? AND " +
						CamelNotationHelper.toSQLName("uploadedToServer") + " = ? AND " +
						CamelNotationHelper.toSQLName("deleted") + " != ?",
					new String[]{objectId, objectType, Boolean.toString(true), Boolean.toString(true)});
			}
			// Rows left after the delete are read so their mids can be skipped below. This stops a
			// comment from being stored twice.
			final List<CommentModel> list = App.activeRecordBase.find(CommentModel.class,
				false,
				CamelNotationHelper.toSQLName("object_id") + " = ? AND " +
					CamelNotationHelper.toSQLName("object_type") + " = ?",
				new String[]{objectId, objectType},
				null,
				null,
				null,
				null);
			final Set<String> mIds = new HashSet<>();
			for (CommentModel model : list) {
				mIds.add(model.mid);
			}

			for (CommentJSON comment : comments) {
				// Comments without a user are dropped, because user_id and the author's profile
				// come from it.
				if (comment.user != null && !mIds.contains(comment.mid)) {
					profileSaver.saveUserProfileToDB(comment.user, null, false);
					CommentModel commentDb = App.activeRecordBase.newEntity(CommentModel.class);
					commentDb.mid = comment.mid;
					commentDb.date_create = comment.date_create;
					commentDb.text = comment.text;
					commentDb.user_id = comment.user.id;
					commentDb.object_id = objectId;
					commentDb.object_type = objectType;
					commentDb.uploadedToServer = true;
					commentDb.save();
				}
			}
			// If saving throws, the transaction is not marked successful and endTransaction rolls
			// back every change, including the delete.
			App.database.setTransactionSuccessful();
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		} finally {
			App.database.endTransaction();
		}
		// This runs after the transaction has ended, whether it committed or not.
		profileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();
	}

	private void loadCommentsFromServer(final String objectId, final String objectType, final String userId) {
		final CountDownLatch latch = new CountDownLatch(1);
		serverApi.getComments(objectId, objectType, userId, new ServerApiCallback<List<CommentJSON>>() {
			@Override
			public void callback(ServerApiResult<List<CommentJSON>> result) {
				if (result.result != null) {
					saveCommentsToDb(objectId, objectType, userId, result.result, false);
				}
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private List<CommentItem> getComments(String objectId, String objectType, String userId, boolean preview) {
		List<CommentItem> res = new ArrayList<>();
		try {
			String limit = null;
			if (preview) {
				// "0, 3" means offset 0 and at most 3 rows, which are the three newest comments
				// given the DESC order below.
				limit = String.format(Locale.US, "0, %d", 3);
			}
			final List<CommentModel> list = App.activeRecordBase.find(CommentModel.class,
				false,
				CamelNotationHelper.toSQLName("object_id") + " = ? AND " +
					CamelNotationHelper.toSQLName("object_type") + " = ? AND " +
					CamelNotationHelper.toSQLName("deleted") + " != ?",
				new String[]{objectId, objectType, Boolean.toString(true)},
				null,
				null,
				CamelNotationHelper.toSQLName("date_create") + " DESC",
				limit);

			final ProfileModel profile = ProfileModel.getProfile();
			for (CommentModel comment : list) {
				if (comment.user_id != null) {
					if (TextUtils.equals(comment.text, "uuuu")) {
						LogHelper.i("-TAG-", "FeedCommentsChangedEvent uuuu deleted = " + comment.deleted);
					}
					final UserModel user = UserModel.findById(comment.user_id);
					// Comments whose author is missing from the local database or banned are left
					// out.
					if (user != null && !user.ban) {
						CommentItem item = new CommentItem();
						item.date_create = comment.date_create;
						item.mid = comment.mid;
						item.text = comment.text;
						item.user = userDbToGuiModel(user);
						// A comment is also marked as mine when the object belongs to the current
						// profile (userId). This lets the owner act on other people's comments.
						item.isMine = TextUtils.equals(user.id, profile.id) || TextUtils.equals(userId, profile.id);
						res.add(item);
					}
				}
			}
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public void getComments(final String objectId, final String objectType, final String userId, final boolean fromServer,
					 final ApiCallback<List<CommentItem>> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<List<CommentItem>>>(){
			@Override
			protected ApiResult<List<CommentItem>> doInBackground2(Void... params) {
				if (fromServer) {
					loadCommentsFromServer(objectId, objectType, userId);
				}
				// The local database is always the source of what is returned, even right after a
				// server load. The full list is returned, not a preview.
				return ApiResult.newInstance(getComments(objectId, objectType, userId, false));
			}
			@Override
			protected void onPostExecute(ApiResult<List<CommentItem>> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();
	}

	@Override
	public void loadOneFeed(final String mid, final ApiCallback<FeedItem> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<FeedItem>>() {
			ApiResult<FeedItem> methodResult;

			@Override
			protected ApiResult<FeedItem> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				serverApi.loadFeedList(null, mid, 0, false, false, new ServerApiCallback<List<FeedItemJSON>>() {
					@Override
					public void callback(ServerApiResult<List<FeedItemJSON>> result) {
						// A non-null but empty server list gives a null item. Only a null list
						// falls back to the local database.
						if (result.result != null) {
							if (!result.result.isEmpty()) {
								final FeedItemJSON f = result.result.get(0);
								FeedItem item = new FeedItem();
								UserModel user = null;
								if (f.user != null) {
									user = UserModel.findById(f.user.id);
								}
								// The item is built only if the author is already stored locally.
								// The ban flag is checked only in the local fallback below.
								if (user != null) {
									item.user = userDbToGuiModel(user);
									final ProfileModel profile = ProfileModel.getProfile();

									// These fields are left out of the generic copy: user is set
									// from the database model, and likes arrives as an object
									// whose count and users are mapped by hand.
									final ArrayList<String> exceptFields = new ArrayList<>();
									exceptFields.add("user");
									exceptFields.add("likesCount");
									exceptFields.add("likes");

									JsonHelper.copyFields(f, item, exceptFields);
									item.isMe = TextUtils.equals(profile.id, user.id);

									if (f.fdata != null) {
										item.fdata_photo = f.fdata.photo;
										item.fdata_text = f.fdata.text;
									}
									if (f.likes != null) {
										item.likesCount = f.likes.count;
										item.likes = SQLHelper.arrayToString(f.likes.users);
									}
									if (f.comments != null) {
										item.commentsCount = f.comments.count;
									}
									methodResult = ApiResult.newInstance(item, result.serverCode, result.message);
								}
							}
						} else {
							// No server data: fall back to the locally stored feed item
							try {
								final List<FeedModel> list = App.activeRecordBase.findByColumn(FeedModel.class,
									CamelNotationHelper.toSQLName("mid"), mid);
								if (!list.isEmpty()) {
									FeedModel fm = list.get(0);
									FeedItem f = new FeedItem();
									JsonHelper.copyFields(fm, f);
									UserModel um = UserModel.findById(fm.user_id);
									if (um != null && !um.ban) {
										f.user = userDbToGuiModel(um);
										final ProfileModel profile = ProfileModel.getProfile();
										f.isMe = TextUtils.equals(profile.id, um.id);
										methodResult = ApiResult.newInstance(f, result.serverCode, result.message);
									}
								}
							} catch (ActiveRecordException e) {
								e.printStackTrace();
							}
						}

						// The caller always gets a non-null ApiResult, with a null item when
						// nothing was found.
						if (methodResult == null) {
							methodResult = ApiResult.newInstance(null, result.serverCode, result.message);
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return methodResult;
			}

			@Override
			protected void onPostExecute(ApiResult<FeedItem> result) {
				apiCallback.callback(result);
			}
		}.execute();
	}

	@Override
	public void loadWallFeedList(String userId, int page, ApiCallback<PaginatedSearchResult<FeedItem>> apiCallback) {
		loadWallFeedList(userId, page, false, apiCallback);
	}

	@Override
	public void loadWallFeedList(final String userId, final int page, final boolean preview, final ApiCallback<PaginatedSearchResult<FeedItem>> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<PaginatedSearchResult<FeedItem>>>() {
			ApiResult<PaginatedSearchResult<FeedItem>> methodResult;

			@Override
			protected ApiResult<PaginatedSearchResult<FeedItem>> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);
				final boolean lastPageFromServer = Prefs.getBooleanProperty("LAST_FEED_PAGE_FROM_SERVER");
				serverApi.loadWallFeedList(userId, lastPageFromServer ? page : 0, preview, new ServerApiCallback<WallFeedJSON>() {
					@Override
					public void callback(ServerApiResult<WallFeedJSON> result) {
						// If the result is null, a null list and a count of 0 are passed on.
						methodResult = processFeedsFromServer(userId, page, lastPageFromServer,
							(result.result != null ? result.result.list : null),
							result.result != null ? result.result.counts : 0,
							preview, false);
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return methodResult;
			}

			@Override
			protected void onPostExecute(ApiResult<PaginatedSearchResult<FeedItem>> result) {
				apiCallback.callback(result);
			}
		}.execute();
	}

	/**
	 * Removes only the first model with this mid from the given list and returns it, or null if
	 * none matches. The caller's list is changed.
	 */
	private FeedModel removeFeedFromList(List<FeedModel> list, final String mid) {
		for (Iterator<FeedModel> it = list.iterator(); it.hasNext();) {
			final FeedModel model = it.next();
			if (TextUtils.equals(model.mid, mid)) {
				it.remove();
				return model;
			}
		}
		return null;
	}

    /**
     * Turns one server feed page into GUI items and caches it in FeedModel rows, all in one DB
     * transaction. A null inputList means the server gave no data, so the page comes from the
     * local cache instead. userId null selects the general feed. A non-null userId selects that
     * user's personal wall. counts is the server's total; it is adjusted here for skipped and
     * merged local items.
     */
    private ApiResult<PaginatedSearchResult<FeedItem>> processFeedsFromServer(String userId,
                                                                              int page,
                                                                              boolean lastPageFromServer,
                                                                              List<FeedItemJSON> inputList,
                                                                              int counts,
                                                                              boolean preview,
                                                                              boolean inCircles) {

        final boolean personalWall = userId != null;

        // A page number is only trusted when the previous page also came from the server.
        // Otherwise the request is treated as page 0, which wipes and reloads the cache. For
        // example, page 3 with lastPageFromServer false gives serverPage 0.
        int serverPage = ((lastPageFromServer) ? page : 0);

        ApiResult<PaginatedSearchResult<FeedItem>> methodResult = null;

        try {
            ProfileModel profile = ProfileModel.getProfile();

            List<FeedItem> resList = null;
            if (inputList != null) {

                App.database.beginTransaction();

                resList = new ArrayList<>();
                UserProfileSaver userProfileSaver = new UserProfileSaver();
                try {
                    //Удаление старых записей
                    if (serverPage == 0) {
                        // The current user's own wall is never wiped here. Its rows are matched
                        // against server items below, and some may be local feeds not yet
                        // uploaded.
                        if (!TextUtils.equals(profile.id, userId)) {
                            if (personalWall) {
                                // Boolean columns are compared with the string "true", so the same
                                // convention must be used when writing them.
                                App.activeRecordBase.delete(FeedModel.class, CamelNotationHelper.toSQLName("user_id") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?", new String[]{userId, "true"});
                            } else {
                                if (inCircles) {
                                    // General feed rows are split by inCircles. Personal wall rows
                                    // are excluded, so a general refresh leaves the walls alone.
                                    App.activeRecordBase.delete(FeedModel.class, CamelNotationHelper.toSQLName("personalWall") + " != ? AND " + CamelNotationHelper.toSQLName("inCircles") + " = ?", new String[]{"true", "true"});
                                } else {
                                    App.activeRecordBase.delete(FeedModel.class, CamelNotationHelper.toSQLName("personalWall") + " != ? AND " + CamelNotationHelper.toSQLName("inCircles") + " != ?", new String[]{"true", "true"});
                                }

                            }
                        }
                    }

                    List<FeedModel> feedsExists = null;
                    // On the own wall, all own wall rows are loaded, newest first. Matched ones
                    // are removed as server items arrive.
                    if (TextUtils.equals(profile.id, userId)) {
                        //вытаскиваем из базы наши фиды для синхронизации с сервером
                        List<FeedModel> feedModels = App.activeRecordBase.find(FeedModel.class, false,
                                CamelNotationHelper.toSQLName("user_id") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ?",
                                new String[]{profile.id, "true"},
                                null, null, CamelNotationHelper.toSQLName("date_create") + " DESC", null);
                        feedsExists = feedModels;
                    } else if (userId == null) {
                        //вытаскиваем из базы наши фиды для синхронизации с сервером
                        List<FeedModel> feedModels = App.activeRecordBase.find(FeedModel.class, false,
                                CamelNotationHelper.toSQLName("user_id") + " = ? AND " + CamelNotationHelper.toSQLName("personalWall") + " = ? AND " + CamelNotationHelper.toSQLName("uploadedToServer") + " != ?",
                                new String[]{profile.id, "true", "true"},
                                null, null, CamelNotationHelper.toSQLName("date_create") + " DESC", null);
                        feedsExists = feedModels;
                    }

                    for (FeedItemJSON f : inputList) {
                        UserModel user = null;
                        if (f.user != null) {
                            user = userProfileSaver.saveUserProfileToDB(f.user, null, false);
                        }

                        // Items with no user, or with a banned user, are dropped and never cached.
                        if (user == null) continue;
                        if (user.ban) continue;

                        FeedModel feedExists = null;
                        // Only on the own wall is a server item matched to a local row by mid.
                        // Matched rows are taken out of feedsExists, so after the loop it holds
                        // only rows the server did not return.
                        if (TextUtils.equals(userId, profile.id)) {//есть ли такой фид уже, чтоб не упоминался
                            feedExists = removeFeedFromList(feedsExists, f.mid);
                            // A server item the user deleted locally is hidden, and the total
                            // drops by one.
                            if (feedExists != null && feedExists.deleted) {
                                counts--;
                                continue;
                            }
                        }
                        // f.user is non-null here, because user is only set when f.user is
                        // present.
                        f.isMe = profile.id.equals(f.user.id);

                        // Only server items with no local row are written. A matched local row
                        // keeps its own state.
                        if (feedExists == null) {//не нашли наш фид из базы, пришел с сервера
                            FeedModel feed = App.activeRecordBase.newEntity(FeedModel.class);
                            if (f.user != null) {
                                feed.user_id = f.user.id;
                            }
                            // likes are skipped by the reflective copy because they arrive as an
                            // object and are flattened into likesCount and a string below.
                            ArrayList<String> exceptFields = new ArrayList<>();
                            exceptFields.add("likesCount");
                            exceptFields.add("likes");

                            JsonHelper.copyFields(f, feed, exceptFields);
                            // List data is stored as a string and turned back into a list on read
                            // for "new_interest" feeds.
                            if (f.data instanceof ArrayList) {
                                feed.data = SQLHelper.listToString((ArrayList) f.data);
                            }
                            if (f != null && f.fdata != null) {
                                feed.fdata_text = f.fdata.text;
                                feed.fdata_photo = f.fdata.photo;
                            }
                            if (f.likes != null) {
                                feed.likesCount = f.likes.count;
                                feed.likes = SQLHelper.arrayToString(f.likes.users);
                            }
                            // These flags decide which of the delete and find queries will match
                            // this row later.
                            feed.personalWall = personalWall;//какой стене принадлежит фид
                            feed.inCircles = inCircles;
                            // Marked as uploaded so the local merge below skips it.
                            feed.uploadedToServer = true;

                            //////save comments///////////
                            if (f.comments != null) {
                                feed.commentsCount = f.comments.count;

                                if (f.comments.commentItems != null)
                                    saveCommentsToDb(f.mid,
                                            "feed",
                                            f.user.id,
                                            f.comments.commentItems,
                                            preview);
                            }

                            feed.save();
                        }

                        FeedItem item = new FeedItem();
                        item.user = userDbToGuiModel(user);

                        // user is skipped because item.user is built from the stored UserModel,
                        // which honours ban.
                        ArrayList<String> exceptFields = new ArrayList<>();
                        exceptFields.add("user");
                        exceptFields.add("likesCount");
                        exceptFields.add("likes");

                        JsonHelper.copyFields(f, item, exceptFields);
                        if (f.fdata != null) {
                            item.fdata_photo = f.fdata.photo;
                            item.fdata_text = f.fdata.text;
                        }

                        if (f.likes != null) {
                            item.likesCount = f.likes.count;
                            item.likes = SQLHelper.arrayToString(f.likes.users);
                        }

                        if (f.comments != null)
                            item.commentsCount = f.comments.count;

                        // Comments are read back from the DB, so server comments saved just above
                        // are included.
                        item.comments = getComments(f.mid, "feed", f.user.id, preview);
                        resList.add(item);
                    }

                    //на первой странице добавляем локальные фиды, ещё не загруженные на сервер
                    if ((TextUtils.equals(userId, profile.id) || userId == null) && page == 0) {
                        // feedsExists is non-null here, because the same userId condition loaded
                        // it above.
                        for (FeedModel fm : feedsExists) {
                            if (fm.deleted || fm.uploadedToServer) continue;// фиды, помеченные удалёнными или уже загруженные на сервер, пропускаем

                            FeedItem item = new FeedItem();
                            JsonHelper.copyFields(fm, item);
                            item.comments = getComments(fm.mid, "feed", fm.user_id, preview);
                            UserModel um = UserModel.findById(fm.user_id);
                            if (um == null) continue;
                            if (um.ban) continue;

                            item.user = userDbToGuiModel(um);
                            item.isMe = profile.id.equals(item.user.id);
                            int i = 0;
                            // Insertion keeps resList sorted by date_create, newest first. For
                            // example, with dates [50, 40, 30], an item dated 45 lands at index 1.
                            while (i < resList.size()) {
                                if (item.date_create < resList.get(i).date_create)
                                    i++;
                                else break;
                            }
                            resList.add(i, item);
                            // Each merged local item raises the reported total by one.
                            counts++;
                        }
                    }

                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                } finally {
                    App.database.setTransactionSuccessful();
                    App.database.endTransaction();
                }
                // Sent only after the transaction has ended, so listeners can read the saved
                // profiles.
                userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();

                // Records that the first page came from the server. The cache fallback below sets
                // it back to false.
                Prefs.addBooleanProperty(
                        "LAST_FEED_PAGE_FROM_SERVER",
                        true);

                PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<>();
                res.page = serverPage;
                res.items = resList;
                res.totalCount = counts;
                methodResult = ApiResult.newInstance(res);

            } else if (lastPageFromServer && page > 0) {//добавление следующих страниц после уже загруженных с сервера
                methodResult = ApiResult.newInstance(null);
            } else {
                // Later pages with no server data give an empty list with the requested page
                // number and no total.
                if (page > 0) {

                    PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<>();
                    res.page = page;
                    res.items = new ArrayList<>();
                    methodResult = ApiResult.newInstance(res);
                } else {//взятие фидов с локальной базы, сервер не отвечат
                    Prefs.addBooleanProperty(
                            "LAST_FEED_PAGE_FROM_SERVER",
                            false);
                    try {
                        List<FeedModel> feedModels;
                        if (personalWall) {
                            feedModels = App.activeRecordBase.find(
                                    FeedModel.class,
                                    false,
                                    CamelNotationHelper.toSQLName("user_id") + "=? AND " +
                                            CamelNotationHelper.toSQLName("deleted") + " != ? AND " +
                                            CamelNotationHelper.toSQLName("personalWall") + "=?",
                                    new String[]{userId, "true", "true"},
                                    null,
                                    null,
                                    CamelNotationHelper.toSQLName("date_create") + " DESC",
                                    null);
                        } else {
                            if (inCircles) {
                                feedModels = App.activeRecordBase.find(
                                        FeedModel.class,
                                        false,
                                        CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                                                CamelNotationHelper.toSQLName("personalWall") + "!=? AND " +
                                                CamelNotationHelper.toSQLName("inCircles") + "=?",
                                        new String[]{"true", "true", "true"},
                                        null,
                                        null,
                                        CamelNotationHelper.toSQLName("date_create") + " DESC",
                                        null);
                            } else {
                                feedModels = App.activeRecordBase.find(
                                        FeedModel.class,
                                        false,
                                        CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                                                CamelNotationHelper.toSQLName("personalWall") + "!=? AND " +
                                                CamelNotationHelper.toSQLName("inCircles") + "!=?",
                                        new String[]{"true", "true", "true"},
                                        null,
                                        null,
                                        CamelNotationHelper.toSQLName("date_create") + " DESC",
                                        null);
                            }

                        }
                        List<FeedItem> feeds = new ArrayList<>(feedModels.size());
                        for (FeedModel fm : feedModels) {
                            FeedItem feed = new FeedItem();
                            JsonHelper.copyFields(fm, feed);

                            // Only "new_interest" feeds store list data. Every other type keeps
                            // data as stored.
                            if (fm.type.equals("new_interest") == true) {
                                feed.data = SQLHelper.stringToList(fm.data);
                            }

                            feed.comments = getComments(fm.mid, "feed", fm.user_id, preview);
                            UserModel um = UserModel.findById(fm.user_id);
                            if (um == null) continue;
                            if (um.ban) continue;

                            feed.user = userDbToGuiModel(um);
                            feed.isMe = profile.id.equals(feed.user.id);
                            feeds.add(feed);
                        }

                        // An empty cache gives a null payload instead of an empty page.
                        if (feeds.isEmpty()) {
                            methodResult = ApiResult.newInstance(null);
                            return methodResult;
                        }

                        PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<>();
                        res.page = page;
                        res.items = feeds;
                        res.totalCount = feeds.size();

                        methodResult = ApiResult.newInstance(res);
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Throwable undeclared$) {
            // Rethrows any Throwable unchanged, including checked ones, without wrapping.
            throw undeclared$;
        }
        return methodResult;
    }

    /**
     * Reads one page of the current user's own wall from the cache only, newest first. Returns
     * null when the page is empty.
     */
    private PaginatedSearchResult<FeedItem> loadWallFeedListFromDB(int page) {
        final int pageSize = 30;

        PaginatedSearchResult<FeedItem> methodResult = null;
        ProfileModel profile = ProfileModel.getProfile();
        try {
            List<FeedModel> feedModels;
            List<FeedItem> feeds = new ArrayList<>();
            feedModels = App.activeRecordBase.find(
                    FeedModel.class,
                    false,
                    CamelNotationHelper.toSQLName("user_id") + "=? AND " +
                            CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                            CamelNotationHelper.toSQLName("personalWall") + "=?",
                    new String[]{profile.id, "true", "true"},
                    null,
                    null,
                    CamelNotationHelper.toSQLName("date_create") + " DESC",
                    String.format(Locale.US, "%d, %d", page * pageSize, pageSize));

            List<FeedModel> feedModels2 = App.activeRecordBase.find(
                    FeedModel.class,
                    false,
                    CamelNotationHelper.toSQLName("user_id") + "=? AND " +
                            CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                            CamelNotationHelper.toSQLName("personalWall") + "=?",
                    new String[]{profile.id, "true", "true"},
                    null,
                    null,
                    CamelNotationHelper.toSQLName("date_create") + " DESC",
                    String.format(Locale.US, "%d, %d", page * pageSize, pageSize));
            feedModels2.toString();

            for (FeedModel mo : feedModels) {
                FeedItem feed = new FeedItem();
                JsonHelper.copyFields(mo, feed);

                // Rows without user_id are still returned, with no user and no comments.
                if (mo.user_id == null) {
                    feed.user = null;
                    feed.isMe = false;
                } else {
                    List<UserModel> users = App.activeRecordBase.findByColumn(UserModel.class, CamelNotationHelper.toSQLName("id"), mo.user_id);
                    if (users.isEmpty() == false) {
                        // A banned or missing author leaves feed.user null, but the row is still
                        // listed.
                        if (users.get(0).ban == false)
                            feed.user = userDbToGuiModel(users.get(0));
                    }
                    if (feed.user != null) {
                        feed.isMe = feed.user.id.equals(profile.id);
                    } else {
                        feed.isMe = false;
                    }
                    feed.comments = getComments(mo.mid, "feed", mo.user_id, false);
                }

                feeds.add(feed);
            }
            // An empty page yields null, and the caller wraps it in ApiResult.
            if (!feeds.isEmpty()) {
                PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<FeedItem>();
                res.page = page;
                res.items = feeds;
                res.totalCount = feeds.size();
                res.pageFromServer = false;

                methodResult = res;
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return methodResult;
    }

    @Override
    public void loadWallFeedListFromDB(final String userId,
                                       final int page,
                                       final boolean preview,
                                       final ApiCallback<PaginatedSearchResult<FeedItem>> apiCallback) {


        // The DB read runs in doInBackground2, and the callback is delivered in onPostExecute.
        new ApiAsyncTask<Void, Void, ApiResult<PaginatedSearchResult<FeedItem>>>() {
            @Override
            protected ApiResult<PaginatedSearchResult<FeedItem>> doInBackground2(final Void... params) {
                final ApiResult<PaginatedSearchResult<FeedItem>> methodResult = ApiResult.newInstance(loadWallFeedListFromDB(page));
                return methodResult;
            }

            @Override
            protected void onPostExecute(final ApiResult<PaginatedSearchResult<FeedItem>> result) {
                apiCallback.callback(result);
            }
        }.execute(new Void[0]);
    }

    /**
     * Same as the wall version, but over general feed rows split by inCircles. Returns null when
     * the page is empty.
     */
    private PaginatedSearchResult<FeedItem> loadFeedListFromDB(int page, boolean inCircles) {
        final int pageSize = 30;

        PaginatedSearchResult<FeedItem> methodResult = null;
        ProfileModel profile = ProfileModel.getProfile();
        try {
            List<FeedModel> feedModels;
            List<FeedItem> feeds = new ArrayList<>();
            if (inCircles) {
                feedModels = App.activeRecordBase.find(
                        FeedModel.class,
                        false,
                        CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                                CamelNotationHelper.toSQLName("personalWall") + "!=? AND " +
                                CamelNotationHelper.toSQLName("inCircles") + "=?",
                        new String[]{"true", "true", "true"},
                        null,
                        null,
                        CamelNotationHelper.toSQLName("date_create") + " DESC",
                        String.format(Locale.US, "%d, %d", page * pageSize, pageSize));
            } else {
                feedModels = App.activeRecordBase.find(
                        FeedModel.class,
                        false,
                        CamelNotationHelper.toSQLName("deleted") + "!=? AND " +
                                CamelNotationHelper.toSQLName("personalWall") + "!=? AND " +
                                CamelNotationHelper.toSQLName("inCircles") + "!=?",
                        new String[]{"true", "true", "true"},
                        null,
                        null,
                        CamelNotationHelper.toSQLName("date_create") + " DESC",
                        String.format(Locale.US, "%d, %d", page * pageSize, pageSize));
            }
            for (FeedModel mo : feedModels) {
                FeedItem feed = new FeedItem();
                JsonHelper.copyFields(mo, feed);

                if (mo.user_id == null) {
                    feed.user = null;
                    feed.isMe = false;
                } else {
                    List<UserModel> users = App.activeRecordBase.findByColumn(UserModel.class, CamelNotationHelper.toSQLName("id"), mo.user_id);
                    if (users.isEmpty() == false) {
                        // For a banned author, both user and isMe keep their FeedItem defaults.
                        if (users.get(0).ban == false) {
                            feed.user = userDbToGuiModel(users.get(0));
                            feed.isMe = feed.user.id.equals(profile.id);
                        }
                    }
                    feed.comments = getComments(mo.mid, "feed", mo.user_id, false);
                }

                feeds.add(feed);
            }
            if (!feeds.isEmpty()) {
                PaginatedSearchResult<FeedItem> res = new PaginatedSearchResult<FeedItem>();
                res.page = page;
                res.items = feeds;
                res.totalCount = feeds.size();
                res.pageFromServer = false;

                methodResult = res;
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return methodResult;
    }

    @Override
    public void loadFeedListFromDB(final int page,
                                   final boolean preview,
                                   final boolean inCircles,
                                   final ApiCallback<PaginatedSearchResult<FeedItem>> apiCallback) {


        new ApiAsyncTask<Void, Void, ApiResult<PaginatedSearchResult<FeedItem>>>() {
            @Override
            protected ApiResult<PaginatedSearchResult<FeedItem>> doInBackground2(final Void... params) {
                final ApiResult<PaginatedSearchResult<FeedItem>> methodResult = ApiResult.newInstance(loadFeedListFromDB(page, inCircles));
                return methodResult;
            }

            @Override
            protected void onPostExecute(final ApiResult<PaginatedSearchResult<FeedItem>> result) {
                apiCallback.callback(result);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void addImageUp(final InputStream file, final String source, final ApiCallback<String> apiCallback) {

        // res is written on the server callback thread and read after await. The CountDownLatch
        // makes that write visible here.
        new ApiAsyncTask<Void, Void, ApiResult<String>>() {
            ApiResult<String> res;

            @Override
            protected ApiResult<String> doInBackground2(final Void... params) {
                // Blocks this background thread until the server callback fires exactly once. If
                // the callback never comes, the task never finishes.
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.addImageUp(file, source, new ServerApiCallback<String>() {
                    @Override
                    public void callback(final ServerApiResult<String> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        if (result.result != null) {
                            LogHelper.i("- TAG -", "wall photo uploaded:" + result.result);
                        } else {
                            LogHelper.i("- TAG -", "wall photo upload filed");
                        }
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (final InterruptedException e) {
                    // After an interrupt, whatever res holds, possibly null, is handed to the
                    // callback.
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(final ApiResult<String> result) {
                // apiCallback is called with no null check, so callers must pass one.
                apiCallback.callback(result);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void getSuggestedInterests(final String interest, final ApiCallback<List<Interest>> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<List<Interest>>>() {
            ApiResult<List<Interest>> res;

            @Override
            protected ApiResult<List<Interest>> doInBackground2(final Void... params) {
                // Same blocking pattern as addImageUp. A null apiCallback is allowed here.
                final CountDownLatch latch = new CountDownLatch(1);

                serverApi.getSuggestedInterests(interest, new ServerApiCallback<List<Interest>>() {
                    @Override
                    public void callback(final ServerApiResult<List<Interest>> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(final ApiResult<List<Interest>> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public long getLastTimeMessagesUpdated() {
        return mLastTimeMessagesUpdated;
    }

	@Override
	public void logout(ApiCallback<Boolean> apiCallback) {
		FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Block users",
				"Log out"));

		new ApiAsyncTask<Void, Void, Boolean>() {
			boolean res = false;

			private boolean logout() {
				return new Object() {

					boolean res = false;

					// blocks until the server answers the logout request
					boolean logout() {
						// The latch turns the asynchronous server callback into a blocking call
						// inside doInBackground2.
						final CountDownLatch latch = new CountDownLatch(1);

						serverApi.logout(new ServerApiCallback<Boolean>() {
							@Override
							public void callback(
									ServerApiResult<Boolean> serverApiResult) {
								if (serverApiResult.result != null) {
									res = serverApiResult.result.booleanValue();
								}
								latch.countDown();
							}
						});

						try {
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The result is false if the server result was null or the wait was
						// interrupted. In that case nothing local is cleared.
						return res;
					}

				}.logout();
			}

			@Override
			protected Boolean doInBackground2(Void... params) {
				res = logout();

				// Local prefs and tables are cleared only after the server confirms the logout.
				if (res) {
					Prefs.deleteKey("PREFS_CIRCLES_LOADED");
					Prefs.setProfileActivated(false);

					Prefs.deleteKey("LAST_RECEIVED_MESSAGE_ID");

					Prefs.deleteKey("LAST_SEARCH_SEX");
					Prefs.deleteKey("LAST_SEARCH_AGE_F");
					Prefs.deleteKey("LAST_SEARCH_AGE_L");
					Prefs.deleteKey("LAST_SEARCH_ONLINE");
					Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_LATITUDE");
					Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_LONGTITUDE");
					Prefs.deleteKey("LAST_SEARCH_LATITUDE");
					Prefs.deleteKey("LAST_SEARCH_LONGTITUDE");
					Prefs.deleteKey("LAST_SEARCH_TIME_FROM_SERVER");
					Prefs.deleteKey("LAST_SEARCH_IN_FLY_MODE_TIME_FROM_SERVER");
					Prefs.clearArray("interests_filter_array");
					clearDb(true);
				}

				return res;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				apiCallback.callback(ApiResult.newInstance(result));
			}

		}.execute();
	}

	@Override
	public void unblockAllUsers(final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
			ApiResult<Boolean> res;

			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);

				serverApi.unblockAllUsers(new ServerApiCallback<Boolean>() {
					@Override
					public void callback(ServerApiResult<Boolean> result) {
						res = ApiResult.newInstance(result.result,
								result.jsonCode, result.message);

						// On success, one update with no where clause clears ban for every user
						// row. The whole memory cache is then cleared, not just the circles list
						// key.
						if (result.result != null && result.result.booleanValue() == true) {
							ContentValues cv = new ContentValues();
							cv.put("ban", false);
							App.database.update(CamelNotationHelper.toSQLName(UserModel.class
									.getSimpleName()), cv, null, null);
							mMemCache.clear();

							latch.countDown();
						} else {
							latch.countDown();
						}
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				apiCallback.callback(result);
			}
		}.execute();
	}

	private void deleteCircleUsers(long circleId)
			throws ActiveRecordException {
		// The column name goes through toSQLName, and the id is passed as a bound string argument.
		String where = String.format(Locale.US, "%s = ?",
				CamelNotationHelper.toSQLName("circle_id"));
		App.activeRecordBase.delete(CircleUserModel.class, where,
				new String[] { "" + circleId });
	}

	private ServerApiResult<List<Circle>> loadCirclesFromServer(Collection<String> circlesNames) {
		return new Object() {
			// This placeholder has a null result. It is returned only if await is interrupted, and
			// callers read it as failure.
			ServerApiResult<List<Circle>> res = new ServerApiResult<List<Circle>>(
					0, -1, null, null);

			ServerApiResult<List<Circle>> load() {
				final CountDownLatch latch = new CountDownLatch(1);

				serverApi.getCirclesList(circlesNames, new ServerApiCallback<List<Circle>>() {
					@Override
					public void callback(ServerApiResult<List<Circle>> result) {
						if (result.result != null) {
							UserProfileSaver upSaver = new UserProfileSaver(); 
							// Writes made from server callbacks are serialized on mDbLock. The
							// whole rebuild runs in one transaction, so an ActiveRecordException
							// rolls back the deletes and inserts together.
							synchronized (mDbLock) {
								App.database.beginTransaction();

								try {
									// A null names collection means a full sync: every circle and
									// membership row is deleted before the server list is applied.
									// A non-null collection touches only circles named in the
									// result, and local circles missing from it are kept.
									if (circlesNames == null) {
										// delete all records
										App.activeRecordBase.delete(
												CircleModel.class, null, null);
										App.activeRecordBase.delete(
												CircleUserModel.class, null,
												null);
									}

									for (Circle circle : result.result) {
										if (!TextUtils.isEmpty(circle.name)) {
											CircleModel cm = CircleModel.findByName(circle.name);

											// A circle flagged deleted loses its membership rows
											// before its own row and is never re-saved. An unknown
											// deleted circle is simply skipped.
											if (circle.deleted) {
												if (cm != null) {
													deleteCircleUsers(cm.getID());
													cm.delete();
												}
												continue;
											}

											if (cm == null) {
												cm = App.activeRecordBase.newEntity(CircleModel.class);
											} else {
												// Memberships of an existing circle are dropped and
												// rebuilt from circle.users. The server list
												// replaces the local membership rather than merging
												// with it.
												deleteCircleUsers(cm.getID());
											}

											cm.name = circle.name;
											cm.system = circle.system;
											cm.save();

											if (circle.users != null) {
												for (UserProfile up : circle.users) {
													if (up != null) {
														UserModel um = upSaver.saveUserProfileToDB(
																up, null,
																false);

														if (um != null) {
															CircleUserModel cum = App.activeRecordBase.newEntity(CircleUserModel.class);
															cum.circle_id = cm
																	.getID();
															cum.user_id = um
																	.getID();
															cum.save();
														}
													}
												}
											}
										}
									}

									// This is reached only when no ActiveRecordException was
									// thrown. After a failed rebuild the flag stays unset, so the
									// next loadCirclesFromServerIfNotLoaded tries again.
									Prefs.addBooleanProperty("PREFS_CIRCLES_LOADED", true);

									App.database.setTransactionSuccessful();
								} catch (ActiveRecordException e) {
									e.printStackTrace();
								} finally {
									App.database.endTransaction();
								}

								// The cached list is dropped after the transaction ends but still
								// under the lock. The next getCirclesList then rereads the table.
								mMemCache.remove("KEY_CIRCLES_LIST");
							}

                            // Both notifications are sent outside mDbLock, and only when the
                            // server returned a list.
                            upSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();

							sendBroadcastCirclesUpdated(circlesNames);
						}
						// res is set on success and failure alike, before countDown, so load sees
						// the server's jsonCode and message.
						res = result;
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}
		}.load();
	}

	/**
	 * Returns null when circles were already loaded. Callers ignore the return value and rely only
	 * on the tables being filled.
	 */
	private ServerApiResult<List<Circle>> loadCirclesFromServerIfNotLoaded() {
		return !Prefs.getBooleanProperty("PREFS_CIRCLES_LOADED") ? loadCirclesFromServer(null) : null;
	}

	@Override
	public void syncCircles(final Collection<String> circlesNames, 
			final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				ServerApiResult<List<Circle>> result = loadCirclesFromServer(circlesNames); 

				ApiResult<Boolean> methodResult;

				// A non-null list counts as success even when it is empty.
				if (result.result != null) {
					methodResult = ApiResult.newInstance(Boolean.valueOf(true));
				} else {
					methodResult = ApiResult.newInstance(null, result.jsonCode,
							result.message);
				}
				return methodResult;
			}

			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				if (apiCallback != null) {
					// Only the boolean reaches the callback. The jsonCode and message built above
					// are not passed on.
					apiCallback.callback(ApiResult.newInstance(result.result));
				}
			}
		}.execute();
	}

	@Override
	public void getUserCircles(final String userId,
			final ApiCallback<List<UserCircleAdapterModel>> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<List<UserCircleAdapterModel>>>() {
			// Returns null when the user is unknown or the query fails. The caller then answers
			// with a null result rather than an empty list.
			Set<Long> getUserCircleIds() {
				try {
					UserModel user = UserModel.findById(userId);

					if (user != null) {
						List<CircleUserModel> circles = App.activeRecordBase.findByColumn(CircleUserModel.class,
								CamelNotationHelper.toSQLName("user_id"), ""
								+ user.getID());

						Set<Long> resSet = new HashSet<Long>();
						for (CircleUserModel cum : circles) {
							resSet.add(Long.valueOf(cum.circle_id));
						}

						return resSet;
					}
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected ApiResult<List<UserCircleAdapterModel>> doInBackground2(Void... params) {
				loadCirclesFromServerIfNotLoaded();

				Set<Long> setUserCircleIds = getUserCircleIds();
				if (setUserCircleIds != null) {
					List<CircleModel> circlesList = getCirclesList();
					if (circlesList != null) {
						List<UserCircleAdapterModel> res = new ArrayList<UserCircleAdapterModel>();

						for (CircleModel cm : circlesList) {
                            UserCircleAdapterModel item = new UserCircleAdapterModel();
							item.circle = cm;
							// inCircleOriginal keeps the stored membership next to the editable
							// inCircle flag.
							item.inCircle = setUserCircleIds.contains(Long.valueOf(cm.getID()));
							item.inCircleOriginal = item.inCircle;

							res.add(item);
						}

						return ApiResult.newInstance(res);
					}
				}

				return ApiResult.newInstance(null);
			}

			@Override
			protected void onPostExecute(ApiResult<List<UserCircleAdapterModel>> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();
	}

	private List<CircleModel> getCirclesList() {
		List<CircleModel> res = (List<CircleModel>) mMemCache.get("KEY_CIRCLES_LIST");

		if (res == null) {
			try {
				// Rows are ordered by _id. The list is cached even when it is empty.
				res = App.activeRecordBase.find(CircleModel.class, false, null, null, null, null,
						"_id", null);
				mMemCache.put("KEY_CIRCLES_LIST", res);
			} catch (ActiveRecordException e) {
				e.printStackTrace();
			}
		}

		return res;
	}

	@Override
	public void getCircles(final ApiCallback<List<CircleModel>> apiCallback) {
		// On a cache hit the callback runs on the caller's thread before getCircles returns. On a
		// miss it runs later from onPostExecute.
		List<CircleModel> res = (List<CircleModel>) mMemCache.get("KEY_CIRCLES_LIST");

		if (res != null) {
			if (apiCallback != null) {
				apiCallback.callback(ApiResult.newInstance(res));
			}
		} else {
			new ApiAsyncTask<Void, Void, ApiResult<List<CircleModel>>>() {
				@Override
				protected ApiResult<List<CircleModel>> doInBackground2(Void... params) {
					loadCirclesFromServerIfNotLoaded();
					return ApiResult.newInstance(getCirclesList());
				}

				@Override
				protected void onPostExecute(ApiResult<List<CircleModel>> result) {
					if (apiCallback != null) {
						apiCallback.callback(result);
					}
				}
			}.execute();
		}
	}

	@Override
	public void getUsersInCircle(final String circleName,
			final ApiCallback<List<User>> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<List<User>>>() {
			@Override
			protected ApiResult<List<User>> doInBackground2(Void... params) {
				loadCirclesFromServerIfNotLoaded();
				
				try {
					CircleModel cm = CircleModel.findByName(circleName);
					List<User> res = new ArrayList<User>();

					if (cm != null) {
						List<CircleUserModel> circles = App.activeRecordBase.findByColumn(CircleUserModel.class,
								CamelNotationHelper.toSQLName("circle_id"),
								""+ cm.getID());

						List<UserModel> users = new ArrayList<UserModel>(circles.size()); 
						for (CircleUserModel cum : circles) {
							UserModel um = App.activeRecordBase.findByID(UserModel.class, cum.user_id);
							// Banned users, and membership rows whose user row is gone, are left
							// out. An unknown circle name yields an empty list, not null.
							if (um != null && !um.ban) {
								users.add(um);
							}
						}
						sortByDistance(users);
						for (UserModel um : users) {
							res.add(userDbToGuiModel(um));
						}

						return ApiResult.newInstance(res);
					} else {
						return ApiResult.newInstance(res);
					}
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				
				return ApiResult.newInstance(null);
			}

			@Override
			protected void onPostExecute(ApiResult<List<User>> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();
	}

	@Override
	public void renameCircle(final String oldName, final String newName,
			final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
			ApiResult<Boolean> res;

			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);

				serverApi.renameCircle(oldName, newName,
						new ServerApiCallback<Boolean>() {
							@Override
							public void callback(
									ServerApiResult<Boolean> result) {
								res = ApiResult.newInstance(result.result,
										result.jsonCode, result.message);

								// The local row is renamed only after the server confirms. If no
								// local circle has oldName, the result is still success and no
								// event is sent.
								if (res.result != null && res.result.booleanValue()) {
									synchronized (mDbLock) {
										CircleModel cm = CircleModel.findByName(oldName);
										if (cm != null) {
											cm.name = newName;

											try {
												cm.save();
												mMemCache.remove("KEY_CIRCLES_LIST");
												// The event carries the old name, not the new one.
												sendBroadcastCirclesUpdated(Arrays.asList(oldName));
											} catch (ActiveRecordException e) {
												e.printStackTrace();
											}
										}
									}
								}
								latch.countDown();
							}
						});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();
	}

	private void sendBroadcastCirclesUpdated(Collection<String> circlesNames) {
		// notify about any changes of circle lists
		EventBus.getDefault().post(new CirclesUpdatedEvent(circlesNames));
	}

	@Override
	public void deleteCircle(final String name,
			final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
			ApiResult<Boolean> res;

			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				final CountDownLatch latch = new CountDownLatch(1);

				serverApi.deleteCircle(name, new ServerApiCallback<Boolean>() {
					@Override
					public void callback(ServerApiResult<Boolean> result) {
						res = ApiResult.newInstance(result.result,
								result.jsonCode, result.message);

						// Memberships are deleted before the circle row, matching the order used
						// during sync.
						if (res.result != null && res.result.booleanValue()) {
							synchronized (mDbLock) {
								CircleModel cm = CircleModel.findByName(name);
								if (cm != null) {
									try {
										deleteCircleUsers(cm.getID());
										cm.delete();
										mMemCache.remove("KEY_CIRCLES_LIST");
										sendBroadcastCirclesUpdated(Arrays.asList(name));
									} catch (ActiveRecordException e) {
										e.printStackTrace();
									}
								}
							}
						}
						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();
	}

	@Override
	public void userInCircles(final String userId, 
			final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				loadCirclesFromServerIfNotLoaded();
				
				int count = 0;

				try {
					UserModel user = UserModel.findById(userId);

					if (user != null) {
						String where = String.format(Locale.US, "%s = ?", 
								CamelNotationHelper.toSQLName("user_id"));
						Cursor cursor = App.database.query(CamelNotationHelper.toSQLName(CircleUserModel.class.getSimpleName()),
								new String[] { "COUNT(_id)" }, where,
								new String[] { "" + user.getID() });

						// COUNT returns one row. count stays 0 when the user is unknown or the
						// query fails, which gives false.
						if (cursor != null) {
							cursor.moveToFirst();
							count = cursor.getInt(0);
							cursor.close();
						}
					}
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}

				return ApiResult.newInstance(Boolean.valueOf(count > 0));
			}

			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				if (apiCallback != null) {
					apiCallback.callback(result);
				}
			}
		}.execute();
	}

    @Override
    public void updateUserCircles(final String userId, final Collection<String> circlesNames, final ApiCallback<Boolean> apiCallback) {
        // The local update and the server update run as two separate tasks. The callback gets this
        // task's result, which is true on every path, without waiting for the server.
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // Without a network connection, the local circle tables are left unchanged.
                if (ServerHelper.hasNetworkConnection()) {
                    // This lock keeps two circle updates made through this instance from
                    // interleaving their delete and insert steps.
                    synchronized (mDbLock) {
                        App.database.beginTransaction();
                        try {
                            UserModel user = UserModel.findById(userId);
                            if (user == null) {
                                user = App.activeRecordBase.newEntity(UserModel.class);
                                user.id = userId;
                                user.save();
                            }

                            String where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("user_id"));
                            List<CircleUserModel> list = App.activeRecordBase.find(CircleUserModel.class, where, new String[]{user.getID() + ""});

                            // This map starts with every circle the user belongs to now, keyed by
                            // circle id. Circles the user keeps are removed from it below. What is
                            // left is the set of circles the user is leaving. For example, old
                            // links {1:A, 2:B} and new names [B, C] leave {1:A}. The TreeMap keeps
                            // the broadcast in ascending id order.
                            Map<Long, String> changedCircles = new TreeMap<Long, String>();
                            for (CircleUserModel item : list) {
                                CircleModel circle = App.activeRecordBase.findByID(CircleModel.class, item.circle_id);
                                // Links that point to a circle row that no longer exists are not
                                // reported.
                                if (circle != null) {
                                    changedCircles.put(item.circle_id, circle.name);
                                }
                            }

                            // All of the user's links are dropped and rebuilt from circlesNames.
                            // The new list replaces the old one rather than being merged into it.
                            App.activeRecordBase.delete(CircleUserModel.class, where, new String[]{user.getID() + ""});
                            for (String circleName : circlesNames) {
                                CircleModel circle = CircleModel.findByName(circleName);
                                if (circle == null) {
                                    circle = App.activeRecordBase.newEntity(CircleModel.class);
                                    circle.name = circleName;
                                    circle.save();

                                    // A new circle row makes the cached circle list stale.
                                    mMemCache.remove("KEY_CIRCLES_LIST");
                                }
                                changedCircles.remove(circle.getID());

                                CircleUserModel circleUser = App.activeRecordBase.newEntity(CircleUserModel.class);
                                circleUser.circle_id = circle.getID();
                                circleUser.user_id = user.getID();
                                circleUser.save();
                            }

                            List<String> changedCirclesNames = new ArrayList<String>();
                            for (Map.Entry<Long, String> entry : changedCircles.entrySet()) {
                                changedCirclesNames.add(entry.getValue());
                            }
                            // Only circles the user left are broadcast. Circles the user newly
                            // joined are not included.
                            sendBroadcastCirclesUpdated(changedCirclesNames);

                            App.database.setTransactionSuccessful();
                        } catch (ActiveRecordException e) {
                            e.printStackTrace();
                        } finally {
                            App.database.endTransaction();
                        }
                    }
                }
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();

        // This task blocks its worker thread until the server callback fires. The task has no
        // onPostExecute, so its result is not delivered anywhere. If the wait is interrupted, res
        // may still be null.
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.updateUserCircles(userId, circlesNames, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        res = ApiResult.newInstance(result.result, result.jsonCode, result.message);
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }
        }.execute();
    }

    /******* Gifts *******/

    private List<String> getGiftsGroups() {
        // Returns one row per distinct group name, read from the first column.
        String sql = String.format(Locale.US, "SELECT DISTINCT %s FROM %s ORDER BY _id;",
                CamelNotationHelper.toSQLName("giftGroup"),
                CamelNotationHelper.toSQLName(GiftCatalogModel.class.getSimpleName()));

        Cursor cursor = App.database.rawQuery(sql);

        List<String> res = new ArrayList<String>();
        while (cursor.moveToNext()) {
            res.add(cursor.getString(0));
        }
        cursor.close();

        return res;
    }

    /**
     * Blocks the calling thread until the server answers, so it must not run on the main thread. A
     * null result leaves the stored catalog and the timestamp untouched.
     */
    private void loadGiftsCatalogFromServer() {
        final CountDownLatch latch = new CountDownLatch(1);
        serverApi.loadGiftsCatalog(new ServerApiCallback<List<GiftCatalog>>() {
            @Override
            public void callback(ServerApiResult<List<GiftCatalog>> result) {
                if (result.result != null) {
                    App.database.beginTransaction();
                    try {
                        // Deleting and reinserting inside one transaction means a failed load
                        // rolls back to the previous catalog rather than leaving it partly filled.
                        App.activeRecordBase.delete(GiftCatalogModel.class, null, null);
                        for (GiftCatalog g : result.result) {
                            GiftCatalogModel gift = App.activeRecordBase.newEntity(GiftCatalogModel.class);
                            JsonHelper.copyFields(g, gift);
                            gift.save();
                        }
                        App.database.setTransactionSuccessful();

                        // This is written only after every row saved without an exception, so the
                        // timestamp reflects a complete replacement.
                        Prefs.addLongProperty("PREFS_LAST_TIME_GIFTS_CATALOG_LOADED_FROM_SERVER", System.currentTimeMillis());
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    } finally {
                        App.database.endTransaction();
                    }
                }
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getGiftsGroups(final ApiCallback<List<String>> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<List<String>>>() {
            @Override
            protected ApiResult<List<String>> doInBackground2(Void... params) {
                long lastUpdateTime = Prefs.getLongProperty("PREFS_LAST_TIME_GIFTS_CATALOG_LOADED_FROM_SERVER");
                if (System.currentTimeMillis() - lastUpdateTime  > -600000L) {
                    loadGiftsCatalogFromServer();
                }
                return ApiResult.newInstance(getGiftsGroups());
            }

            @Override
            protected void onPostExecute(ApiResult<List<String>> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    /**
     * Returns null if the query throws. Rows are ordered by _id.
     */
    private List<GiftCatalogModel> getGiftsInGroup(String groupName) {
        List<GiftCatalogModel> list = null;
        try {
            list = App.activeRecordBase.find(GiftCatalogModel.class, false, CamelNotationHelper.toSQLName("giftGroup") + "=?", new String[]{groupName}, null, null, "_id", null);
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void getGiftsInGroup(final String groupName, final ApiCallback<List<GiftCatalogModel>> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<List<GiftCatalogModel>>>() {
            @Override
            protected ApiResult<List<GiftCatalogModel>> doInBackground2(Void... params) {
                long lastUpdateTime = Prefs.getLongProperty("PREFS_LAST_TIME_GIFTS_CATALOG_LOADED_FROM_SERVER");
                if (System.currentTimeMillis() - lastUpdateTime  > -600000L) {
                    loadGiftsCatalogFromServer();
                }
                return ApiResult.newInstance(getGiftsInGroup(groupName));
            }

            @Override
            protected void onPostExecute(ApiResult<List<GiftCatalogModel>> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void getGift(final String giftId, final ApiCallback<GiftCatalogModel> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<GiftCatalogModel>>() {
            @Override
            protected ApiResult<GiftCatalogModel> doInBackground2(Void... params) {
                ApiResult result;
                try {
                    // Only the first row with a matching id is used. Both no match and a query
                    // error give a null result.
                    List<GiftCatalogModel> list = App.activeRecordBase.findByColumn(GiftCatalogModel.class, CamelNotationHelper.toSQLName("id"), giftId);
                    if (!list.isEmpty()) {
                        result = ApiResult.newInstance(list.get(0));
                    } else {
                        result = ApiResult.newInstance(null);
                    }
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                    result = ApiResult.newInstance(null);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResult<GiftCatalogModel> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    private void sendBroadcastGiftsChaged(Collection<String> usersIds) {
        for (String userId : usersIds) {
            EventBus.getDefault().post(new GiftsChangedEvent(userId));
        }
    }

    /**
     * Blocks until the server answers. Stored gifts for these recipients are replaced only when
     * the server returns a non-null list.
     */
    private void loadGifts(final Collection<String> usersIds) {
        final CountDownLatch latch = new CountDownLatch(1);
        serverApi.getGifts(usersIds, new ServerApiCallback<List<Gift>>() {
            @Override
            public void callback(ServerApiResult<List<Gift>> result) {
                if (result.result != null) {
                    List<Gift> list = result.result;

                    UserProfileSaver userProfileSaver = new UserProfileSaver();

                    App.database.beginTransaction();
                    try {
                        List<String> ids = new ArrayList<String>();
                        // One "?" per user id, so the placeholders match usersIds.toArray. For
                        // example, three ids give "toUser IN (?,?,?)" with three arguments.
                        for (int i = usersIds.size(); i > 0; i--) {
                            ids.add("?");
                        }
                        String where = CamelNotationHelper.toSQLName("toUser") + " IN (" + TextUtils.join(",", ids) + ")";
                        App.activeRecordBase.delete(GiftModel.class, where, usersIds.toArray(new String[0]));

                        for (Gift g : list) {
                            GiftModel gift = App.activeRecordBase.newEntity(GiftModel.class);
                            JsonHelper.copyFields(g, gift);

                            // Uses insert, since rows for these recipients were just deleted.
                            gift.insert();

                            if (g.user != null) {
                                // Sender profiles are saved in the same transaction. Their change
                                // broadcast and server refresh wait until after it ends.
                                userProfileSaver.saveUserProfileToDB(g.user, null, false);
                            }
                        }
                    } catch (ActiveRecordException e) {
                        e.printStackTrace();
                    } finally {
                        App.database.setTransactionSuccessful();
                        App.database.endTransaction();
                    }

                    // Runs after endTransaction, so listeners notified here see the committed gift
                    // rows.
                    userProfileSaver.sendBroadcastUserChangedAndLoadProfilesFromServer();
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getUserGifts(final String userId, final boolean loadFromServerIfFirstPage, final int offset, final int limit, final ApiCallback<UserGiftsResult> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<UserGiftsResult>>() {
            @Override
            protected ApiResult<UserGiftsResult> doInBackground2(Void... params) {
                // Only the first page refreshes from the server. Later pages read whatever the
                // first page stored, so paging stays consistent.
                if (offset == 0 && loadFromServerIfFirstPage) {
                    loadGifts(Arrays.asList(userId));
                }

                ApiResult result;
                try {
                    // Newest first. The SQLite limit "offset, count" skips offset rows, so offset
                    // 20 and limit 10 give "20, 10", which returns rows 21 to 30.
                    List<GiftModel> gifts = App.activeRecordBase.find(GiftModel.class, false, CamelNotationHelper.toSQLName("toUser") + "=?", new String[]{userId}, null, null, CamelNotationHelper.toSQLName("creation_date") + " DESC", String.format(Locale.US, "%d, %d", offset, limit));
                    List<String> ids = new ArrayList<String>();
                    for (GiftModel g : gifts) {
                        ids.add(g.fromUser);
                    }
                    // Senders are fetched in one batch. The list can be null, in which case every
                    // lg.user stays unset.
                    List<UserModel> users = getUsersByIdsSameThread(ids, false).result;

                    ProfileModel profile = ProfileModel.getProfile();

                    List<GiftUser> res = new ArrayList<GiftUser>();
                    for (GiftModel g : gifts) {
                        GiftUser lg = new GiftUser();
                        lg.gift = g;
                        // True when the current profile is either the sender or the recipient.
                        lg.myGift = profile.id.equals(g.fromUser) || profile.id.equals(g.toUser);
                        if (users != null) {
                            for (UserModel user : users) {
                                if (g.fromUser.equals(user.id)) {
                                    lg.user = userDbToGuiModel(user);
                                    break;
                                }
                            }
                        }
                        res.add(lg);
                    }

                    UserGiftsResult r = new UserGiftsResult();
                    r.gifts = res;
                    // Counts all stored gifts for the user, not just this page, so paging can tell
                    // when it has reached the end.
                    r.totalGiftsCount = getGiftsCount(userId);

                    result = ApiResult.newInstance(r);
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                    result = ApiResult.newInstance(null);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResult<UserGiftsResult> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void getLatestGifts(final String userId, final int count, final ApiCallback<UserGiftsResult> apiCallback) {
        // The latest gifts are the first page, so this also triggers a server refresh.
        getUserGifts(userId, true, 0, count, apiCallback);
    }

    private int getGiftsCount(String userId) {
        String where = String.format(Locale.US, "%s = ?", CamelNotationHelper.toSQLName("toUser"));
        int i = 0;
        try {
            // COUNT returns a single row. A null cursor or a query exception both give 0.
            Cursor cursor = App.database.query(CamelNotationHelper.toSQLName(GiftModel.class.getSimpleName()), new String[] {"COUNT(_id)"}, where, new String[]{userId});
            if (cursor == null) {
                i = 0;
            } else {
                cursor.moveToFirst();
                i = cursor.getInt(0);
                cursor.close();
            }
        } catch (ActiveRecordException e) {
            e.printStackTrace();
        }
        return i;
    }

    @Override
    public void getGiftsCount(final String userId, final ApiCallback<Integer> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Integer>>() {
            @Override
            protected ApiResult<Integer> doInBackground2(Void... params) {
                return ApiResult.newInstance(getGiftsCount(userId));
            }

            @Override
            protected void onPostExecute(ApiResult<Integer> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void getUserGift(final String toId, final String fromId, final ApiCallback<GiftViewResult> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<GiftViewResult>>() {
            Profile profile;

            @Override
            protected ApiResult<GiftViewResult> doInBackground2(Void... params) {
                GiftViewResult res = new GiftViewResult();

                final CountDownLatch latch = new CountDownLatch(1);
                // The latch lets this work whether the callback runs inline or later on another
                // thread.
                getMyProfileSameThread(false, new ApiCallback<Profile>() {
                    @Override
                    public void callback(ApiResult<Profile> result) {
                        profile = result.result;
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The own profile's avatar and sex are used only when it has an avatar URL.
                String profileAvatar = UserHelper.getAvatarUrl(profile);
                if (profileAvatar != null) {
                    if (profile.id.equals(toId)) {
                        res.toAvatar = profileAvatar;
                        res.toSex = profile.sex;
                    }
                    if (profile.id.equals(fromId)) {
                        res.fromAvatar = profileAvatar;
                        res.fromSex = profile.sex;
                    }
                }

                // The own profile was handled above, so only the other party's ids are looked up.
                List<String> ids = new ArrayList<String>();
                if (!profile.id.equals(toId)) {
                    ids.add(toId);
                }
                if (!profile.id.equals(fromId)) {
                    ids.add(fromId);
                }

                List<UserModel> users = getUsersByIdsSameThread(ids, false).result;
                if (users != null) {
                    // Values from the user table overwrite any set from the own profile for the
                    // same id.
                    for (UserModel user : users) {
                        if (user.id.equals(toId)) {
                            res.toAvatar = UserHelper.getAvatarUrl(userDbToGuiModel(user));
                            res.toSex = user.sex;
                        }
                        if (user.id.equals(fromId)) {
                            res.fromAvatar = UserHelper.getAvatarUrl(userDbToGuiModel(user));
                            res.fromSex = user.sex;
                        }
                    }
                }

                return ApiResult.newInstance(res);
            }

            @Override
            protected void onPostExecute(ApiResult<GiftViewResult> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

    @Override
    public void makeGiftsPrivate(final List<String> giftsIds, final ApiCallback<Boolean> apiCallback) {
        new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            ApiResult<Boolean> res;

            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                final CountDownLatch latch = new CountDownLatch(1);
                serverApi.makeGiftsPrivate(giftsIds, new ServerApiCallback<Boolean>() {
                    @Override
                    public void callback(ServerApiResult<Boolean> result) {
                        // On a null server result, local rows are left unchanged and the server's
                        // code and message are passed on.
                        if (result.result == null) {
                            res = ApiResult.newInstance(null, result.jsonCode, result.message);
                        } else {
                            // A set, so each recipient gets one GiftsChangedEvent however many of
                            // their gifts changed.
                            Set<String> users = new HashSet<String>();
                            App.database.beginTransaction();
                            try {
                                // Each id marks both the gift row and the message row whose uid
                                // equals that id as private. Ids that match nothing are skipped.
                                for (String id : giftsIds) {
                                    List<GiftModel> list = App.activeRecordBase.findByColumn(GiftModel.class, CamelNotationHelper.toSQLName("id"), id);
                                    if (!list.isEmpty()) {
                                        GiftModel g = list.get(0);
                                        g.privateGift = 1;
                                        g.save();

                                        users.add(g.toUser);
                                    }

                                    List<MessageModel> messages = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), id);
                                    if (!messages.isEmpty()) {
                                        MessageModel m = messages.get(0);
                                        m.privateGift = 1;
                                        m.save();
                                    }
                                }
                            } catch (ActiveRecordException e) {
                                e.printStackTrace();
                            } finally {
                                App.database.setTransactionSuccessful();
                                App.database.endTransaction();
                            }
                            // Sent after endTransaction so listeners reload rows that are already
                            // stored.
                            sendBroadcastGiftsChaged(users);

                            res = ApiResult.newInstance(true, result.jsonCode, result.message);
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> result) {
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        }.execute();
    }

	@Override
	public void deleteGifts(final List<String> giftsIds, final ApiCallback<Boolean> apiCallback) {
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>(){

			ApiResult<Boolean> res;

			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {

				// The latch turns the asynchronous serverApi callback into a blocking call. res is
				// written before countDown, so it is visible after await returns.
				final CountDownLatch latch = new CountDownLatch(1);
						
				serverApi.deleteGifts(giftsIds, new ServerApiCallback<Boolean>() {

					@Override
					public void callback(ServerApiResult<Boolean> result) {

						// A null result means the server call failed. The code and message are
						// passed on, and local gifts and messages stay untouched.
						if(result.result == null){
							res = ApiResult.newInstance(null, result.jsonCode, result.message);
						}else{

							// A set, so each recipient is broadcast once even when several deleted
							// gifts went to the same user.
							Set<String> users = new HashSet<String>();

							App.database.beginTransaction();

							try {

								// A gift id also matches the uid of its chat message. Only the
								// first local row of each kind is deleted, and ids with no local
								// row are skipped.
								for(String id : giftsIds){
									List<GiftModel> list = App.activeRecordBase.findByColumn(GiftModel.class, CamelNotationHelper.toSQLName("id"), id);
									if(!list.isEmpty()){
										GiftModel g = list.get(0);
										users.add(g.toUser);
										g.delete();
									}

									List<MessageModel> messages = App.activeRecordBase.findByColumn(MessageModel.class, CamelNotationHelper.toSQLName("uid"), id);

									if(!messages.isEmpty()){
										messages.get(0).delete();
									}
								}

							} catch (ActiveRecordException e) {
								e.printStackTrace();
							}finally{
								App.database.setTransactionSuccessful();
					        	App.database.endTransaction();
							}

							// Sent after endTransaction, so listeners read the committed rows.
							sendBroadcastGiftsChaged(users);

							res = ApiResult.newInstance(true, result.jsonCode, result.message);
						}

						latch.countDown();
					}
				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				if(apiCallback != null){
					apiCallback.callback(result);
				}
			}
			
		}.execute();
	}
	
	@Override
	public void loggedInSocialNetwork(final String networkName, final ApiCallback<Boolean> apiCallback) {
		
		// True only when a social profile's service equals networkName exactly. False when none
		// matches. A null result when the profile list could not be loaded.
		getUserSocialProfiles(new ApiCallback<List<SocialProfile>>(){

			@Override
			public void callback(ApiResult<List<SocialProfile>> result) {

				if(result.result != null){

					for(SocialProfile s : result.result){
						if(networkName.equals(s.service)){
							apiCallback.callback(ApiResult.newInstance(true));
							return;
						}
					}

					apiCallback.callback(ApiResult.newInstance(false));

				}else{
					apiCallback.callback(ApiResult.newInstance(null));
				}

			}
		});

	}
	
	@Override
	public void getSocialPhotos(final String networkName, final int page, final int previewWidth, final int previewHeight, final ApiCallback<List<SocialPhoto>> apiCallback) {

		new ApiAsyncTask<Void, Void, ApiResult<List<SocialPhoto>>>(){

			// Starts as a null result and is replaced by whatever the server callback returns.
			ApiResult<List<SocialPhoto>> res= ApiResult.newInstance(null);

			@Override
			protected ApiResult<List<SocialPhoto>> doInBackground2(Void... params) {

				final CountDownLatch latch = new CountDownLatch(1);

				serverApi.getSocialPhotos(networkName, page, previewWidth,previewHeight, new ServerApiCallback<List<SocialPhoto>>(){

					@Override
					public void callback(ServerApiResult<List<SocialPhoto>> result) {
						res = ApiResult.newInstance(result.result, result.jsonCode, result.message);

						latch.countDown();
					}

				});

				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(ApiResult<List<SocialPhoto>> result) {

				if(apiCallback != null){
					apiCallback.callback(result);
				}

			}

		}.execute();
	}
	
	private void sendBroadcastMyProfileChanged(){
		// Blocks the calling thread until getMyProfileSameThread calls back. The event is posted
		// only when a profile came back.
		new Object(){
			
			Profile res;
			
			public void send(){
				
				final CountDownLatch latch = new CountDownLatch(1);
				
				getMyProfileSameThread(false, new ApiCallback<Profile>(){

					@Override
					public void callback(ApiResult<Profile> result) {
						res = result.result;
						
						latch.countDown();
					}
					
				});
				
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(res != null){
					EventBus.getDefault().post(new MyProfileChangedEvent(res));
				}
			}
			
		}.send();
	}
	
	@Override
	public List<MessageModel> getLastUnreadMessages(int limit) {

		List<MessageModel> res = null;

		try {
			// is_new is compared to the text "true". Rows are sorted newest first, and "0, %d" is
			// offset 0 and count limit, so limit 20 gives "0, 20". Locale.US keeps the digits
			// ASCII. Returns null if the query throws.
			res = App.activeRecordBase.find(MessageModel.class, false, CamelNotationHelper.toSQLName("is_new") + "=?", new String[]{"true"}, null, null, CamelNotationHelper.toSQLName("date_create") + " DESC", String.format(Locale.US, "0, %d", limit));
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}

		return res;
	}
	
	@Override
	public void getUsersToShareTo(final ApiCallback<List<ShareAdapterModel>> apiCallback) {
		
		// Builds one flat list of groups: open chats, friends, then one group per circle. Each
		// group is a header row (title and icon) followed by item rows, and lastInGroup marks the
		// final row of each group.
		new ApiAsyncTask<Void, Void, List<ShareAdapterModel>>(){
			
			@Override
			protected List<ShareAdapterModel> doInBackground2(Void... params) {
				
				List<ShareAdapterModel> res = new ArrayList<ShareAdapterModel>();
				
				List<LastChatMessage> chats = getLastMessages();
				
				if(chats != null && !chats.isEmpty()){
					res.add(new ShareAdapterModel(context.getString(R.string.share_to_chat_open_chats), R.drawable.share_chat_icon, null, null));
					
					for(LastChatMessage lm : chats){
						res.add(new ShareAdapterModel(null, 0, lm, null));
					}
					
					res.get(res.size()-1).lastInGroup = true;
				}
				
				// Friends are users with mutual 0 or 1, ordered by the distance column ascending.
				String where = CamelNotationHelper.toSQLName("mutual") + " IN (0, 1)";
				
				try {
					List<UserModel> list = App.activeRecordBase.find(UserModel.class, false, where, null, null, null, CamelNotationHelper.toSQLName("distance"), null);
					
					if(!list.isEmpty()){
						
						boolean added = false;
						
						// The header is inserted at startIndex only after at least one non-banned
						// user was added, so an all-banned list leaves no empty header.
						int startIndex = res.size();
						
						for(UserModel um : list){
							
							if(!um.ban){
								added = true;
								res.add(new ShareAdapterModel(null, 0, null, userDbToGuiModel(um)));
							}
						}
						
						if(added){
							res.add(startIndex, new ShareAdapterModel(context.getString(R.string.friends), R.drawable.share_friends_icon, null, null));
							
							res.get(res.size()-1).lastInGroup = true;
						}
					}

				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				
				
				List<CircleModel> circles = getCirclesList();
				
				if(circles != null){
					try {
						
						// All memberships are loaded once and grouped by circle_id. Missing or
						// banned users are dropped. A user in several circles is listed under each
						// of them.
						List<CircleUserModel> allCircleUsers = App.activeRecordBase.findAll(CircleUserModel.class);
					
						Map<Long, List<UserModel>> users = new HashMap<Long, List<UserModel>>();

						for(CircleUserModel cum : allCircleUsers){
							UserModel um = App.activeRecordBase.findByID(UserModel.class, cum.user_id);

							if(um != null && !um.ban){
								List<UserModel> companion = users.get(cum.circle_id);
								
								if(companion == null){
									companion = new ArrayList<UserModel>();
									users.put(cum.circle_id, companion);
								}
								
								companion.add(um);
							}
						}
						
						
						for(CircleModel circle : circles){

							List<UserModel> comp = users.get(circle.getID());
							
							if(comp != null && !comp.isEmpty()){
								
								sortByDistance(comp);
								
								res.add(new ShareAdapterModel(circle.name, R.drawable.share_circle_icon, null, null));
								
								for(UserModel um : comp){
									res.add(new ShareAdapterModel(null, 0, null, userDbToGuiModel(um)));
								}
							
								res.get(res.size()-1).lastInGroup = true;
							}
						}	
						
					} catch (ActiveRecordException e) {
						e.printStackTrace();
					}
				}

				// Cleanup pass. It removes empty users, and the earlier of two headers in a row.
				// pos does not advance after a removal, so the row that slides into pos is checked
				// too. Example: [H1, H2, u] at pos 1 removes H1, giving [H2, u], and pos 1 then
				// checks u.
				int pos = 0;

				while(pos < res.size()){

					ShareAdapterModel am = res.get(pos);

					if(am.user != null && UserHelper.isEmptyUser(am.user)){
						res.remove(pos);//пустой юзер
					}else if(am.header != null && pos > 0 && res.get(pos-1).header != null){
						res.remove(pos-1);//два заголовка подряд

					}else{
						pos++;
					}
				}

				return res;
			}

			@Override
			protected void onPostExecute(List<ShareAdapterModel> result) {

				apiCallback.callback(ApiResult.newInstance(result));

			}

		}.execute();
	}
	
	@Override
	public void downloadMessagesMediaFiles(){
		
		new ApiAsyncTask<Void, Void, Void>(){
			

			@Override
			protected Void doInBackground2(Void... params) {
				
				// Picks image and audio messages that have a src, have no localMediaUri yet, and
				// either have a preview or are not stored in media storage. Missing values are
				// stored as the text "null", hence the string comparisons.
				String where = CamelNotationHelper.toSQLName("type") + " IN (\"image\",\"audio\")";
						
				where += " AND " + CamelNotationHelper.toSQLName("src")+"<>\"null\"";
				
				where += " AND (" + CamelNotationHelper.toSQLName("pre")+"<>\"null\"" + " OR " + 
				CamelNotationHelper.toSQLName("mediaStoredInMediaStorage")+"=\"false\"" + ")";
				
				where += " AND "+CamelNotationHelper.toSQLName("localMediaUri") +"=\"null\"";
				
				try {
					
					List<MessageModel> list = App.activeRecordBase.find(MessageModel.class, where, null);
					
					for(MessageModel mm : list){
						ImageHelper.downloadMediaFile(mm.getID(), null);
					}
					
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
		}.execute();
		
	}
	
	@Override
	public void markMediaViewed(final MessageModel message) {
		
		new ApiAsyncTask<Void, Void, Void>(){
			

			@Override
			protected Void doInBackground2(Void... params) {
				
				// The passed object is changed in place. The event is posted only if save
				// succeeds.
				message.mediaViewed = true;
				
				try {
					message.save();
					
					EventBus.getDefault().post(new MessageChangedEvent(message));
					
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
		}.execute();
		
	}
	
	@Override
	public void likedObject(final String userId, final String objectId, final String[] userIds, final String likeType, final ApiCallback<Boolean> apiCallback) {
		
		// True when there is nothing to check, or when the check was done here against the cached
		// Profile. A hit answers true at once on the calling thread without starting the task.
		boolean idsChecked = userIds == null;
		
		if(userIds != null){
			Profile profile = (Profile) mMemCache.get(MemCacheKeys.getKey(Profile.class));
			
			if(profile != null){
				idsChecked = true;
				
				if(AppUtils.arrayContains(userIds, profile.id)){
					apiCallback.callback(ApiResult.newInstance(true));
					return;
				}
			}
		}
		
		// Final copy so the anonymous task can read it.
		final boolean idsChecked2 = idsChecked;
		
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>(){
			
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				
				boolean res = false;
				
				try {
					
					// A like is first looked up by its hash in MyLikeModel. The profile id check
					// against userIds is the fallback.
					String object = getLikeHash(userId, objectId, likeType);
					LogHelper.i("-TAG-", "object = "+object); 
					List<MyLikeModel> list = App.activeRecordBase.findByColumn(MyLikeModel.class, CamelNotationHelper.toSQLName("object"), object);
					
					
					if(!list.isEmpty()){
						res = true;
					}else{
						res = false;
					}
					
					LogHelper.d("-TAG-", "object found = "+res); 
					
					list = App.activeRecordBase.findAll(MyLikeModel.class);
					LogHelper.d("-TAG-", "list = "+list); 
					
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				
				// Only reached when the cache had no Profile, so the stored profile is read
				// instead.
				if(!res && !idsChecked2){
					
					ProfileModel profile = ProfileModel.getProfile();
					
					res = AppUtils.arrayContains(userIds, profile.id);
				}
				
				return ApiResult.newInstance(res);
			}
			
			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				
				if(apiCallback != null){
					apiCallback.callback(result);
				}
				
			}
			
		}.execute();
		
	}
	
	@Override
	public void likePhoto(final String userId, final String objectId, final ApiCallback<Boolean> apiCallback) {
		
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>(){
			
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				
				// One transaction queues an outgoing "like" message with delivery_status 0 and a
				// random uid, records the like hash, and updates the locally stored photo.
				App.database.beginTransaction();
				
				try {
					
					ProfileModel profile = ProfileModel.getProfile();
					
					MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
					message.type = "like";
					message.object_id = objectId;
					message.like_type = "profile_photo";
					message.uid = UUID.randomUUID().toString();
					message.from_id = profile.id;
					message.to_id = userId;
					message.delivery_status = 0;
					message.save();
					
					MyLikeModel like = App.activeRecordBase.newEntity(MyLikeModel.class);
					like.object = getLikeHash(userId, objectId, "profile_photo");
					like.save();
					
					UserModel user = UserModel.findById(userId);
					
					if(user != null){
						
						List<PhotoModel> photos = App.activeRecordBase.findByColumn(PhotoModel.class, CamelNotationHelper.toSQLName("user_id"), 
								user.getID()+"");
						
						for(PhotoModel photo : photos){
							// A photo is matched when the file name of its image URL equals
							// objectId. Only the first match is updated.
							if(TextUtils.equals(AppUtils.getUrlFileName(photo.image), objectId)){
								
								photo.likesCount++;
								
								String[] likes = SQLHelper.stringToArray(photo.likes);
								List<String> listLikes = AppUtils.arrayToList(likes);
								
								// Own id goes first in the likes list.
								listLikes.add(0, profile.id);
								
								photo.likes = SQLHelper.arrayToString(listLikes.toArray(new String[listLikes.size()]));
								
								photo.save();
								
								// Evicts the cached User so the next read picks up the new like
								// count.
								mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
								sendBroadcastUsersChanged(user);
								
								break;
							}
						}
						
					}
					
					App.database.setTransactionSuccessful();
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				
				App.database.endTransaction();
				
				return ApiResult.newInstance(true);
			}
			
			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				
				// Pushes the queued like message to the server after the local write.
				sendMessages(null);
				
				if(apiCallback != null){
					apiCallback.callback(result);
				}
				
			}
			
		}.execute();
		
	}
	
	@Override
	public void unlikePhoto(final String userId, final String objectId, final ApiCallback<Boolean> apiCallback) {
		
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>(){
			
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				
				String object = getLikeHash(userId, objectId, "profile_photo");
				
				App.database.beginTransaction();
				
				try {
					
					ProfileModel profile = ProfileModel.getProfile();
					
					MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
					message.type = "unlike";
					message.object_id = objectId;
					message.like_type = "profile_photo";
					message.uid = UUID.randomUUID().toString();
					message.from_id = profile.id;
					message.to_id = userId;
					message.delivery_status = 0;
					message.save();
					
					// Removes every MyLikeModel row with this hash, duplicates included.
					App.activeRecordBase.deleteByColumn(MyLikeModel.class, CamelNotationHelper.toSQLName("object"), object);

					UserModel user = UserModel.findById(userId);
					
					if(user != null){
						
						List<PhotoModel> photos = App.activeRecordBase.findByColumn(PhotoModel.class, CamelNotationHelper.toSQLName("user_id"), 
								user.getID()+"");
						
						for(PhotoModel photo : photos){
							if(TextUtils.equals(AppUtils.getUrlFileName(photo.image), objectId)){
								
								photo.likesCount--;
								
								String[] likes = SQLHelper.stringToArray(photo.likes);
								List<String> listLikes = AppUtils.arrayToList(likes);
								
								// List.remove(Object) drops only the first occurrence of the own
								// id.
								listLikes.remove(profile.id);
								
								photo.likes = SQLHelper.arrayToString(listLikes.toArray(new String[listLikes.size()]));
								
								photo.save();
								
								mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
								sendBroadcastUsersChanged(user);
								
								break;
							}
						}
					}
					
					App.database.setTransactionSuccessful();
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}finally{
					App.database.endTransaction();
				}
				
				return ApiResult.newInstance(true);
			}
			
			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				
				sendMessages(null);
				
				if(apiCallback != null){
					apiCallback.callback(result);
				}
				
			}
			
		}.execute();
		
	}
	
	@Override
	public void likeFeed(final String userId, final String objectId, final ApiCallback<Boolean> apiCallback) {
		
		new ApiAsyncTask<Void, Void, ApiResult<Boolean>>(){
			
			@Override
			protected ApiResult<Boolean> doInBackground2(Void... params) {
				
				App.database.beginTransaction();
				
				try {
					
					ProfileModel profile = ProfileModel.getProfile();
					
					MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
					message.type = "like";
					message.object_id = objectId;
					message.like_type = "feed";
					message.uid = UUID.randomUUID().toString();
					message.from_id = profile.id;
					message.to_id = userId;
					message.delivery_status = 0;
					message.save();
					
					MyLikeModel like = App.activeRecordBase.newEntity(MyLikeModel.class);
					like.object = getLikeHash(userId, objectId, "feed");
					like.save();
					
					UserModel user = UserModel.findById(userId);
					
					if(user != null){
						
						// The feed row is matched by both owner and id, and only the first row
						// found is updated.
						String where = CamelNotationHelper.toSQLName("user_id") +" = ? AND "
								+ CamelNotationHelper.toSQLName("id") +" = ?";
						
						List<FeedModel> feeds = App.activeRecordBase.find(FeedModel.class, where, new String[]{userId, objectId});
						
						for(FeedModel feed : feeds){
								
								feed.likesCount++;
								
								String[] likes = SQLHelper.stringToArray(feed.likes);
								List<String> listLikes = AppUtils.arrayToList(likes);
								
								listLikes.add(0, profile.id);
								
								feed.likes = SQLHelper.arrayToString(listLikes.toArray(new String[listLikes.size()]));
								
								feed.save();
								
								mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
								sendBroadcastUsersChanged(user);
								
								break;
						}
						
					}
					
					App.database.setTransactionSuccessful();
				} catch (ActiveRecordException e) {
					e.printStackTrace();
				}
				
				App.database.endTransaction();
				
				return ApiResult.newInstance(true);
			}
			
			@Override
			protected void onPostExecute(ApiResult<Boolean> result) {
				
				sendMessages(null);
				
				if(apiCallback != null){
					apiCallback.callback(result);
				}
				
			}
			
		}.execute();
		
	}

    /**
     * Holds state for one batch of saves. Ids to fetch and fully saved users build up until one of
     * the send methods below is called.
     */
    private class UserProfileSaver {
        private List<String> mIdsToLoadFromServer = new ArrayList<>();
        private List<UserModel> mUsers = new ArrayList<>();

        /**
         * save changed data to db
         */
        public UserModel saveUserProfileToDB(UserProfile user, UserModel dbUser, boolean inFlyMode) throws ActiveRecordException {
            UserModel result = null;

            // A user with neither profile nor version is removed locally, and null is returned.
            if (user.profile == null && user.version == null) {
                LogHelper.d("api", "deleteUserDataFromDB " + user.id);
                deleteUserDataFromDB(user.id);

                // Evicted so a later read does not return the deleted user from memory.
                mMemCache.remove(MemCacheKeys.getKey(User.class, user.id));

            } else if (user.id != null) {
                if (dbUser == null) {
                    dbUser = UserModel.findById(user.id);
                }
                boolean isCreate = false;
                if (dbUser == null) {
                    isCreate = true;
                    dbUser = App.activeRecordBase.newEntity(UserModel.class);
                    dbUser.id = user.id;
                }
                dbUser.lastServerResponseDate = System.currentTimeMillis();

                boolean notLoadedProfile;
                if (user.profile != null) {
                    notLoadedProfile = false;
                    dbUser = save(user, dbUser, inFlyMode);
                } else {
                    if (user.distance != null) //сохраняем расстояние
                    {
                        // In fly mode the sent distance goes to distanceInFlyMode and realDistance
                        // to distance. Otherwise only distance changes.
                        if (inFlyMode) {
                            dbUser.distanceInFlyMode = user.distance;
                            dbUser.distance = user.realDistance;
                        } else {
                            dbUser.distance = user.distance;
                        }
                    }

                    if (user.dates != null) {
                        dbUser.date_last_access = user.dates.date_last_access;
                        dbUser.date_last_activity = user.dates.date_last_activity;
                        dbUser.date_mod = user.dates.date_mod;
                    }
                    dbUser.save();

                    // TextUtils.equals treats two nulls as equal. A different version queues the
                    // id for a profile load from the server.
                    notLoadedProfile = !TextUtils.equals(dbUser.version, user.version);
                    if (notLoadedProfile) { // версия отличается => профиль загружаем с сервера
                        mIdsToLoadFromServer.add(user.id);
                    }
                }
                dbUser.m_notLoadedProfile = isCreate && notLoadedProfile;
                if (isCreate && notLoadedProfile) { // если новый и профиль не загружен => сохраняем
                    dbUser.save();
                }
                mMemCache.remove(MemCacheKeys.getKey(User.class, user.id));
                result = dbUser;
            }

            return result;
        }

        /**
         * Every profile field is nulled first, so anything missing from the new profile does not
         * keep an old value. For example, if appearance is absent, height, weight and figure end
         * up null.
         */
        private UserModel save(UserProfile user, UserModel dbUser, boolean inFlyMode) throws ActiveRecordException {
            ActiveRecordBase arb = App.activeRecordBase;
            if (dbUser == null) {
                dbUser = arb.newEntity(UserModel.class);
            }
            dbUser.id = user.id;
            dbUser.type = user.type;
            dbUser.version = user.version;
            dbUser.name = null;
            dbUser.age = null;
            dbUser.sex = null;

            dbUser.lang = null;
            dbUser.about = null;
            dbUser.status = null;

            dbUser.visible = null;

            dbUser.height = null;
            dbUser.weight = null;
            dbUser.figure = null;

            dbUser.profession = null;

            dbUser.date_last_access = null;
            dbUser.date_last_activity = null;
            dbUser.date_mod = null;

            if (inFlyMode) {
                dbUser.distanceInFlyMode = null;
                dbUser.distance = user.realDistance;
            }
            else {
                dbUser.distance = null;
            }

            if (user.profile != null) {
                dbUser.name = user.profile.name;
                dbUser.age = user.profile.age;
                dbUser.sex = user.profile.sex;

                dbUser.lang = user.profile.lang;
                dbUser.about = user.profile.about;
                dbUser.status = user.profile.status;

                dbUser.visible = user.profile.visible;

                if (user.profile.appearance != null) {
                    dbUser.height = user.profile.appearance.height;
                    dbUser.weight = user.profile.appearance.weight;
                    dbUser.figure = user.profile.appearance.figure;
                }

                dbUser.profession = user.profile.profession;

                if (user.profile.dates != null) {
                    dbUser.date_last_access = user.profile.dates.date_last_access;
                    dbUser.date_last_activity = user.profile.dates.date_last_activity;
                    dbUser.date_mod = user.profile.dates.date_mod;
                }
                if (inFlyMode) {
                    dbUser.distanceInFlyMode = user.profile.distance;
                }
                else {
                    dbUser.distance = user.profile.distance;
                }
            }
            // Taken from date_mod, which stays null when the profile has no dates.
            dbUser.last_update_date = dbUser.date_mod;
            dbUser.save();

            // Photos are replaced as a whole: the user's rows are deleted, then re-inserted from
            // the profile. They are keyed by dbUser.getID(), so this runs after the user row is
            // saved.
            arb.deleteByColumn(PhotoModel.class, CamelNotationHelper.toSQLName("user_id"), dbUser.getID() + "");
            if (user.profile != null && user.profile.photos != null) {
                for(UserProfilePhoto p: user.profile.photos) {
                    PhotoModel photo = arb.newEntity(PhotoModel.class);
                    photo.image = p.url;
                    photo.src = p.src;
                    if (p.likes != null) {
                        photo.likesCount = p.likes.count;
                        photo.likes = SQLHelper.arrayToString(p.likes.users);
                    }
                    photo.user_id = dbUser.getID();
                    photo.insert();
                }
            }

            // Only the user-to-interest links are deleted. Interest rows are shared by value and
            // reused below.
            arb.deleteByColumn(UserInterestModel.class, CamelNotationHelper.toSQLName("user_id"), dbUser.getID() + "");
            if (user.profile != null && user.profile.interests != null) {
                for(String s: user.profile.interests) {
                    InterestModel interest;

                    // Looked up by text value. When several rows match, the first one is linked.
                    List<InterestModel> list = arb.findByColumn(InterestModel.class, CamelNotationHelper.toSQLName("value"), s);
                    if (list.isEmpty()) {
                        interest = arb.newEntity(InterestModel.class);
                        interest.value = s;
                        interest.insert();
                    } else {
                        interest = list.get(0);
                    }

                    UserInterestModel userInterest = arb.newEntity(UserInterestModel.class);
                    userInterest.user_id = dbUser.getID();
                    userInterest.interest_id = interest.getID();
                    userInterest.insert();
                }
            }
            // Only users saved with a full profile are collected for the broadcast. Distance-only
            // or dates-only updates are not.
            mUsers.add(dbUser);
            return dbUser;
        }

        /**
         * Message 1 carries this same list object, not a copy.
         */
        public void sendBroadcastUserChangedAndLoadProfilesFromServer() {
            if (!mIdsToLoadFromServer.isEmpty()) {
                // 1 - загрузка профилей пользователей с сервера
                sHandler.obtainMessage(1, mIdsToLoadFromServer).sendToTarget();
            }
            sendBroadcastUserChanged();
        }

        public void sendBroadcastUserChanged() {
            if (!mUsers.isEmpty()) {
                ApiImpl.this.sendBroadcastUsersChanged(mUsers);
            }
        }
    }


    @Override
    public void unlikeFeed(final String userId, final String objectId, final ApiCallback<Boolean> apiCallback) {
        ApiAsyncTask<Void, Void, ApiResult<Boolean>> task = new ApiAsyncTask<Void, Void, ApiResult<Boolean>>() {
            @Override
            protected ApiResult<Boolean> doInBackground2(Void... params) {
                // Same key as the object column of MyLikeModel: md5 of userId + likeType +
                // objectId.
                String hash = getLikeHash(userId, objectId, "feed");
                // The unlike message, the like deletion and the feed update are committed
                // together. On ActiveRecordException none of them is kept.
                App.database.beginTransaction();
                try {
                    ProfileModel myProfile = ProfileModel.getProfile();

                    MessageModel message = App.activeRecordBase.newEntity(MessageModel.class);
                    message.type = "unlike";
                    message.object_id = objectId;
                    message.like_type = "feed";
                    message.uid = UUID.randomUUID().toString();
                    message.from_id = myProfile.id;
                    message.to_id = userId;
                    // Stored with delivery_status 0. sendMessages runs in onPostExecute, after the
                    // transaction has ended.
                    message.delivery_status = 0;
                    message.save();

                    App.activeRecordBase.deleteByColumn(MyLikeModel.class, CamelNotationHelper.toSQLName("object"), hash);

                    UserModel user = UserModel.findById(userId);
                    if (user != null) {
                        // Matches the feed item by owner and id. Only the first match is changed,
                        // because of the break below.
                        List<FeedModel> feeds = App.activeRecordBase.find(FeedModel.class, CamelNotationHelper.toSQLName("user_id") + " = ? AND " + CamelNotationHelper.toSQLName("id") + " = ?", new String[] {userId, objectId});
                        for (FeedModel feed: feeds) {
                            // The counter and the likes list are both updated, so they stay in
                            // step with the deleted like.
                            feed.likesCount--;
                            String[] likes = SQLHelper.stringToArray(feed.likes);

                            List<String> likes2 = AppUtils.arrayToList(likes);
                            // Only the first occurrence of my id is removed.
                            likes2.remove(myProfile.id);

                            feed.likes = SQLHelper.arrayToString(likes2.toArray(new String[likes2.size()]));
                            feed.save();

                            mMemCache.remove(MemCacheKeys.getKey(User.class, userId));
                            sendBroadcastUsersChanged(user);

                            break;
                        }
                    }
                    App.database.setTransactionSuccessful();
                } catch (ActiveRecordException e) {
                    e.printStackTrace();
                } finally {
                    App.database.endTransaction();
                }
                return ApiResult.newInstance(true);
            }

            @Override
            protected void onPostExecute(ApiResult<Boolean> apiResult) {
                sendMessages(null);

                if (apiCallback != null) {
                    apiCallback.callback(apiResult);
                }
            }
        };
        task.execute();
    }

    private String getLikeHash(String userId, String objectId, String likeType) {
        String hash = "";
        // On either exception the initial value is returned.
        try {
            hash = AppUtils.md5(userId + likeType + objectId, false);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hash;
    }

    @Override
    public void getNotBlockedUsers(final Collection<String> usersIds, final boolean sortByDistance, final ApiCallback<Collection<User>> apiCallback) {
        getUsersProfiles(usersIds, new ApiCallback<Collection<User>>() {
            @Override
            public void callback(ApiResult<Collection<User>> apiResult) {
                // Banned users are removed in place from the collection passed to this callback.
                if (apiResult.result != null) {
                    Iterator<User> it = apiResult.result.iterator();
                    while (it.hasNext()) {
                        User user = it.next();
                        if (user.ban) {
                            it.remove();
                        }
                    }
                    List<User> users = new ArrayList<>(apiResult.result);
                    if (sortByDistance) {
                        Collections.sort(users, new Comparator<User>() {
                            @Override
                            public int compare(User lhs, User rhs) {
                                // Users without a distance sort last. For example, distances 5,
                                // null, 2 give 2, 5, null.
                                if (lhs.distance == null && rhs.distance == null) {
                                    return 0;
                                }
                                else if (lhs.distance == null) {
                                    return 1;
                                }
                                else if (rhs.distance == null) {
                                    return -1;
                                }
                                return lhs.distance.compareTo(rhs.distance);
                            }
                        });
                        // The sorted list replaces the result, and the server code and message are
                        // kept.
                        apiResult = ApiResult.newInstance(users, apiResult.serverResponseCode, apiResult.serverResponseMessage);
                    }
                    else {
                        // Keeps the order of usersIds. Ids that are missing or banned are dropped,
                        // and an id repeated in usersIds adds that user twice.
                        List<User> res = new ArrayList<>(users.size());
                        for (String userId: usersIds) {
                            User user = UserHelper.findUserInList(users, userId);
                            if (user != null) {
                                res.add(user);
                            }
                        }
                        apiResult = ApiResult.newInstance(res, apiResult.serverResponseCode, apiResult.serverResponseMessage);
                    }
                }

                // Called even when the result is null, and with no null check, so apiCallback must
                // not be null here.
                apiCallback.callback(apiResult);
            }
        });
    }

    @Override
    public void pushSocialToken(final String socialNetwork, final String token, final ApiCallback<Profile> apiCallback) {
        ApiAsyncTask<Void, Void, ApiResult<Profile>> task = new ApiAsyncTask<Void, Void, ApiResult<Profile>>() {
            @Override
            protected ApiResult<Profile> doInBackground2(Void... params) {
                // A one-element array, so the callback can hand the profile back to this thread.
                final Profile[] prof = new Profile[1];

                final CountDownLatch latch = new CountDownLatch(1);
                // The profile is saved, cached and broadcast inside the server callback, before
                // the latch is released.
                serverApi.pushSocialAuthToken(socialNetwork, token, new ServerApiCallback<ProfileJson>() {
                    @Override
                    public void callback(ServerApiResult<ProfileJson> result) {
                        if (result.result != null) {
                            prof[0] = jsonProfileToProfile(result.result);
                            saveProfileToDbSameThread(prof[0]);
                            mMemCache.put(MemCacheKeys.getKey(Profile.class), prof[0]);

                            sendBroadcastMyProfileChanged();
                        }
                        // Counted down on every path, so the await below returns whether or not a
                        // profile arrived.
                        latch.countDown();

                    }
                });
                try {
                    // Blocks this background thread until the server callback has run. If it is
                    // interrupted, prof[0] may still be null.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Holds null when the server returned no profile.
                return ApiResult.newInstance(prof[0]);
            }

            @Override
            protected void onPostExecute(ApiResult<Profile> result) {
                sendMessages(null);
                if (apiCallback != null) {
                    apiCallback.callback(result);
                }
            }
        };
        task.execute();
    }
}

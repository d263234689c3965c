package ru.ralvavio.iam.api;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.CloseUserModel;
import ru.ralvavio.iam.dbmodels.FlyNearbyUserModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Circle;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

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
	
	private volatile long mLastTimeMessagesUpdated = 0;
	private Object mDbLock = new Object();
	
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

}

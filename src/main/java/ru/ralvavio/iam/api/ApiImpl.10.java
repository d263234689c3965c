package ru.ralvavio.iam.api;
import android.text.TextUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.CommentModel;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.helpers.InterestsHelper;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ProfileHelper;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.models.CommentItem;
import ru.ralvavio.iam.models.CommentJSON;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.WallFeedJSON;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

/**
 * Every public call here runs on its own async task: the server request and its callback go on the
 * task's worker thread, and only onPostExecute returns to the caller.
 */
@Singleton
public class ApiImpl implements Api {
	@Inject
	private ServerApi serverApi;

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
									if (!TextUtils.isEmpty(profile.birthday)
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
}

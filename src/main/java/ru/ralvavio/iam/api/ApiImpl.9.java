package ru.ralvavio.iam.api;

import android.content.ContentValues;
import android.database.Cursor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.ChatModel;
import ru.ralvavio.iam.dbmodels.CircleUserModel;
import ru.ralvavio.iam.dbmodels.GiftModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MySocialProfileModel;
import ru.ralvavio.iam.dbmodels.PhotoModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserInterestModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.UserRemovedEvent;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.MediaStorage;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Note;
import ru.ralvavio.iam.models.SocialNetwork;
import ru.ralvavio.iam.models.SocialProfile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

/**
 * Singleton that runs server requests off the calling thread, mirrors confirmed results into the
 * local database and memory cache, and then hands the result to the callback in onPostExecute.
 */
@Singleton
public class ApiImpl implements Api {

	@Inject private ServerApi serverApi;

	/**
	 * A cache shared by all calls. Writes that change a user evict that user's key, or clear the
	 * whole cache.
	 */
	private final MemCache mMemCache = new MemCache(500);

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

}

package ru.ralvavio.iam.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.adaptermodels.UserCircleAdapterModel;
import ru.ralvavio.iam.dbmodels.CircleModel;
import ru.ralvavio.iam.dbmodels.CircleUserModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.CirclesUpdatedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Circle;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

@Singleton
public class ApiImpl implements Api {
	@Inject
	private ServerApi serverApi;

	private final MemCache mMemCache = new MemCache(500);
	/**
	 * Guards multi-step table writes made from server callbacks, and the cache invalidation that
	 * follows them.
	 */
	private Object mDbLock = new Object();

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

}

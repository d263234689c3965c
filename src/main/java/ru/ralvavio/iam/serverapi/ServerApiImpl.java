/*
 * Adapts the low-level ServerApiInternal calls to the ServerApi interface. Each call is wrapped in
 * a callback that turns the raw reply into a ServerApiResult for the caller. Every reply first
 * passes through processResponse. It turns transport failures and non-200 status codes into a
 * finished result, and for codes 423, 401 and 426 it also writes flags to Prefs, clears App's
 * initialized state and may bring an activity to the front. When processResponse returns null the
 * reply counts as a success, and the public method or one of the shared process* helpers reads the
 * "response" member with org.json or Gson. Server messages are mapped to RestMessage subclasses by
 * their "type" field.
 */
package ru.ralvavio.iam.serverapi;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.SplashActivity;
import ru.ralvavio.iam.TopActivity;
import ru.ralvavio.iam.dbmodels.MediaFile;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.ChatErrorRestMessage;
import ru.ralvavio.iam.models.Circle;
import ru.ralvavio.iam.models.CommentJSON;
import ru.ralvavio.iam.models.FeedCommentNotificationRestMessage;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.FeedLikeNotificationRestMessage;
import ru.ralvavio.iam.models.Gift;
import ru.ralvavio.iam.models.GiftCatalog;
import ru.ralvavio.iam.models.GiftRestMessage;
import ru.ralvavio.iam.models.InfoRestMessage;
import ru.ralvavio.iam.models.Interest;
import ru.ralvavio.iam.models.MyProfileRestMessage;
import ru.ralvavio.iam.models.Note;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.ProfileJson;
import ru.ralvavio.iam.models.ProfilePhotoLikeNotificationRestMessage;
import ru.ralvavio.iam.models.RestMessage;
import ru.ralvavio.iam.models.SocialNetwork;
import ru.ralvavio.iam.models.SocialPhoto;
import ru.ralvavio.iam.models.UpdateCirclesRestMessage;
import ru.ralvavio.iam.models.UpdateProfileRestMessage;
import ru.ralvavio.iam.models.UserProfile;
import ru.ralvavio.iam.models.UserProfileRestMessage;
import ru.ralvavio.iam.models.WallFeedJSON;
import ru.ralvavio.iam.models.WallRestMessage;
import ru.ralvavio.iam.serverapi.ServerApiInternal.ServerApiInternalCallback;

@Singleton
public class ServerApiImpl implements ServerApi {
	/**
	 * Filled by Guice field injection, so an instance must come from the injector. Built with
	 * plain new, this stays null and every public call that uses it would throw
	 * NullPointerException.
	 */
	@Inject
	private ServerApiInternal serverApiInternal;

	/**
	 * Returns the empty string, which is passed as the node argument to the internal calls that
	 * take one.
	 */
	private String getClosestNode() {
		return "";
	}

	@Override
	public void updateNodesList() {

	}

	/**
	 * Runs the checks common to every reply and returns a finished result only when the reply is a
	 * failure. A null return means success, and the caller must build the value itself. The
	 * result's second argument is -2 or -1 for failures seen before the JSON status, the status
	 * code for non-200 replies, and -1 when the status cannot be read. Example: a body with status
	 * code 200 and a msg yields null, while status code 404 with msg "x" yields a result holding
	 * 404 and "x" with a null value.
	 */
	private <T, V> ServerApiResult<T> processResponse(int serverCode, V result) {
		ServerApiResult<T> res = null;
		// A serverCode of -2 or -1 is reported as is without looking at the body, so the body may
		// be null here.
		if (serverCode == -2) {
			res = new ServerApiResult<T>(serverCode, -2, null, null);
		} else if (serverCode == -1) {
			res = new ServerApiResult<T>(serverCode, -1, null, null);
		} else if (result == null) {
			res = new ServerApiResult<T>(serverCode, -1, null, null);
		} else {
			try {
				JSONObject jsonResult = null;
				// Accepts either raw text, which is parsed here, or an already parsed JSONObject;
				// the String form comes from getSocialAuthHtml.
				if (result.getClass() == String.class) {
					try {
						jsonResult = new JSONObject((String) result);
					} catch (Exception e) {
						// Text that is not JSON returns null, which callers read as success.
						// getSocialAuthHtml then hands the raw text on as its value, so a non-JSON
						// page is passed through rather than rejected.
						return null;
					}
				} else if (result.getClass() == JSONObject.class) {
					jsonResult = (JSONObject) result;
				}

				// The body must hold a status object with both a code and a msg. If any of these
				// lookups fails, JSONException is thrown and the reply becomes code -1, even when
				// the transport side was fine.
				JSONObject obj = jsonResult.getJSONObject("status");
				final int jsonCode = obj.getInt("code");
				final String msg = obj.getString("msg");

				// Runs before the switch so that any reply other than 426, including error codes
				// like 401, clears a pending upgrade flag in both Prefs and App. Only a 426 reply
				// sets it again below.
				if (jsonCode != 426) {
					Prefs.addBooleanProperty("UPGRADE_APPLICATION", false);
					App.setSouldUpdateApplication(false);
				}

				// A 200 status leaves res null so the caller parses the response member; every
				// other status builds a result below.
				if (jsonCode != 200) {
					switch (jsonCode) {
					// 423 logs a Flurry event and saves THIS_USER_BLOCKED. The app is then brought
					// to its top or splash screen and marked uninitialized.
					case 423:
						
						FlurryAgent.logEvent("Users", AppUtils.getFlurryMap("Block users", "Banned"));
						
						Prefs.addBooleanProperty("THIS_USER_BLOCKED", true);
						// The activity is started only when App reports it is both initialized and
						// in the foreground, so a reply arriving in the background just changes
						// the flags. The target is TopActivity.topActivity when it is set,
						// otherwise SplashActivity.
						if (App.appInitialized()) {
							if (App.inForeground()) {
								Intent i = new Intent(App.getContext(), TopActivity.topActivity != null ? TopActivity.topActivity : SplashActivity.class);
								// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
								// target and removes the activities above it instead of stacking a
								// new copy. NEW_TASK lets the start go through App's context,
								// which need not be an Activity.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								App.getContext().startActivity(i);
							}
						}
						// Cleared whether or not an activity was started, so after this reply the
						// app reads as not initialized.
						App.setAppInitialized(false);				
						break;
					// 401 sets RESET_APPLICATION and then follows the same activity and
					// initialization steps as 423, without a Flurry event.
					case 401:
						Prefs.addBooleanProperty("RESET_APPLICATION", true);

						if (App.appInitialized()) {
							if (App.inForeground()) {
								Intent i = new Intent(App.getContext(), TopActivity.topActivity != null ? TopActivity.topActivity : SplashActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								App.getContext().startActivity(i);
							}
						}
						App.setAppInitialized(false);
						break;
					// 426 is the one code that sets the upgrade flag to true, in both Prefs and
					// App. It also records the value from ServerHelper.getVersion, then runs the
					// same activity and initialization steps.
					case 426:
						Prefs.addBooleanProperty("UPGRADE_APPLICATION", true);
						App.setSouldUpdateApplication(true);
						Prefs.addStringProperty("CURRENT_APPLICATION_VERSION", ServerHelper.getVersion(App.getContext()));

						if (App.appInitialized()) {
							if (App.inForeground()) {
								Intent i = new Intent(App.getContext(), TopActivity.topActivity != null ? TopActivity.topActivity : SplashActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								App.getContext().startActivity(i);
							}
						}
						App.setAppInitialized(false);
						break;
					// Other codes, for example 404 or 500, change no flags and only produce the
					// error result below.
					default:
						break;
					}
					// The value is null for every non-200 reply; the server's status message is
					// kept in the result.
					res = new ServerApiResult<T>(serverCode, jsonCode, msg, null);
				}

			} catch (JSONException e) {
				// Thrown by the status lookups above; the reply is reported as code -1 with no
				// message.
				res = new ServerApiResult<T>(serverCode, -1, null, null);
			}
		}
		return res;
	}

	/**
	 * Builds a Boolean result for endpoints whose success body carries a boolean response member.
	 * Example: status 200 with "response": true gives code 0 and value true. A 200 body without
	 * that member gives code -1 and a null value. Error replies from processResponse pass through
	 * unchanged.
	 */
	private void processBooleanResponse(int serverCode, JSONObject result, ServerApiCallback<Boolean> callback) {
		ServerApiResult<Boolean> ir = processResponse(serverCode, result);
		if (ir == null) {
			try {
				ir = new ServerApiResult<Boolean>(serverCode, 0, null, result.getBoolean("response"));
			} catch (JSONException e) {
				e.printStackTrace();
				ir = new ServerApiResult<Boolean>(serverCode, -1, null, null);
			}
		}
		// Every branch above reaches this single call, so the caller's callback runs once per
		// reply.
		callback.callback(ir);
	}

	/**
	 * Parses a success body whose response member is a JSON array into a Collection described by
	 * collectionType. That Type must match the T the callback expects, because Gson trusts it and
	 * the compiler cannot check it. Any failure, from a missing array to a Gson mapping error, is
	 * caught as Exception and reported as code -1.
	 */
	private <T> void processCollectionResponse(int serverCode, JSONObject result, ServerApiCallback<Collection<T>> callback, Type collectionType) {
		ServerApiResult<Collection<T>> ir = processResponse(serverCode, result);
		if (ir == null) {
			try {
				JSONArray response = result.getJSONArray("response");
				// The array is turned back into text and reparsed by a new default Gson on each
				// call. This Gson has no date pattern, unlike the profile parsers below.
				Gson gson = new Gson();
				Collection<T> list = gson.fromJson(response.toString(), collectionType);
				ir = new ServerApiResult<Collection<T>>(serverCode, 0, null, list);
			} catch (Exception e) {
				e.printStackTrace();
				ir = new ServerApiResult<Collection<T>>(serverCode, -1, null, null);
			}
		}
		callback.callback(ir);
	}

	/**
	 * Same steps as processCollectionResponse but for callbacks that want a List; an empty array
	 * gives an empty list with code 0.
	 */
	private <T> void processListResponse(int serverCode, JSONObject result, ServerApiCallback<List<T>> callback, Type collectionType) {
		ServerApiResult<List<T>> ir = processResponse(serverCode, result);
		if (ir == null) {
			try {
				JSONArray response = result.getJSONArray("response");
				Gson gson = new Gson();
				List<T> list = gson.fromJson(response.toString(), collectionType);
				ir = new ServerApiResult<List<T>>(serverCode, 0, null, list);
			} catch (Exception e) {
				e.printStackTrace();
				ir = new ServerApiResult<List<T>>(serverCode, -1, null, null);
			}
		}
		callback.callback(ir);
	}
	
	/**
	 * Variant for a response member that is a single JSON object, mapped onto clazz with Gson. An
	 * array or a plain value there makes getJSONObject throw, and the result gets code -1.
	 */
	private <T>void processObjectResponse(int serverCode, JSONObject result, ServerApiCallback<T> callback, Class<T> clazz) {
		ServerApiResult<T> ir = processResponse(serverCode, result);
		if (ir == null) {
			try {
				JSONObject response = result.getJSONObject("response");
				Gson gson = new Gson();
				T object = gson.fromJson(response.toString(), clazz);
				ir = new ServerApiResult<T>(serverCode, 0, null, object);
			} catch (Exception e) {
				e.printStackTrace();
				ir = new ServerApiResult<T>(serverCode, -1, null, null);
			}
		}
		callback.callback(ir);
	}

	/**
	 * Registers the client and, on success, stores the server's id before reporting true, so
	 * client_id is already in Prefs when the callback runs.
	 */
	@Override
	public void registerMobileClient(final ServerApiCallback<Boolean> callback) {
		serverApiInternal.registerMobileClient(getClosestNode(), new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<Boolean> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						// Expects the success body as {"response": {"id": ...}}. A missing id
						// throws before the write, so nothing is saved.
						Prefs.addStringProperty("client_id", result.getJSONObject("response").getString("id"));
						ir = new ServerApiResult<Boolean>(serverCode, 0, null, true);
					} catch (JSONException e) {
						e.printStackTrace();
						ir = new ServerApiResult<Boolean>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);
			}

		});
	}

	/**
	 * Unlike most calls here, this one passes no node argument. The reply is a list of user
	 * profiles parsed by processCollectionResponse.
	 */
	@Override
	public void searchCloseUsers(boolean inFlyMode, int page,
			final ServerApiCallback<Collection<UserProfile>> callback) {
		serverApiInternal.searchCloseUsers(inFlyMode, page, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				// The anonymous TypeToken subclass keeps the generic type Collection<UserProfile>
				// at runtime, so Gson builds UserProfile elements rather than untyped maps.
				processCollectionResponse(serverCode, result, callback, new TypeToken<Collection<UserProfile>>() {}.getType());
			}

		});
	}

	/**
	 * Boolean endpoints such as this one hand all reply handling to processBooleanResponse. Their
	 * arguments go straight to the internal call.
	 */
	@Override
	public void deleteUser(final ServerApiCallback<Boolean> callback) {
		serverApiInternal.deleteUser(getClosestNode(), new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}

		});
	}

	@Override
	public void removeMutual(String id, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.removeMutual(getClosestNode(), id, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}

		});
	}

	@Override
	public void addMutual(String id, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.addMutual(getClosestNode(), id, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}

		});
	}

	@Override
	public void unblockUser(String id, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.unblockUser(getClosestNode(), id, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}

		});
	}

	/**
	 * Uploads the stream and returns the response member as a String. This method neither reads
	 * nor closes the stream itself.
	 */
	@Override
	public void addImage(InputStream file, String source,
			final ServerApiCallback<String> callback) {
		serverApiInternal.addImage(getClosestNode(), file, source,
				new ServerApiInternalCallback<JSONObject>() {
					@Override
					public void callback(int serverCode, JSONObject result) {
						ServerApiResult<String> ir = processResponse(serverCode, result);
						if (ir == null) {
							try {
								// Success bodies must carry the response as a member readable as a
								// string; for example {"response": "name.jpg"} gives the value
								// "name.jpg". A missing member gives code -1.
								String s = result.getString("response");
								ir = new ServerApiResult<String>(serverCode, 0, null, s);
							} catch (JSONException e) {
								e.printStackTrace();
								ir = new ServerApiResult<String>(serverCode, -1, null, null);
							}
						}
						callback.callback(ir);
					}

				});
	}

	@Override
	public void removeImage(String image, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.removeImage(getClosestNode(), image, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}

		});
	}

	/**
	 * Fetches a location for the client and, on success, saves it to Prefs before reporting true.
	 * The callback's value carries no coordinates, so callers must read them back from Prefs.
	 */
	@Override
	public void getGeoIpLocation(final ServerApiCallback<Boolean> callback) {
		serverApiInternal.getGeoIpLocation(getClosestNode(), new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<Boolean> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						JSONArray response = result.getJSONArray("response");
						// The response must be an array with latitude at index 0 and longitude at
						// index 1, and both are narrowed from double to float. Example: [55.75,
						// 37.61] is stored as 55.75f and 37.61f. Both reads happen before either
						// write, so an array shorter than two throws before Prefs changes.
						final float latitude = (float) response.getDouble(0);
						final float longtitude = (float) response.getDouble(1);
						Prefs.addFloatProperty("loc_latitude", latitude);
						Prefs.addFloatProperty("loc_longitude", longtitude);
						ir = new ServerApiResult<Boolean>(serverCode, 0, null, true);
					} catch (JSONException e) {
						e.printStackTrace();
						ir = new ServerApiResult<Boolean>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);
			}

		});
	}

	/**
	 * Parses the success response object into a ProfileJson. Any exception during parsing,
	 * including a date in another pattern, is reported as code -1.
	 */
	@Override
	public void getMyProfile(final ServerApiCallback<ProfileJson> callback) {
		serverApiInternal.getMyProfile(getClosestNode(), new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<ProfileJson> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						JSONObject response = result.getJSONObject("response");
						// Dates in the profile must match yyyy-MM-dd, for example 1990-05-21. The
						// same Gson setup is repeated in pushSocialAuthToken, so a change to the
						// pattern belongs in both places.
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
						ProfileJson user = gson.fromJson(response.toString(), ProfileJson.class);
						ir = new ServerApiResult<ProfileJson>(serverCode, 0, null, user);
					} catch (Exception e) {
						e.printStackTrace();
						ir = new ServerApiResult<ProfileJson>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);

			}

		});
	}

	@Override
	public void saveMyProfile(Profile profile, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.saveMyProfile(getClosestNode(), profile, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}

		});
	}

	/**
	 * No id is passed in from here; the internal call supplies whatever it sends, and only the
	 * boolean reply comes back.
	 */
	@Override
	public void sendC2dmRegistrationIdToServer(final ServerApiCallback<Boolean> callback) {
		serverApiInternal.sendC2dmRegistrationIdToServer(getClosestNode(), new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	@Override
	public void setAvatar(String fileName, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.setAvatar(getClosestNode(), fileName, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}

		});
	}

	/**
	 * Looks up profiles for the given ids and parses the reply array into a Collection of
	 * UserProfile, in the order the array lists them.
	 */
	@Override
	public void getUsersByIds(List<String> ids, final ServerApiCallback<Collection<UserProfile>> callback) {
		serverApiInternal.getUsersByIds(getClosestNode(), ids, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processCollectionResponse(serverCode, result, callback, new TypeToken<Collection<UserProfile>>() {}.getType());
			}

		});
	}

	@Override
	public void addInterests(final Collection<String> interests, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.addInterests(getClosestNode(), interests, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	@Override
	public void removeInterests(final String interest, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.removeInterests(getClosestNode(), interest, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	@Override
	public void getTopInterests(final ServerApiCallback<Collection<Interest>> callback) {
		serverApiInternal.getTopInterests(getClosestNode(), new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processCollectionResponse(serverCode, result, callback, new TypeToken<Collection<Interest>>() {}.getType());
			}
		});
	}

	/**
	 * Searches by interests page by page; like searchCloseUsers, it passes no node argument.
	 */
	@Override
	public void searchInterestsUsers(Collection<String> interests, int page, final ServerApiCallback<Collection<UserProfile>> callback) {
		serverApiInternal.searchInterestsUsers(interests, page, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processCollectionResponse(serverCode, result, callback, new TypeToken<Collection<UserProfile>>() {}.getType());
			}

		});
	}

	/**
	 * Uploads an image stream with its extension and maps the response object onto a MediaFile.
	 * saveMediaAudio below differs only in the internal call it makes.
	 */
	@Override
	public void saveMediaImage(InputStream file, String extension, final ServerApiCallback<MediaFile> callback) {
		serverApiInternal.saveMediaImage(file, extension, new ServerApiInternalCallback<JSONObject>() {

			@Override
			public void callback(int serverCode, JSONObject result) {
				processObjectResponse(serverCode, result, callback, MediaFile.class);
			}
		});
	}

	@Override
	public void saveMediaAudio(InputStream file, String extension, final ServerApiCallback<MediaFile> callback) {
		serverApiInternal.saveMediaAudio(file, extension, new ServerApiInternalCallback<JSONObject>() {

			@Override
			public void callback(int serverCode, JSONObject result) {
				processObjectResponse(serverCode, result, callback, MediaFile.class);
			}
		});
	}

	/**
	 * Returns the notes as a Collection of Note; an empty response array yields an empty
	 * collection with code 0.
	 */
	@Override
	public void getNotesList(final ServerApiCallback<Collection<Note>> callback) {
		serverApiInternal.getNotesList(getClosestNode(), new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processCollectionResponse(serverCode, result, callback, new TypeToken<Collection<Note>>() {}.getType());
			}
		});
	}

	@Override
	public void setNote(String userId, String note, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.setNote(getClosestNode(), userId, note, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	/**
	 * Sends the user ids, reason and ban flag unchanged; the reply is a plain boolean.
	 */
	@Override
	public void complain(Collection<String> usersIds, String reason, boolean ban, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.complain(usersIds, reason, ban, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	/**
	 * The one call whose internal callback delivers raw text instead of a JSONObject.
	 */
	@Override
	public void getSocialAuthHtml(final ServerApiCallback<String> callback) {
		serverApiInternal.getSocialAuthHtml(new ServerApiInternalCallback<String>() {
			@Override
			public void callback(int serverCode, String result) {
				// processResponse parses the text, and a JSON body with a non-200 status becomes
				// an error result. Text that is not JSON returns null and is passed on unchanged
				// as the value with code 0. A JSON body with status 200 also returns null, so in
				// that case the value is the whole JSON text.
				ServerApiResult<String> ir = processResponse(serverCode, result);
				if (ir == null) {
					ir = new ServerApiResult<String>(serverCode, 0, null, result);
				}
				callback.callback(ir);
			}
		});
	}

	@Override
	public void getSocialAvailable(final ServerApiCallback<Collection<SocialNetwork>> callback) {
		serverApiInternal.getSocialAvailable(new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processCollectionResponse(serverCode, result, callback, new TypeToken<Collection<SocialNetwork>>() {}.getType());
			}
		});
	}

	@Override
	public void deleteSocialAccount(String service, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.deleteSocialAccount(service, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	/**
	 * Reads the auth_code string from the response object; a response without it gives code -1.
	 */
	@Override
	public void getAuthCode(final ServerApiCallback<String> callback) {
		serverApiInternal.getAuthCode(new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<String> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						JSONObject response = result.getJSONObject("response");
						ir = new ServerApiResult<String>(serverCode, 0, null, response.getString("auth_code"));
					} catch (JSONException e) {
						e.printStackTrace();
						ir = new ServerApiResult<String>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);
			}
		});
	}

	@Override
	public void authViaCode(String code, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.authViaCode(code, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	/**
	 * Loads a page of feed items as a List of FeedItemJSON; every filter argument goes to the
	 * internal call unchanged.
	 */
	@Override
	public void loadFeedList(String userId, String mid, int page, boolean preview, boolean inCircles, final ServerApiCallback<List<FeedItemJSON>> callback) {
		serverApiInternal.loadFeedList(userId, mid, page, preview, inCircles, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processListResponse(serverCode, result, callback, new TypeToken<List<FeedItemJSON>>() {}.getType());
			}
		});
	}

	/**
	 * Unlike loadFeedList, the wall feed's response is a single object, mapped onto WallFeedJSON.
	 */
	@Override
	public void loadWallFeedList(String userId, int page, boolean preview, final ServerApiCallback<WallFeedJSON> callback) {
		serverApiInternal.loadWallFeedList(userId, page, preview, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processObjectResponse(serverCode, result, callback, WallFeedJSON.class);
			}
		});
	}

	/**
	 * Same reply handling as addImage; only the internal upload call differs.
	 */
	@Override
	public void addImageUp(InputStream file, String source, final ServerApiCallback<String> callback) {
		serverApiInternal.addImageUp(getClosestNode(), file, source, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<String> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						String s = result.getString("response");
						ir = new ServerApiResult<String>(serverCode, 0, null, s);
					} catch (JSONException e) {
						e.printStackTrace();
						ir = new ServerApiResult<String>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);
			}

		});
	}

	/**
	 * Returns interests suggested for the given text as a List of Interest.
	 */
	@Override
	public void getSuggestedInterests(String interest, final ServerApiCallback<List<Interest>> callback) {
		serverApiInternal.getSuggestedInterests(interest, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processListResponse(serverCode, result, callback, new TypeToken<List<Interest>>() {}.getType());
			}
		});
	}

	/**
	 * Chooses the RestMessage subclass from the message's type string and has Gson fill it from
	 * the whole message text. A message without a type member makes getString throw. That
	 * exception is swallowed and null is returned, and sendRestMessages then skips the message.
	 */
	private RestMessage constructMessageFromJson(JSONObject message, Gson gson) {
		try {
			String type = message.getString("type");
			if (type != null) {
				// Matching is exact and case-sensitive. Example: "type": "gift" gives a
				// GiftRestMessage. update_feed, delete_my_feed and complain_feed all give
				// WallRestMessage, and both comment notification types give
				// FeedCommentNotificationRestMessage. Any type not listed, say "typing", falls
				// back to a plain RestMessage, so a new type needs its own branch here or it
				// arrives as the base class.
				return type.equals("public_profile") ? gson.fromJson(message.toString(), UserProfileRestMessage.class) : (type
						.equals("private_profile") ? gson.fromJson(message.toString(), MyProfileRestMessage.class) : (type
						.equals("update_profile") ? gson.fromJson(message.toString(), UpdateProfileRestMessage.class) : (type
						.equals("update_circle") ? gson.fromJson(message.toString(), UpdateCirclesRestMessage.class) : (type
						.equals("info") ? gson.fromJson(message.toString(), InfoRestMessage.class) : (type
						.equals("chat_error") ? gson.fromJson(message.toString(), ChatErrorRestMessage.class) : (type
						.equals("profile_photo_like_notification") ? gson.fromJson(message.toString(),
						ProfilePhotoLikeNotificationRestMessage.class) : (type.equals("feed_like_notification") ? gson.fromJson(
						message.toString(), FeedLikeNotificationRestMessage.class) : (type.equals("update_feed") ? gson.fromJson(
						message.toString(), WallRestMessage.class) : (type.equals("delete_my_feed") ? gson.fromJson(
						message.toString(), WallRestMessage.class) : (type.equals("complain_feed") ? gson.fromJson(
						message.toString(), WallRestMessage.class) : (type.equals("gift") ? gson.fromJson(message.toString(),
						GiftRestMessage.class) : (type.equals("comment_notification") ? gson.fromJson(message.toString(),
						FeedCommentNotificationRestMessage.class) : (type.equals("comment_reply_notification") ? gson.fromJson(
						message.toString(), FeedCommentNotificationRestMessage.class) : gson.fromJson(message.toString(),
						RestMessage.class))))))))))))));
			}
		} catch (JSONException e) {
		}
		return null;
	}
	
	/**
	 * Public entry for a single message in text form. Unlike the private overload, it also catches
	 * Gson and parse errors, printing the trace and returning null, so callers must check for
	 * null.
	 */
	@Override
	public RestMessage constructMessageFromJson(String jsonMessage) {
		try {
			JSONObject message = new JSONObject(jsonMessage);
			Gson gson = new Gson();
			return constructMessageFromJson(message, gson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void getComments(String id, String type, String userId, final ServerApiCallback<List<CommentJSON>> callback) {
		serverApiInternal.getComments(id, type, userId, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processListResponse(serverCode, result, callback, new TypeToken<List<CommentJSON>>() {}.getType());
			}
		});
	}

	/**
	 * Sends queued messages and returns the messages the server sends back, each turned into its
	 * RestMessage subclass.
	 */
	@Override
	public void sendRestMessages(Collection<String> messages, final ServerApiCallback<List<RestMessage>> callback) {
		serverApiInternal.sendRestMessages(messages, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<List<RestMessage>> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						// Expects {"response": {"messages": [...]}}. This local array shadows the
						// method's messages parameter, which is not read inside the callback.
						JSONArray messages = result.getJSONObject("response").getJSONArray("messages");
						// One Gson instance serves the whole batch.
						Gson gson = new Gson();
						List<RestMessage> list = new ArrayList<RestMessage>();
						for (int i = 0; i < messages.length(); ++i) {
							JSONObject message = messages.getJSONObject(i);
							RestMessage restMessage = constructMessageFromJson(message, gson);
							// Entries without a type come back null and are dropped, so the list
							// can be shorter than the array: three entries with one lacking a type
							// give a list of two.
							if (restMessage != null) {
								list.add(restMessage);
							}
						}
						ir = new ServerApiResult<List<RestMessage>>(serverCode, 0, null, list);
					} catch (Exception e) {
						e.printStackTrace();
						ir = new ServerApiResult<List<RestMessage>>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);
			}
		});
	}

	/**
	 * Only the server's boolean reply is reported; no local state is changed here.
	 */
	@Override
	public void logout(final ServerApiCallback<Boolean> callback) {
		serverApiInternal.logout(new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}
	
	@Override
	public void unblockAllUsers(final ServerApiCallback<Boolean> callback) {
		serverApiInternal.unblockAllUsers(new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}
	
	/**
	 * The circle calls pass names and user ids straight through and report the boolean reply.
	 */
	@Override
	public void renameCircle(String oldName, String newName, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.renameCircle(oldName, newName, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}
	
	@Override
	public void deleteCircle(String name, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.deleteCircle(name, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}
	
	/**
	 * Maps to the internal addCircleUser; deleteUserFromCircle below likewise maps to
	 * deleteCircleUser.
	 */
	@Override
	public void addUserToCircle(String circle_name, String user_id, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.addCircleUser(circle_name, user_id, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}
	
	@Override
	public void deleteUserFromCircle(String circle_name, String user_id, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.deleteCircleUser(circle_name, user_id, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}
	
	/**
	 * Parses the response array into a List of Circle, the same steps processListResponse takes,
	 * written out inline.
	 */
	@Override
	public void getCirclesList(final Collection<String> circlesNames, final ServerApiCallback<List<Circle>> callback) {
		serverApiInternal.getCirclesList(circlesNames, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<List<Circle>> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						JSONArray circles = result.getJSONArray("response");
						Gson gson = new Gson();
						List<Circle> circlesList = gson.fromJson(circles.toString(), new TypeToken<List<Circle>>() {}.getType());
						ir = new ServerApiResult<List<Circle>>(serverCode, 0, null, circlesList);
					} catch (Exception e) {
						e.printStackTrace();
						ir = new ServerApiResult<List<Circle>>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);
			}
		});
	}

	/**
	 * Flattens the catalog. The response is an array of groups, each with a name and a gifts
	 * array, and only the gifts are kept, in group order.
	 */
	@Override
	public void loadGiftsCatalog(final ServerApiCallback<List<GiftCatalog>> callback) {
		serverApiInternal.loadGiftsCatalog(new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<List<GiftCatalog>> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						JSONArray response = result.getJSONArray("response");
						Gson gson = new Gson();
						// CatalogResponse gives the shape of one group; Gson fills its name and
						// gifts fields by matching JSON member names.
						Type collectionType = new TypeToken<List<CatalogResponse>>() {}.getType();
						List<CatalogResponse> lists = gson.fromJson(response.toString(), collectionType);
						List<GiftCatalog> list = new ArrayList<GiftCatalog>();
						// Example: group A with gifts g1 and g2 and group B with g3 give [g1, g2,
						// g3], and the group names are dropped. A group with no gifts member
						// leaves gifts null, so addAll throws and the catch below turns the whole
						// reply into code -1.
						for (CatalogResponse c : lists) {
							list.addAll(c.gifts);
						}
						ir = new ServerApiResult<List<GiftCatalog>>(serverCode, 0, null, list);
					} catch (Exception e) {
						e.printStackTrace();
						ir = new ServerApiResult<List<GiftCatalog>>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);
			}

		});
	}

	/**
	 * Fetches gifts for the given users as a List of Gift.
	 */
	@Override
	public void getGifts(Collection<String> usersIds, final ServerApiCallback<List<Gift>> callback) {
		serverApiInternal.getGifts(usersIds, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processListResponse(serverCode, result, callback, new TypeToken<List<Gift>>() {}.getType());
			}
		});
	}

	/**
	 * makeGiftsPrivate and deleteGifts send a list of gift ids and report the boolean reply.
	 */
	@Override
	public void makeGiftsPrivate(List<String> giftsIds, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.makeGiftsPrivate(giftsIds, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	@Override
	public void deleteGifts(List<String> giftsIds, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.deleteGifts(giftsIds, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	/**
	 * Requests a page of photos from the named network. The preview sizes go to the internal call,
	 * and the reply becomes a List of SocialPhoto.
	 */
	@Override
	public void getSocialPhotos(String networkName, int page, int previewWidth, int previewHeight, final ServerApiCallback<List<SocialPhoto>> callback) {
		serverApiInternal.getSocialPhotos(networkName, page, previewWidth, previewHeight, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processListResponse(serverCode, result, callback, new TypeToken<List<SocialPhoto>>() {}.getType());
			}
		});
	}

	/**
	 * Sends the user id and circle names together and reports only the boolean reply.
	 */
	@Override
	public void updateUserCircles(String userId, Collection<String> circlesNames, final ServerApiCallback<Boolean> callback) {
		serverApiInternal.updateUserCircles(userId, circlesNames, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				processBooleanResponse(serverCode, result, callback);
			}
		});
	}

	/**
	 * Sends a social network token and returns the resulting profile, parsed with the same
	 * yyyy-MM-dd Gson setup as getMyProfile.
	 */
	@Override
	public void pushSocialAuthToken(String socialNetwork, String token, final ServerApiCallback<ProfileJson> callback) {
		serverApiInternal.pushSocialAuthToken(socialNetwork, token, new ServerApiInternalCallback<JSONObject>() {
			@Override
			public void callback(int serverCode, JSONObject result) {
				ServerApiResult<ProfileJson> ir = processResponse(serverCode, result);
				if (ir == null) {
					try {
						JSONObject response = result.getJSONObject("response");
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
						ProfileJson user = gson.fromJson(response.toString(), ProfileJson.class);
						ir = new ServerApiResult<ProfileJson>(serverCode, 0, null, user);
					} catch (Exception e) {
						e.printStackTrace();
						ir = new ServerApiResult<ProfileJson>(serverCode, -1, null, null);
					}
				}
				callback.callback(ir);
			}
		});
	}

	/**
	 * Used only by loadGiftsCatalog to read one catalog group from the response array.
	 */
	class CatalogResponse {
		String name;
		List<GiftCatalog> gifts;
	}

}

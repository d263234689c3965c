package ru.ralvavio.iam.api;
import android.content.Context;
import android.text.TextUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.ShareAdapterModel;
import ru.ralvavio.iam.dbmodels.CircleModel;
import ru.ralvavio.iam.dbmodels.CircleUserModel;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.GiftModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MyLikeModel;
import ru.ralvavio.iam.dbmodels.PhotoModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.events.MessageChangedEvent;
import ru.ralvavio.iam.events.MyProfileChangedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.LastChatMessage;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.SocialPhoto;
import ru.ralvavio.iam.models.SocialProfile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

/**
 * Singleton. Each call does its work in an ApiAsyncTask and hands the ApiResult to the callback
 * from onPostExecute. Callbacks are null-checked there, except in loggedInSocialNetwork,
 * getUsersToShareTo and likedObject.
 */
@Singleton
public class ApiImpl implements Api{

	@Inject
	private Context context;
	
	@Inject
	private ServerApi serverApi;

	private final MemCache mMemCache = new MemCache(500);
	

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

}

package ru.ralvavio.iam.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.mygson.Gson;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import org.torvebex.activerecord.ActiveRecordException;
import org.torvebex.activerecord.CamelNotationHelper;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.dbmodels.CommentModel;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.events.MessageStatusChangedEvent;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.JsonHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.SQLHelper;
import ru.ralvavio.iam.models.CommentRestMessage;
import ru.ralvavio.iam.models.FeedRestMessage;
import ru.ralvavio.iam.models.GiftRestMessage;
import ru.ralvavio.iam.models.LikeRestMessage;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.RestMessage;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.serverapi.ServerApi;
import ru.ralvavio.iam.serverapi.ServerApiCallback;
import ru.ralvavio.iam.serverapi.ServerApiResult;

@Singleton
public class ApiImpl implements Api {
	
	@Inject
	private ServerApi serverApi;

    private final MemCache mMemCache = new MemCache(500);

    /**
     * Ids of messages currently inside a send request, guarded by synchronizing on the set itself.
     */
    private final Set<Long>  mMessagesIdsBeingSent = new HashSet<Long>();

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
        			if (TextUtils.equals(userId, "5059a0a3242c9ae85a000197"))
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
}

/*
 * Posts and cancels status-bar notifications for new chat messages, info texts, photo likes, and
 * feed likes or comments, and plays the chosen vibration and sound. init must run first, because
 * every method reads the context and NotificationManager it stores. Each show method checks the
 * PREFS_NOTIFICATIONS preference, builds a NotificationCompat with a tap intent to the matching
 * activity, and posts it under an id. Chat messages use one fixed id, and info texts rotate
 * through 1000–1009 stored in Prefs. Feed events use a persisted list mapping entity keys to ids
 * in 1030–1040, which feedLikeNotificationDone shrinks again.
 */
package ru.ralvavio.iam.helpers;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.inject.Injector;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import roboguice.RoboGuice;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.ChatsActivity;
import ru.ralvavio.iam.InfoNotificationActivity;
import ru.ralvavio.iam.MessagesActivity;
import ru.ralvavio.iam.OneFeedActivity;
import ru.ralvavio.iam.ProfileLikedPhotoActivity;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiImpl;
import ru.ralvavio.iam.dbmodels.FeedModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.models.UserProfilePhoto;

@SuppressWarnings("deprecation")
public class Notifications {

	/**
	 * Pairs a feed entity key with the notification id assigned to it; lists of these are stored
	 * as JSON in Prefs.
	 */
	public static class NotificationId {
		String entityId;
		int notificationId;

		public NotificationId(String entityId, int notificationId) {
			this.entityId = entityId;
			this.notificationId = notificationId;
		}
	}

	private static final String TAG = "-TAG-" + Notifications.class.getSimpleName();

	/**
	 * Set by init and read by every other method; volatile so a value written on one thread is
	 * seen by callers on others.
	 */
	private static volatile Context sContext;
	private static volatile NotificationManager sManager;

	/**
	 * All chat messages share this one id, so each update replaces the previous message
	 * notification instead of adding another.
	 */
	private static final int ID_NEW_CHAT_MESSAGES 					= 0;
	/**
	 * Ranges are inclusive: info ids rotate through ten slots, and feed ids through eleven.
	 */
	private static final int MIN_ID_OF_INFO_NOTIFICATION			= 1000;
	private static final int MAX_ID_OF_INFO_NOTIFICATION			= 1009;
	public static final int MIN_ID_OF_PHOTO_LIKE_NOTIFICATION		= 1010;
	public static final int MAX_ID_OF_PHOTO_LIKE_NOTIFICATION		= 1029;
	public static final int MIN_ID_OF_FEED_NOTIFICATION				= 1030;
	public static final int MAX_ID_OF_FEED_NOTIFICATION				= 1040;

	/**
	 * Serializes the read-increment-write of the stored info id so two threads cannot receive the
	 * same id.
	 */
	private static Object sIdLock = new Object();

	/**
	 * Guards the stored feed id list in both getFeedNotificationId and feedLikeNotificationDone,
	 * so a lookup and a removal never interleave.
	 */
	private static final Object FEED_LIKE_ID_LOCK = new Object();

	/**
	 * Must be called before any other method here; it keeps the context and fetches the
	 * NotificationManager once.
	 */
	public static void init(Context context) {
		sContext = context;
		sManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@TargetApi(11)
	public static void updateNewMessagesNotification() {
		// When notifications are off, nothing is posted and an existing message notification is
		// left as it is.
		if (Prefs.getBooleanProperty("PREFS_NOTIFICATIONS")) {

			Injector inj = RoboGuice.getInjector(sContext);
			Api api = inj.getInstance(Api.class);
			// Three Api reads feed this method. The total unread count goes to the badge, up to
			// four latest unread messages become the lines, and the number of distinct senders
			// picks the title and tap target.
			int newMessagesCount = api.getNewMessagesCount();
			List<MessageModel> messages = api.getLastUnreadMessages(4);
			int usersCount = api.getNumberOfUsersWithUnreadMessages();

			// With no unread messages this method posts nothing and does not remove an existing
			// notification; cancelNewMessagesNotification does that.
			if ((newMessagesCount > 0) && (messages != null) && !messages.isEmpty()) {
				NotificationCompat.Builder builder = 
						new NotificationCompat.Builder(sContext)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentInfo(""+newMessagesCount);
				builder.setAutoCancel(true);
				builder.setLights(Color.GREEN, 500, 500);
				
				// Caches sender lookups by id so each sender is read from the database once per
				// call.
				Map<String, UserModel> users = new HashMap<String, UserModel>();
				
				// One message shows its full text in a BigTextStyle; two to four messages get one
				// inbox line each.
				if (messages.size() == 1) {
					// Creates a BigTextStyle notification
					
					MessageModel message = messages.get(0);
					UserModel user = UserModel.findById(message.from_id);
					users.put(message.from_id, user);
					String text = MessageHelper.getMessageDescription(message);

					builder.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(text)
								.setSummaryText("I-Am"));
				} else {
					// Creates an InboxStyle notification
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					
					// Moves events into the expanded layout
					for (MessageModel m : messages){
						UserModel user = users.get(m.from_id);
						if (user == null){
							user = UserModel.findById(m.from_id);
							users.put(m.from_id, user);
						}
						String text = MessageHelper.getMessageDescription(m);
						// The sender's name is prefixed only when the sender is known and the name
						// is non-empty, giving "<name>:   <text>".
						if ((user != null) && !TextUtils.isEmpty(user.name)){
							text = user.name + ":   " + text;
						}
					    inboxStyle.addLine(text);
					}
					
					// Marks that more messages are unread than shown; for example, 7 unread with 4
					// lines adds a fifth line of dots.
					if (newMessagesCount > messages.size()) {
						inboxStyle.addLine("...");
					}
					
					// Moves the expanded layout object into the notification object.
					inboxStyle.setSummaryText("I-Am");
					builder.setStyle(inboxStyle);
				}

				// The default title shows the total count; it is replaced below when every unread
				// message comes from one sender.
				String title = String.format(Locale.US, sContext.getString(R.string.you_have_n_new_messages), newMessagesCount);
				builder.setContentTitle(title);

				// With a single sender, the first message is from that person, so the title names
				// them and their avatar becomes the large icon.
				if (usersCount == 1) {
					MessageModel message = messages.get(0);
					UserModel user = users.get(message.from_id);
					if (user == null){
						user = UserModel.findById(message.from_id);
						users.put(message.from_id, user);
					}
					if (user != null){
						title = sContext.getString(R.string.xmpp_incoming_message) + " " + user.name;
						builder.setContentTitle(title);
						// Same avatar logic as addAvatar. It uses the remote avatar scaled to the
						// large-icon width, or else the bundled anonymous avatar decoded with a
						// power-of-two sample size.
						if (Build.VERSION.SDK_INT >= 11) {
							//TODO implement some effect for large icon in pre Honeycomb devices
							//TODO move tiny avatar handling code to background thread
							Bitmap bitmap = null;

							int w = sContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);

							String url = UserHelper.getAvatarUrl(ApiImpl.staticUserDbToGuiModel(user));
							if (url != null){
								bitmap = ImageHelper.getImage(url, w, true, true);
							}

							if (bitmap == null){
								// try to compute bitmap with necessary sizes
								BitmapFactory.Options op = new BitmapFactory.Options();
								op.inJustDecodeBounds = true;
								op.inDensity = sContext.getResources().getDisplayMetrics().densityDpi;
								BitmapFactory.decodeResource(sContext.getResources(),
										R.drawable.avatar_male_anon_c_red, op);
								float sourceDenisty = Math.max(op.outWidth, op.outHeight);

								// Calculate inSampleSize
								op.inSampleSize = 1;

								while (sourceDenisty > w){
									op.inSampleSize *= 2;
									sourceDenisty /= 2f;
								}

								// Decode bitmap with inSampleSize set
								op.inJustDecodeBounds = false;
								bitmap = BitmapFactory.decodeResource(sContext.getResources(),
										R.drawable.avatar_male_anon_c_red, op);
							}

							if (bitmap != null){
								builder.setLargeIcon(bitmap);
							}
						}
					}
				}

				Intent resultIntent;

				// Several senders open the message list; one sender opens that chat directly, with
				// the first message's sender passed as userId.
				if (usersCount > 1) {
					resultIntent = new Intent(sContext, MessagesActivity.class);
				} else {
					resultIntent = new Intent(sContext, ChatsActivity.class);
					resultIntent.putExtra("fromMessagesActivity", true);
					resultIntent.putExtra("userId", messages.get(0).from_id);
				}

				// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
				// replaced on each update, matching the single notification id.
				PendingIntent resultPendingIntent =
				    PendingIntent.getActivity(
				    sContext,
				    0,
				    resultIntent,
				    PendingIntent.FLAG_UPDATE_CURRENT
				);

				builder.setContentIntent(resultPendingIntent);
				sManager.notify(ID_NEW_CHAT_MESSAGES, builder.build());
				// Sound and vibration play on every update that posts, not only for the first
				// message.
				makeSound();
			}
		}
	}

	/**
	 * Plays vibration and the default notification sound according to the user's settings and the
	 * current ringer mode; the show methods call it each time they post.
	 */
	public static void makeSound(){
		if (Prefs.getBooleanProperty("PREFS_NOTIFICATIONS")) {
			AudioManager am = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
			int rm = am.getRingerMode();

			// Vibration is allowed in normal and vibrate modes, and sound only in normal mode, so
			// silent mode suppresses both.
			boolean canVibrate = rm != AudioManager.RINGER_MODE_SILENT;
			boolean canSound = rm == AudioManager.RINGER_MODE_NORMAL;

			if (Prefs.getBooleanProperty("PREFS_NOTIFICATIONS_VIBRO") && canVibrate) {
				Vibrator v = (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE);

				// Timings alternate off and on in milliseconds; repeat index -1 plays the pattern
				// once, about two seconds in total.
				long[] pattern = { 500, 500, 500, 500}; // OFF/ON/OFF/ON...

				v.vibrate(pattern, -1);
			}

			if (Prefs.getBooleanProperty("PREFS_NOTIFICATIONS_SOUND") && canSound) {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(App.getContext(), notification);
				try {
					r.play();
				} catch (Exception e){
				}
			}
		}
	}

	public static void cancelNewMessagesNotification() {
		sManager.cancel(ID_NEW_CHAT_MESSAGES);
	}

	// info notification ids cycle within MIN_ID_OF_INFO_NOTIFICATION..MAX_ID_OF_INFO_NOTIFICATION
	private static int getNextIdOfInfoNotification(){
		// Example: a stored 0 (never set) becomes 999 and then 1000. A stored 1009 becomes 1010
		// and wraps to 1000, so the eleventh info notification replaces the first if it is still
		// shown.
		synchronized (sIdLock){
			int id = Prefs.getIntProperty("PREFS_LAST_ID_OF_INFO_NOTIFICATION");
			if (id < MIN_ID_OF_INFO_NOTIFICATION){
				id = MIN_ID_OF_INFO_NOTIFICATION - 1;
			}
			id++;
			if (id > MAX_ID_OF_INFO_NOTIFICATION){
				id = MIN_ID_OF_INFO_NOTIFICATION;
			}
			Prefs.addIntProperty("PREFS_LAST_ID_OF_INFO_NOTIFICATION", id);
			return id;
		}
	}

	public static void showInfoNotification(String text){
		if (Prefs.getBooleanProperty("PREFS_NOTIFICATIONS")) {
			// Sound plays here before the notification is built, while the other show methods play
			// it after posting.
			makeSound();
			int id = getNextIdOfInfoNotification();
			
			NotificationCompat.Builder builder = 
					new NotificationCompat.Builder(sContext)
		  				.setContentTitle(text)
		  				.setSmallIcon(R.drawable.ic_launcher)
		  				.setContentText(text);
			
			// Creates an Expanded notification
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(text);
			builder.setStyle(bigStyle);
			builder.setAutoCancel(true);
			builder.setLights(Color.GREEN, 500, 500);

			// The text reaches the activity as extras; CLEAR_TOP removes activities above an
			// existing instance, and NEW_TASK allows starting from a non-activity context.
			Intent resultIntent = new Intent(sContext, InfoNotificationActivity.class);
			resultIntent.putExtras(InfoNotificationActivity.getIntentExtra(text));
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Using the notification id as request code keeps a separate PendingIntent per slot,
			// so FLAG_UPDATE_CURRENT does not overwrite the text of another info notification
			// still on screen.
			PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    sContext,
			    id,
			    resultIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);
			
			builder.setContentIntent(resultPendingIntent);

			// Builds the notification and issues it.
			sManager.notify(id, builder.build());
		}
	}

	/**
	 * Posts a photo-like notification under the id the caller supplies, so a repeated id replaces
	 * the earlier notification; userId is passed through to the liked-photo screen.
	 */
	public static void showPhotoLikeNotification(UserProfilePhoto feedModel, User user, int id, String userId){
		if (Prefs.getBooleanProperty("PREFS_NOTIFICATIONS")) {
			NotificationCompat.Builder builder = 
					new NotificationCompat.Builder(sContext)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentInfo(""+feedModel.likes.count);
			builder.setAutoCancel(true);

			String title = String.format(Locale.US, sContext.getString(R.string.notification_user_liked_photo), user.name);
			builder.setContentTitle(title);

			if (Build.VERSION.SDK_INT >= 11) {
				String url = UserHelper.getAvatarUrl(user);
				addAvatar(url, builder);
			}

			int notificationId = id;

			Intent resultIntent = new Intent(sContext, ProfileLikedPhotoActivity.class);
			resultIntent.putExtras(ProfileLikedPhotoActivity.getIntentExtras(feedModel, userId));

			PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    sContext,
			    notificationId,
			    resultIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);

			builder.setContentIntent(resultPendingIntent);

			LogHelper.i("-TAG-", "notification " + notificationId + "  ");
			sManager.notify(notificationId, builder.build()); 
			makeSound();
		}
	}
	
	/**
	 * Posts or refreshes the notification for likes on one feed item. The entity key "feed_like_"
	 * + mid maps the item to a stable id, so a later like on the same item replaces its
	 * notification.
	 */
	public static void showFeedLikeNotification(FeedModel feedModel, User user){
		if (Prefs.getBooleanProperty("PREFS_NOTIFICATIONS")) {
			NotificationCompat.Builder builder = 
					new NotificationCompat.Builder(sContext)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentInfo(""+feedModel.likesCount);
			builder.setAutoCancel(true);
			
			String title = String.format(Locale.US, sContext.getString(R.string.notification_user_liked_feed), user.name);
			builder.setContentTitle(title);
			
			//TODO move tiny avatar handling code to background thread
			if (Build.VERSION.SDK_INT >= 11) {
				String url = UserHelper.getAvatarUrl(user);
				addAvatar(url, builder);
			}
			
			String entityId = "feed_like_" + feedModel.mid;
			int notificationId = getFeedNotificationId(entityId);

			Intent resultIntent = new Intent(sContext, OneFeedActivity.class);
			resultIntent.putExtras(OneFeedActivity.getIntentExtras(feedModel.mid));
			// The entity key goes with the tap intent and the delete intent, so both the opened
			// screen and the dismiss receiver know under which key the id is stored.
			resultIntent.putExtra("EXTRA_FROM_NOTIFICATION", true);
			resultIntent.putExtra("EXTRA_NOTIFICATION_ENTITY_ID", entityId);
			
			PendingIntent resultPendingIntent =
			    PendingIntent.getActivity(
			    sContext,
			    notificationId,
			    resultIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);
			
			builder.setContentIntent(resultPendingIntent);

			{
				// notification dismiss broadcast
				Intent intent = new Intent("ru.ralvavio.iam.BROADCAST_ACTION_FEED_LIKE_NOTIFICATION_DISMISSED");
				intent.putExtra("BROADCAST_EXTRA_ENTITY_ID", entityId);
				PendingIntent deleteIntent = PendingIntent.getBroadcast(sContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setDeleteIntent(deleteIntent);
			}

			LogHelper.i("-TAG-", "notification " + notificationId + "  ");
			sManager.notify(notificationId, builder.build());
			makeSound();
		}
	}

	/**
	 * Same flow as showFeedLikeNotification but with a "feed_comment_" key. Likes and comments on
	 * one item therefore get separate ids from the same pool, while both use the same dismiss
	 * action.
	 */
	public static void showFeedCommentNotification(FeedModel feed, User user){
		if (Prefs.getBooleanProperty("PREFS_NOTIFICATIONS")) {
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(sContext)
							.setSmallIcon(R.drawable.ic_launcher);
			builder.setAutoCancel(true);

			String title = String.format(Locale.US, sContext.getString(R.string.notification_user_comment_feed), user.name);
			builder.setContentTitle(title);

			//TODO move tiny avatar handling code to background thread
			if (Build.VERSION.SDK_INT >= 11) {
				String url = UserHelper.getAvatarUrl(user);
				addAvatar(url, builder);
			}

			String entityId = "feed_comment_" + feed.mid;
			int notificationId = getFeedNotificationId(entityId);

			Intent resultIntent = new Intent(sContext, OneFeedActivity.class);
			resultIntent.putExtras(OneFeedActivity.getIntentExtras(feed.mid));
			resultIntent.putExtra("EXTRA_FROM_NOTIFICATION", true);
			resultIntent.putExtra("EXTRA_NOTIFICATION_ENTITY_ID", entityId);

			PendingIntent resultPendingIntent =
					PendingIntent.getActivity(
							sContext,
							notificationId,
							resultIntent,
							PendingIntent.FLAG_UPDATE_CURRENT
					);

			builder.setContentIntent(resultPendingIntent);

			{
				// notification dismiss broadcast
				Intent intent = new Intent("ru.ralvavio.iam.BROADCAST_ACTION_FEED_LIKE_NOTIFICATION_DISMISSED");
				intent.putExtra("BROADCAST_EXTRA_ENTITY_ID", entityId);
				PendingIntent deleteIntent = PendingIntent.getBroadcast(sContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setDeleteIntent(deleteIntent);
			}

			LogHelper.i("-TAG-", "notification " + notificationId + "  ");
			sManager.notify(notificationId, builder.build());
			makeSound();
		}
	}

	/**
	 * Sets the large icon to the user's avatar at the system large-icon width, falling back to the
	 * bundled anonymous avatar when the URL is null or no image is returned.
	 */
	private static void addAvatar(String url, NotificationCompat.Builder builder){
		Bitmap bitmap = null;

		int w = sContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		if (url != null){
			bitmap = ImageHelper.getImage(url, w, true, true);
		}

		if (bitmap == null){
			// try to compute bitmap with necessary sizes
			BitmapFactory.Options op = new BitmapFactory.Options();
			// The first pass only reads the resource's dimensions into outWidth and outHeight
			// without allocating pixels.
			op.inJustDecodeBounds = true;
			op.inDensity = sContext.getResources().getDisplayMetrics().densityDpi;
			BitmapFactory.decodeResource(sContext.getResources(),
					R.drawable.avatar_male_anon_c_red, op);
			float sourceDenisty = Math.max(op.outWidth, op.outHeight);

			// Calculate inSampleSize
			op.inSampleSize = 1;

			// Halves until the longer side fits the icon width; for example, 256 px with w = 64
			// gives 128 and then 64, so inSampleSize ends at 4.
			while (sourceDenisty > w){
				op.inSampleSize *= 2;
				sourceDenisty /= 2f;
			}

			// Decode bitmap with inSampleSize set
			op.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeResource(sContext.getResources(),
					R.drawable.avatar_male_anon_c_red, op);
		}

		if (bitmap != null){
			builder.setLargeIcon(bitmap);
		}
	}

	/**
	 * Returns the id for an entity key and moves its mapping to the end of the persisted list, so
	 * the list runs from least to most recently used.
	 */
	private static int getFeedNotificationId(String entityId){
		synchronized (FEED_LIKE_ID_LOCK){
			List<NotificationId> array = Prefs.getJsonizable("PREFS_FEED_NOTIFICATIONS_IDS",
					new TypeToken<List<NotificationId>>(){}.getType());
			int id;

			if (array == null){
				array = new LinkedList<NotificationId>();
			}

			boolean found = false;
			id = 0;
			Iterator<NotificationId> iterator = array.iterator();
			// A known key keeps its id; removing it here and re-adding it below moves it to the
			// end.
			while (iterator.hasNext()){
				NotificationId nid = iterator.next();

				if (TextUtils.equals(nid.entityId, entityId)){
					LogHelper.i(TAG, "notification id found " + nid.notificationId);
					id = nid.notificationId;
					found = true;
					iterator.remove();
					break;
				}
			}

			if (!found){
				// Eleven entries fill ids 1030–1040, so with at most ten in use a free id always
				// exists. The scan takes the lowest one from 1030 upward; for example, used ids
				// 1030 and 1032 give 1031.
				if (array.size() < 11){
					// can get free notification id
					Set<Integer> set = new HashSet<Integer>();
					for (NotificationId nid : array){
						set.add(nid.notificationId);
					}
					id = MIN_ID_OF_FEED_NOTIFICATION;
					while (true){
						if (!set.contains(id)){
							break;
						}
						id++;
					}
					LogHelper.i(TAG, "new notification id " + id);
				} else {
					// we need to recycle id
					// with normal behavior are recycled id from top (most older)
					NotificationId nid = array.get(0);
					id = nid.notificationId;
					array.remove(0);
					LogHelper.i(TAG, "new notification id with removal of first one " + id);
				}
			}

			// The list is saved after every call, including when the key was already known, to
			// keep the new order.
			array.add(new NotificationId(entityId, id));
			Prefs.setJsonizable("PREFS_FEED_NOTIFICATIONS_IDS", array);

			return id;
		}
	}

	/**
	 * Drops the mapping for a feed entity so its id becomes free again. The list is saved only
	 * when the key was present; a missing list or key changes nothing.
	 */
	public static void feedLikeNotificationDone(String entityId){
		synchronized (FEED_LIKE_ID_LOCK){
			List<NotificationId> array = Prefs.getJsonizable("PREFS_FEED_NOTIFICATIONS_IDS",
					new TypeToken<List<NotificationId>>(){}.getType());

			if (array == null){
				return;
			}

			Iterator<NotificationId> iterator = array.iterator();
			while (iterator.hasNext()){
				NotificationId nid = iterator.next();

				if (TextUtils.equals(nid.entityId, entityId)){
					LogHelper.i(TAG, " notification id removed " + nid.notificationId);
					iterator.remove();
					Prefs.setJsonizable("PREFS_FEED_NOTIFICATIONS_IDS", array);
					break;
				}
			}

		}
	}

}

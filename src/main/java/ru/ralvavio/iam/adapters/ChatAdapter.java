/*
 * Binds a list of chat entries to a ListView, drawing each entry as either a header row or a
 * message row. A message is shown as text, image, location, system or error notice, gift, contact
 * card or voice clip, in a right bubble for the user's own messages and a left bubble for others.
 * getItemViewType keeps recycled rows matched to their layout, inflateLayout builds a row and its
 * ViewHolder once, and getView fills the row on every bind. Touches on a message go through one
 * shared GestureDetector: a single tap becomes a message click and a double tap becomes a long
 * click. All audio rows share one MediaPlayer and one active holder, and the play state follows
 * the message ID as rows are recycled; the host stops playback through stopPlayer and
 * onMessageToBeDeleted.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.ChatAdapterModel;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.helpers.Base64Coder;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.widget.CheckableFrameLayout;

public class ChatAdapter extends BaseAdapter {
	/**
	 * Number of content kinds returned by getIntType (0..5). Own messages use the same kinds
	 * shifted up by this value, so every kind has a separate left and a right view type.
	 */
	private static final int TYPES_COUNT = 6;

	/**
	 * Kept by reference, not copied, so changes the caller makes to this list appear here after
	 * notifyDataSetChanged.
	 */
	private ArrayList<ChatAdapterModel> messages;

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private OnMessageClickListener mOnMessageClickListener;
	private OnMessageLongClickListener mOnMessageLongClickListener;
	private OnAvatarClickListener mOnAvatarClickListener;
	/**
	 * Weak references to the content container of every row this adapter has inflated, so
	 * setActionModeEnabled can reach live rows without keeping them in memory.
	 */
	private List<WeakReference<CheckableFrameLayout>> mViews = new ArrayList<WeakReference<CheckableFrameLayout>>();
	private boolean mActionModeEnabled;
	/**
	 * One detector shared by all rows. Its callbacks do not receive a view, so mViewInTouch
	 * records which container the current gesture started on.
	 */
	private GestureDetector mGestureDetector;
	private View mViewInTouch;


	/**
	 * The click listener may stay null, because onSingleTapConfirmed checks it before use.
	 */
	public void setmOnMessageClickListener( OnMessageClickListener mOnMessageClickListener ) {
		this.mOnMessageClickListener = mOnMessageClickListener;
	}


	public void setmOnMessageLongClickListener( OnMessageLongClickListener mOnMessageLongClickListener ) {
		this.mOnMessageLongClickListener = mOnMessageLongClickListener;
	}


	/**
	 * itemChecked is the checked state the touched container had when the tap was confirmed.
	 */
	public interface OnMessageClickListener {
		void onClick( int position, long messageId, boolean itemChecked );
	}


	/**
	 * The returned value is passed back as the result of the long click or double tap.
	 */
	public interface OnMessageLongClickListener {
		boolean onLongClick( int position, long messageId );
	}


	/**
	 * position is the row index read from the avatar's tag.
	 */
	public interface OnAvatarClickListener {
		void onClick( int position );
	}


	/**
	 * Field initializers run before this constructor body, so gestureListener already exists when
	 * the detector is created. The api is used later to report that a received voice clip has been
	 * played.
	 */
	public ChatAdapter( Context mContext, ArrayList<ChatAdapterModel> messages, Api api,
	                    OnAvatarClickListener avatarClickCallback ) {
		this.mContext = mContext;
		mLayoutInflater = LayoutInflater.from( mContext );

		this.messages = messages;
		this.mOnAvatarClickListener = avatarClickCallback;
		mGestureDetector = new GestureDetector( mContext, gestureListener );

		this.api = api;
	}


	@Override
	public int getCount() {
		return messages.size();
	}


	@Override
	public ChatAdapterModel getItem( int i ) {
		return messages.get( i );
	}


	/**
	 * Header rows have no message and all share ID 0. For message rows the stable IDs declared
	 * below come from the message IDs.
	 */
	@Override
	public long getItemId( int i ) {
		ChatAdapterModel item = messages.get( i );
		return item.message != null ? item.message.getID() : 0;
	}


	@Override
	public boolean hasStableIds() {
		return true;
	}


	/**
	 * Covers both sides of each kind; for example, a received image is type 1 and an own image is
	 * type 1 + 6 = 7.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPES_COUNT * 2;
	}


	/**
	 * Maps the message type string to a content kind: 0 text, 1 image or location (they share the
	 * image layout), 2 system-with-icon or chat_error, 3 gift, 4 contact, 5 audio. Unknown types,
	 * and system messages without pre, fall back to 0 and use the text layout.
	 */
	private int getIntType( MessageModel item ) {
		String type = item.type;

		int result = 0;

		if ( type.equals( "text" ) ) {
			result = 0;
		} else if ( type.equals( "image" ) || type.equals( "location" ) ) {
			result = 1;
		} else if ( type.equals( "system" ) ) {
			// A system message gets the icon layout only when pre is set, because getView uses pre
			// to build the icon image address.
			if ( !TextUtils.isEmpty( item.pre ) ) {
				result = 2;
			}
		} else if ( type.equals( "chat_error" ) ) {
			result = 2;
		} else if ( type.equals( "gift" ) ) {
			result = 3;
		} else if ( type.equals( "contact" ) ) {
			result = 4;
		} else if ( type.equals( "audio" ) ) {
			result = 5;
		}

		return result;
	}


	/**
	 * Header and message rows take different paths, so a header view is never given to getView for
	 * a message row.
	 */
	@Override
	public int getItemViewType( int position ) {
		ChatAdapterModel msg = messages.get( position );

		int viewType;

		if ( msg.header != null ) {
			// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not recycle header
			// rows.
			viewType = -1;
		} else {
			int intType = getIntType( msg.message );

			// Example: a received gift is 3 and an own gift is 3 + 6 = 9.
			viewType = intType + ( msg.myMessage ? TYPES_COUNT : 0 );
		}

		return viewType;
	}


	/**
	 * Turns off the ListView's own item clicks; all clicks come from the listeners that getView
	 * sets on inner views.
	 */
	@Override
	public boolean isEnabled( int position ) {
		return false;
	}


	/**
	 * Holds every child view any row kind may have. Views that the inflated layout lacks stay
	 * null. The audio code uses item and downloadCallback to tell which message the row shows and
	 * which download reports to it.
	 */
	static class ViewHolder {
		// Общие
		TextView tvDate;
		ImageView ivAvatar;
		CheckableFrameLayout contentContainer;

		// Text Message
		TextView tvBody;

		// Image Message
		ImageView ivBody;

		// Audio message
		TextView tvMediaSize;
		ImageButton btnPlay;
		ProgressBar progressBar;

		// Contact
		TextView tvDistance;

		TextView tvHeader;
		ChatAdapterModel item;

		ResourceDownloadCallbackImpl downloadCallback;
	}


	/**
	 * Called only when the ListView has no view to recycle. Kind 2 uses its own layout without a
	 * bubble. Other kinds inflate a left or right bubble and add the content layout inside
	 * contentContainer. All child ids are then looked up, and typefaces are set only on the ones
	 * found.
	 */
	private View inflateLayout( ChatAdapterModel msg ) {
		View convertView;

		ViewHolder holder = new ViewHolder();

		if ( msg.header != null ) {
			convertView = mLayoutInflater.inflate( R.layout.item_chat_header, null );

			holder.tvHeader = (TextView)convertView.findViewById( R.id.tvHeader );
			holder.tvHeader.setTypeface( FontsHelper.robotoRegular() );
		} else {
			int intType = getIntType( msg.message );

			if ( intType == 2 ) {
				convertView = mLayoutInflater.inflate( R.layout.item_chat_message_system_with_icon, null );
				holder.contentContainer = (CheckableFrameLayout)convertView.findViewById( R.id.contentContainer );
			} else {
				// С опр. вида бабл
				if ( msg.myMessage ) {
					convertView = mLayoutInflater.inflate( R.layout.item_chat_message_right_container, null );
				} else {
					convertView = mLayoutInflater.inflate( R.layout.item_chat_message_left_container, null );
				}

				holder.contentContainer = (CheckableFrameLayout)convertView.findViewById( R.id.contentContainer );

				// Заполняем контент
				switch ( intType ) {
					case 0:
						mLayoutInflater.inflate( R.layout.item_chat_text, holder.contentContainer, true );
						break;

					case 1:
						mLayoutInflater.inflate( R.layout.item_chat_image, holder.contentContainer, true );
						break;

					case 3:
						mLayoutInflater.inflate( R.layout.item_chat_gift, holder.contentContainer, true );
						break;

					case 4:
						if ( msg.myMessage ) {
							mLayoutInflater.inflate( R.layout.item_chat_contact_right, holder.contentContainer, true );
							// Contact cards swap the bubble background for a selector that matches
							// their side.
							holder.contentContainer.setBackgroundResource(
									R.drawable.chat_contact_message_selector_right );
						} else {
							mLayoutInflater.inflate( R.layout.item_chat_contact_left, holder.contentContainer, true );
							holder.contentContainer.setBackgroundResource(
									R.drawable.chat_contact_message_selector_left );
						}

						break;


					case 5:
						mLayoutInflater.inflate( R.layout.item_chat_audio, holder.contentContainer, true );
						break;
				}
			}

			holder.ivAvatar = (ImageView)convertView.findViewById( R.id.ivAvatar );
			holder.tvDate = (TextView)convertView.findViewById( R.id.tvDate );
			holder.tvBody = (TextView)convertView.findViewById( R.id.tvBody );
			holder.ivBody = (ImageView)convertView.findViewById( R.id.ivBody );
			holder.tvMediaSize = (TextView)convertView.findViewById( R.id.tvMediaSize );
			holder.tvDistance = (TextView)convertView.findViewById( R.id.tvDistance );
			holder.btnPlay = (ImageButton)convertView.findViewById( R.id.btnPlay );
			holder.progressBar = (ProgressBar)convertView.findViewById( R.id.progressBar );

			if ( holder.tvBody != null ) {
				holder.tvBody.setTypeface( FontsHelper.robotoRegular() );
			}

			if ( holder.tvMediaSize != null ) {
				holder.tvMediaSize.setTypeface( FontsHelper.robotoRegular() );
			}

			if ( holder.tvDate != null ) {
				holder.tvDate.setTypeface( FontsHelper.robotoRegular() );
			}

			if ( holder.tvDistance != null ) {
				holder.tvDistance.setTypeface( FontsHelper.robotoBold() );
			}
		}

		// The tag lets getView get the holder back from a recycled view.
		convertView.setTag( holder );

		// For header rows contentContainer is null, so this adds an already-empty reference, which
		// the next addView removes.
		addView( holder.contentContainer );

		return convertView;
	}


	/**
	 * Reuses convertView when one is given. Because view types separate kinds and sides, a
	 * recycled view's holder always fits the layout the message needs.
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		ChatAdapterModel msg = messages.get( position );
		String type = null;

		if ( msg.header == null ) {
			type = msg.message.type;
		}

		if ( convertView == null ) {
			convertView = inflateLayout( msg );
		}

		ViewHolder holder = (ViewHolder)convertView.getTag();

		// The parent must be a ListView. When the list is not in choice mode, the check is cleared
		// so a recycled row does not keep a stale check mark.
		if ( convertView instanceof Checkable ) {
			ListView listView = (ListView)parent;
			if ( listView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE ) {
				( (Checkable)convertView ).setChecked( false );
			}
		}

		// Ставим аватар
		if ( holder.ivAvatar != null ) {
			// For a fixed layout width such as 48 px with 4 px left padding, the photo size is 48
			// - 8 = 40 px. The same size is also passed to ImageHelper.addSmallImageSize.
			if ( msg.avatar == null ) {
				ImageHelper.setDefaultRoundAvatar( holder.ivAvatar, msg.sex, true );
			} else {
				final int avatarWidth = holder.ivAvatar.getLayoutParams().width -
						holder.ivAvatar.getPaddingLeft() * 2;

				ImageHelper.setUserRoundedPhoto( avatarWidth, msg.avatar, holder.ivAvatar, null );
				ImageHelper.addSmallImageSize( avatarWidth );
			}
		}

		if ( msg.header != null ) {
			holder.tvHeader.setText( msg.header );
		} else {
			if ( type.equals( "text" ) ) {
				holder.tvBody.setText( msg.message.body );
			} else if ( type.equals( "image" ) ) {
				// Without pre, the full image is loaded from src at 200 px. With pre, pre is
				// decoded from Base64 into a preview bitmap. If the Base64 is bad, the error is
				// logged and the view keeps whatever image it had before.
				if ( msg.message.pre == null ) {
					ImageHelper.loadFileFromMediaStorage( msg.message.src, holder.ivBody, 200 /* TODO заменить, пока размер задан в коде */ );
				} else {
					try {
						byte[] rawBitmap = Base64Coder.decode( msg.message.pre );
						Bitmap bitmap = BitmapFactory.decodeByteArray( rawBitmap, 0, rawBitmap.length );
						holder.ivBody.setImageBitmap( bitmap );
					} catch ( IllegalArgumentException e ) {
						Log.e( "ChatAdapter", e.toString() );
					}
				}

				holder.tvMediaSize.setCompoundDrawablesWithIntrinsicBounds( R.drawable.chat_camera_icon, 0, 0, 0 );
				if ( msg.message.bytes != null ) {
					// Example: 1572864 bytes / 1024 / 1024 = 1.50, shown as "1.50 " plus the mb
					// string. The format uses the default locale, so the decimal separator follows
					// the device settings.
					double megabytes = msg.message.bytes / 1024.0 / 1024.0;
					holder.tvMediaSize.setText( String.format( "%.2f ", megabytes ) + mContext.getString( R.string.mb ) );
				} else {
					holder.tvMediaSize.setText( "" );
				}
			} else if ( type.equals( "location" ) ) {
				holder.tvMediaSize.setCompoundDrawablesWithIntrinsicBounds( R.drawable.chat_location_icon, 0, 0, 0 );
				if ( msg.message.point != null ) {
					// point is read as "lat,lon". Location.distanceBetween returns the distance in
					// meters from the location stored in preferences, which is truncated to whole
					// meters for UnitsHelper. If a number cannot be parsed, the label is blank.
					String[] pointStrs = msg.message.point.split( "," );
					try {
						float x1 = Float.parseFloat( pointStrs[0] );
						float y1 = Float.parseFloat( pointStrs[1] );
						float[] result = new float[1];
						Location.distanceBetween( Prefs.getFloatProperty( "loc_latitude" ),
								Prefs.getFloatProperty( "loc_longitude" ),
								x1, y1, result );
						float distance = result[0];
						holder.tvMediaSize.setText( UnitsHelper.getDistance( (long)distance ) );
					} catch ( NumberFormatException e ) {
						holder.tvMediaSize.setText( "" );
					}
				} else {
					holder.tvMediaSize.setText( "" );
				}

				// Location messages always show the same map picture, not a map of the point.
				holder.ivBody.setImageResource( R.drawable.map_screenshot );
			} else if ( type.equals( "system" ) || type.equals( "chat_error" ) ) {
				if ( type.equals( "system" ) ) {
					holder.tvBody.setText( msg.message.text );
				} else {
					holder.tvBody.setText( msg.message.error );
				}

				if ( !TextUtils.isEmpty( msg.message.pre ) ) {
					AQuery aq = new AQuery( convertView );

					// The layout width of the icon view is added to the address as a final path
					// segment. AQuery is asked to use both its memory and its file cache.
					int width = holder.ivBody.getLayoutParams().width;

					aq.id( holder.ivBody ).image( msg.message.pre + "/" + width, true, true, 0, 0, null,
							-2, 1f );
				}
			} else if ( type.equals( "gift" ) ) {
				LogHelper.i( "-TAG-", "--------------- comment = " + msg.message.comment );
				// Visibility is set in both branches because a recycled row may still carry the
				// other state.
				if ( TextUtils.isEmpty( msg.message.comment ) ) {
					holder.tvBody.setVisibility( View.GONE );
				} else {
					holder.tvBody.setText( msg.message.comment );
					holder.tvBody.setVisibility( View.VISIBLE );
				}

				AQuery aq = new AQuery( convertView );
				final int width = mContext.getResources().getDimensionPixelSize(
						R.dimen.gift_in_chat_max_width );
				aq.id( holder.ivBody ).image( msg.message.url + "/" + width, true, true, 0, 0, null,
						-2, 1f );
			} else if ( type.equals( "contact" ) ) {
				// For a contact, the distance label shows an arrow icon when the distance is known
				// or the profile is not loaded yet, and a lock icon otherwise.
				if ( msg.contact != null ) {
					// Дистанция
					if ( msg.contact.distance != null || msg.contact.notLoadedProfile ) {
						holder.tvDistance.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.user_distance_arrow, 0, 0, 0 );
					} else {
						holder.tvDistance.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.user_distance_lock, 0, 0, 0 );
					}

					holder.tvDistance.setText( UserHelper.getDistanceTime( mContext, msg.contact, false ) );

					// Имя и возраст
					holder.tvBody.setText( NameHelper.makeUserName( msg.contact.name, msg.contact.age, false, 20 ) );

					// Аватар
					ImageHelper.setUserRoundedPhoto( holder.ivBody.getLayoutParams().height,
							UserHelper.getAvatarUrl( msg.contact ), holder.ivBody, null );
				}
			} else if ( type.equals( "audio" ) ) {
				// Also reconnects this row to a clip that is already playing or downloading.
				initPlayerFunctionality( holder, msg );
			}
		}

		// Дата и статус
		if ( msg.header == null ) {
			if ( holder.tvDate != null ) {
				// date_create is in seconds. Multiplying by 1000L keeps the math in long, so
				// 1000000000 s becomes 1000000000000 ms without int overflow.
				holder.tvDate.setText( DateFormat.getTimeInstance( DateFormat.SHORT ).format( new Date( msg.message.date_create * 1000L ) ) );
			}
		}

		if ( msg.myMessage ) {
			int statusImage = 0;
			// 0 sending, 1 sent, 2 delivered. Any other value leaves statusImage at 0, which
			// removes the left drawable.
			switch ( msg.message.delivery_status ) {
				case 0:
					statusImage = R.drawable.chat_status_sending;
					break;
				case 1:
					statusImage = R.drawable.chat_status_sent;
					break;
				case 2:
					statusImage = R.drawable.chat_status_deliveried;
					break;
			}

			holder.tvDate.setCompoundDrawablesWithIntrinsicBounds( statusImage, 0, 0, 0 );
			// отступы даты слева и справа
			float scale = App.getContext().getResources().getDisplayMetrics().density;
			// Padding comes from dimension resources multiplied by the display density; top and
			// bottom padding stay as they are. Only own-message rows get this padding, and they
			// never share recycled views with received rows.
			float pad_left = App.getContext().getResources().getDimension( R.dimen.chat_date_left_padding ) * scale;
			float pad_right = App.getContext().getResources().getDimension( R.dimen.chat_date_right_padding ) * scale;
			holder.tvDate.setPadding( (int)pad_left, holder.tvDate.getPaddingTop(),
					(int)pad_right,
					holder.tvDate.getPaddingBottom() );
		}

		// Обработчики
		if ( msg.header == null ) {
			// Positions are written into the tags on every bind because a recycled view moves to a
			// new position. The listeners read them back to find the row.
			if ( holder.ivAvatar != null ) {
				holder.ivAvatar.setTag( position );
				holder.ivAvatar.setOnClickListener( mAvatarClickListener );
			}

			holder.contentContainer.setTag( position );
			holder.contentContainer.setOnTouchListener( mOnTouchListener );
			// The play button and text bodies handle their own touches, so each gets the
			// long-click listener too, and a long press on them still reports the message.
			if ( msg.message.type.equals( "audio" ) ) {
				holder.btnPlay.setTag( position );
				holder.btnPlay.setOnLongClickListener( mMessageLongClickListener );
			} else if ( msg.message.type.equals( "text" )
					|| msg.message.type.equals( "system" )
					|| msg.message.type.equals( "chat_error" ) ) {
				holder.tvBody.setTag( position );
				holder.tvBody.setOnLongClickListener( mMessageLongClickListener );
			}

			holder.contentContainer.setOnLongClickListener( mMessageLongClickListener );
		}

		return convertView;
	}


	/**
	 * Saves the flag and pushes it to every container that is still alive.
	 */
	public void setActionModeEnabled( boolean enabled ) {
		mActionModeEnabled = enabled;
		updateActionModeInViews();
	}


	private void updateActionModeInViews() {
		for ( WeakReference<CheckableFrameLayout> w : mViews ) {
			CheckableFrameLayout v = w.get();
			if ( v != null ) {
				v.setActionModeEnabled( mActionModeEnabled );
			}
		}
	}


	/**
	 * Removes cleared references before adding the new one, so the list does not grow with dead
	 * entries as rows are recycled.
	 */
	private void addView( CheckableFrameLayout v ) {
		// Убиваем несуществующие вьюхи
		Iterator<WeakReference<CheckableFrameLayout>> iterator = mViews.iterator();
		while ( iterator.hasNext() ) {
			WeakReference<CheckableFrameLayout> ref = iterator.next();
			if ( ref.get() == null ) {
				iterator.remove();
			}
		}

		mViews.add( new WeakReference<CheckableFrameLayout>( v ) );
	}


	private View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick( View view ) {
			// The tag is the Integer position set in getView.
			mOnAvatarClickListener.onClick( (Integer)view.getTag() );
		}
	};

	private View.OnLongClickListener mMessageLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick( View view ) {
			boolean result = false;

			if ( mOnMessageLongClickListener != null ) {
				int position = (Integer)view.getTag();
				// Returns the callback's result; false lets the long press carry on to other
				// handlers.
				result = mOnMessageLongClickListener.onLongClick( position, getItemId( position ) );
			}

			return result;
		}
	};

	/**
	 * Returns false so the container still gets its normal touch handling, including its own
	 * long-click listener.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch( View view, MotionEvent motionEvent ) {
			mViewInTouch = view;
			mGestureDetector.onTouchEvent( motionEvent );
			return false;
		}
	};

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown( MotionEvent e ) {
			// Иначе OnSingleTabConfirmed не сработает
			return true;
		}


		// A double tap triggers the same callback as a long press.
		@Override
		public boolean onDoubleTap( MotionEvent e ) {
			boolean result = false;

			if ( mOnMessageLongClickListener != null ) {
				int position = (Integer)mViewInTouch.getTag();
				result = mOnMessageLongClickListener.onLongClick( position, getItemId( position ) );
			}

			return result;
		}


		// Fires only after the double-tap timeout. The touched container is a
		// CheckableFrameLayout, and its current checked state is passed along. The method returns
		// true only when a listener handled the tap.
		@Override
		public boolean onSingleTapConfirmed( MotionEvent e ) {
			boolean result = false;

			if ( mOnMessageClickListener != null ) {
				int position = (Integer)mViewInTouch.getTag();
				mOnMessageClickListener.onClick( position, getItemId( position ), ( (Checkable)mViewInTouch ).isChecked() );
				result = true;
			}

			return result;
		}
	};


	// A U D I O


	private MediaPlayer mPlayer;
	/**
	 * Set by stopPlayer and cleared on every play click. While it is set, the prepare, error and
	 * completion callbacks and a finished download do nothing.
	 */
	private boolean mPlayerStoppedFromActivity;
	/**
	 * Holder of the row whose clip was last clicked. When the same message is bound to another
	 * holder, initPlayerFunctionality moves this to the new holder so progress and the timer
	 * follow the message.
	 */
	private ViewHolder mPlayingView;
	/**
	 * Playing flag for each button, toggled by clicks. The keys are weak, so buttons of discarded
	 * rows drop out.
	 */
	private final Map<ImageButton, Boolean> mPlayingMap = new WeakHashMap<ImageButton, Boolean>();

	/**
	 * mPlayer is the single player shared by all rows and is null while idle. Setting it to null
	 * after release makes the timer and later checks treat playback as ended.
	 */
	private void releasePlayer() {
		if ( mPlayer != null ) {
			mPlayer.release();
			mPlayer = null;
		}
	}


	private void setPlaying( ImageButton btnPlay, boolean playing ) {
		mPlayingMap.put( btnPlay, playing );
		if ( playing ) {
			btnPlay.setImageResource( ThemeHelper.getDrawableResId( ThemeHelper.MESSAGE_STOP_PLAYBACK_BTN ) );
		} else {
			btnPlay.setImageResource( ThemeHelper.getDrawableResId( ThemeHelper.MESSAGE_PLAYBACK_BTN ) );
		}
	}


	/**
	 * Устанавливает продолжительность голосового сообщения в формате мм:сс
	 * @param textView вью
	 * @param recordingDuration продолжительность записи в секундах
	 */
	private void setRecordingDuration( TextView textView, int recordingDuration ) {
		// Example: 125 seconds gives 2 and 5, shown as "02:05". Locale.US keeps the digits ASCII.
		int mins = recordingDuration / 60;
		int secs = recordingDuration % 60;
		textView.setText( String.format( Locale.US, "%02d:%02d", mins, secs ) );
	}


	/**
	 * Cancels pending timer posts on the playing button and resets its label to the clip's full
	 * length.
	 */
	private void stopPlayerTimer() {
		if ( mPlayingView != null ) {
			mPlayingView.btnPlay.removeCallbacks( mPlayerTimer );
			setRecordingDuration( mPlayingView.tvMediaSize, mPlayingView.item.message.duration );
		}
	}


	/**
	 * Runs one tick at once; the timer then reposts itself.
	 */
	private void startPlayerTimer() {
		mPlayerTimer.run();
	}


	/**
	 * Every 500 ms it shows the remaining time on the playing row. It stops rescheduling as soon
	 * as mPlayingView or mPlayer is null.
	 */
	private Runnable mPlayerTimer = new Runnable() {
		@Override
		public void run() {
			if ( mPlayingView != null && mPlayer != null ) {
				// Example: duration 65000 ms and position 20000 ms leave 45000 ms, shown as
				// "00:45".
				int mediaDuration = mPlayer.getDuration() - mPlayer.getCurrentPosition();

				setRecordingDuration( mPlayingView.tvMediaSize, mediaDuration / 1000 );

				mPlayingView.btnPlay.postDelayed( this, 500 );
			}
		}
	};


	/**
	 * Чтобы при непрослушанном сообщении фон был соответствующим теме
	 * @param holder Holder с контентом
	 * @param item Элемент чата
	 */
	private void setAudioBackground( ViewHolder holder, ChatAdapterModel item ) {
		// A received clip that has not been played gets the theme colour. All other clips get
		// translucent black with alpha 0xb0.
		if ( !item.message.mediaViewed && !item.myMessage ) {
			holder.tvMediaSize.setBackgroundColor( ThemeHelper.getThemeColor( mContext ) );
		} else {
			holder.tvMediaSize.setBackgroundColor( 0xb0000000 );
		}
	}


	/**
	 * Инициализирует функционал проигрывания аудио
	 * Нужно для правильной инициализации плейбэк аудио
	 * @param holder Holder с контентом
	 * @param item Элемент чата
	 */
	private void initPlayerFunctionality( final ViewHolder holder, final ChatAdapterModel item ) {
		// Runs on every bind of an audio row and when a row is reset. If the bound message is the
		// active one, this holder takes over: it copies the progress bar state, takes over the
		// download callback, becomes mPlayingView and shows the button from the player's state.
		// Otherwise the row is reset to idle.
		setAudioBackground( holder, item );

		if ( mPlayingView != null && mPlayingView.item.message.getID() == item.message.getID() ) {
			holder.progressBar.setVisibility( mPlayingView.progressBar.getVisibility() );
			holder.progressBar.setProgress( mPlayingView.progressBar.getProgress() );

			if ( mPlayingView.downloadCallback != null ) {
				holder.downloadCallback = mPlayingView.downloadCallback;
				holder.downloadCallback.setHolder( holder );
			}

			mPlayingView = holder;
			mPlayingView.item = item;

			if ( mPlayer != null && mPlayer.isPlaying() ) {
				setPlaying( holder.btnPlay, true );
			} else {
				setPlaying( holder.btnPlay, false );
			}
		} else {
			// This holder was showing the active clip but is now bound to a different message. The
			// active row has disappeared, so playback is stopped.
			if ( mPlayingView == holder ) {
				stopPlayerTimer();
				releasePlayer();
			}
			setPlaying( holder.btnPlay, false );
			setRecordingDuration( holder.tvMediaSize, item.message.duration );
			holder.progressBar.setVisibility( View.INVISIBLE );
		}

		// Set after the branch because the first branch compares against mPlayingView.item, which
		// may be this same holder.
		holder.item = item;
		// A new listener is made on each bind, so it captures this holder and item.
		holder.btnPlay.setOnClickListener( new View.OnClickListener() {

			// Async callbacks use this to act only while the captured message is still the active
			// one.
			private boolean sameItem() {
				return item.message.getID() == mPlayingView.item.message.getID();
			}


			private boolean continuePlayerWorkflow() {
				// Player callbacks go on only if this message is still active and the host has not
				// stopped playback.
				return mPlayingView.item.message.getID() == item.message.getID() && !mPlayerStoppedFromActivity;
			}


			// Runs after playback fails. It checks on a background thread whether the file exists,
			// using the same path choice as launchPlayer, and downloads the file again only if it
			// is missing.
			private void checkFileExists() {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground( Void... params ) {
						String filePath = item.message.mediaStoredInMediaStorage ? item.message.src : item.message.localMediaUri;
						return new File( filePath ).exists();
					}


					@Override
					protected void onPostExecute( Boolean aBoolean ) {
						LogHelper.i( "-TAG-", "file exists = " + aBoolean );
						if ( !aBoolean ) {
							downloadFile();
						}
					}
				}.execute();
			}


			// Starts only if this message is still active. The callback is stored on the holder so
			// a later rebind can move it to a new row. It saves the local URI and plays once the
			// download finishes.
			private void downloadFile() {
				if ( sameItem() ) {
					holder.progressBar.setVisibility( View.VISIBLE );

					ResourceDownloadCallbackImpl callback = new ResourceDownloadCallbackImpl( holder, item ) {
						@Override
						public void onLaunchPlayer( String localUri ) {
							item.message.localMediaUri = localUri;
							launchPlayer();

							if ( sameItem() ) {
								// Cleared only if this message is still active, so the callback of
								// a newer download is kept.
								holder.downloadCallback = null;
							}
						}
					};

					holder.downloadCallback = callback;
					ImageHelper.downloadMediaFile( item.message.getID(), callback );
				}
			}


			// Reuses the shared player or creates one. reset puts it back in the idle state, which
			// setDataSource requires. Playback starts in onPrepared after prepareAsync.
			private void launchPlayer() {
				if ( mPlayer == null ) {
					mPlayer = new MediaPlayer();
					mPlayer.setVolume( 1.0f, 1.0f );
				}
				mPlayer.reset();

				mPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared( MediaPlayer mediaPlayer ) {
						// The viewed state changes only the first time a received clip starts: the
						// flag is set locally, the background is updated and the server is told
						// through api.
						if ( continuePlayerWorkflow() ) {
							mPlayer.start();
							startPlayerTimer();

							// отсюда меняется статус сообщения
							if ( !mPlayingView.item.myMessage && !mPlayingView.item.message.mediaViewed ) {
								mPlayingView.item.message.mediaViewed = true;
								setAudioBackground( mPlayingView, mPlayingView.item );
								api.markMediaViewed( mPlayingView.item.message );
							}
						}
					}
				} );

				// Returning true from onError stops MediaPlayer from also calling the completion
				// listener. The row is reset, and the file is checked and downloaded again if
				// missing.
				mPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError( MediaPlayer mediaPlayer, int what, int extra ) {
						if ( continuePlayerWorkflow() ) {
							releasePlayer();
							stopPlayerTimer();
							setPlaying( mPlayingView.btnPlay, false );
							checkFileExists();
						}
						return true;
					}
				} );

				// When the clip ends, the timer stops, the button goes back to play and the player
				// is released.
				mPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion( MediaPlayer mediaPlayer ) {
						LogHelper.i( "-TAG-", "onCompletion " + mPlayerStoppedFromActivity + "  " + mPlayingView.item );
						if ( continuePlayerWorkflow() ) {
							LogHelper.i( "-TAG-", "onCompletion 2" );

							stopPlayerTimer();
							setPlaying( mPlayingView.btnPlay, false );
							releasePlayer();
						}
					}
				} );

				try {
					// Clips kept in media storage play from src; other clips play from the
					// downloaded local URI.
					String filePath = item.message.mediaStoredInMediaStorage ? item.message.src : item.message.localMediaUri;
					mPlayer.setDataSource( filePath );
					mPlayer.prepareAsync();
				} catch ( IllegalArgumentException e ) {
					e.printStackTrace();
					releasePlayer();
					setPlaying( holder.btnPlay, false );
					checkFileExists();
				} catch ( SecurityException e ) {
					e.printStackTrace();
				} catch ( IllegalStateException e ) {
					e.printStackTrace();
				} catch ( IOException e ) {
					e.printStackTrace();
					releasePlayer();
					setPlaying( holder.btnPlay, false );
					checkFileExists();
				}
			}


			// Clears the stop flag so callbacks work again after the host has stopped playback.
			@Override
			public void onClick( final View view ) {
				mPlayerStoppedFromActivity = false;

				// Another row is active, so its playback stops. mPlayingView is set to null first
				// so that the call below takes the reset branch for the old holder and restores
				// its button and duration.
				if ( mPlayingView != null && mPlayingView != holder ) {
					stopPlayerTimer();

					releasePlayer();

					ViewHolder oldView = mPlayingView;
					mPlayingView = null;
					initPlayerFunctionality( oldView, oldView.item );
				}
				mPlayingView = holder;

				// A button with no entry counts as not playing, so the first click starts
				// playback.
				Boolean p = mPlayingMap.get( holder.btnPlay );
				boolean playing = p != null ? p : false;
				playing = !playing;

				if ( playing ) {
					if ( item.myMessage ) {
						EasyTracker.getTracker().sendEvent( "Audio-message", "Play sended audio", item.message.from_id, null );
					} else {
						EasyTracker.getTracker().sendEvent( "Audio-message", "Play recieved audio", item.message.to_id, null );
					}

					// If the file is on the device, play now. Otherwise download it; the button
					// switches to stop in onFinish.
					if ( item.message.mediaStoredInMediaStorage || item.message.localMediaUri != null ) {
						setPlaying( holder.btnPlay, true );
						launchPlayer();
					} else {
						downloadFile();
					}
				} else {
					setPlaying( holder.btnPlay, false );

					stopPlayerTimer();
					releasePlayer();
				}
			}
		} );
	}


	/**
	 * Connects an ImageHelper download to a row. setHolder lets a later bind move the progress to
	 * the holder that now shows the message, and each event acts only while that holder still
	 * shows the same message.
	 */
	private abstract class ResourceDownloadCallbackImpl implements ImageHelper.ResourceDownloadCallback {

		private ViewHolder holder;
		private final ChatAdapterModel item;

		public ResourceDownloadCallbackImpl( ViewHolder holder, ChatAdapterModel item ) {
			setHolder( holder );
			this.item = item;
		}


		public void setHolder( ViewHolder holder ) {
			this.holder = holder;
		}


		private boolean sameItem() {
			return item.message.getID() == holder.item.message.getID();
		}


		@Override
		public void onUpdateProgress( int percents ) {
			if ( sameItem() ) {
				holder.progressBar.setProgress( percents );
			}
		}


		@Override
		public void onFinishBitmapOnly( Bitmap bmp ) {
		}


		/**
		 * The row stops showing progress, but playback starts only if the message is still active
		 * and the host has not stopped playback.
		 */
		@Override
		public void onFinish( String localUri ) {
			if ( sameItem() ) {
				holder.progressBar.setVisibility( View.INVISIBLE );

				if ( mPlayingView.item.message.getID() == item.message.getID() && !mPlayerStoppedFromActivity ) {
					setPlaying( holder.btnPlay, true );
					onLaunchPlayer( localUri );
				}
			}
		}


		@Override
		public void onError() {
			if ( sameItem() ) {
				holder.progressBar.setVisibility( View.INVISIBLE );
			}
		}


		/**
		 * The subclass in downloadFile saves the local URI and starts the player.
		 */
		public abstract void onLaunchPlayer( String localUri );
	}

	/**
	 * Used only to report that a received clip was played.
	 */
	private final Api api;


	/**
	 * Called by the host. It sets the stop flag so pending callbacks do nothing, then releases the
	 * player. Because mPlayingView still shows the same message, initPlayerFunctionality takes its
	 * first branch, and with mPlayer now null the button shows play.
	 */
	public void stopPlayer() {
		mPlayerStoppedFromActivity = true;
		releasePlayer();

		if ( mPlayingView != null ) {
			stopPlayerTimer();
			initPlayerFunctionality( mPlayingView, mPlayingView.item );
		}
	}


	/**
	 * Releases the player only if the active clip's ID is among the IDs about to be deleted. The
	 * timer stops on its next tick because mPlayer is null.
	 */
	public void onMessageToBeDeleted( Collection<Long> binaryMessageIds ) {
		if ( mPlayingView != null ) {
			if ( binaryMessageIds.contains( mPlayingView.item.message.getID() ) ) {
				releasePlayer();
			}
		}
	}
}

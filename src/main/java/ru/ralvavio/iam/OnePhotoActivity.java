/*
 * Shows the photo attached to a chat message full screen and lets the user save it to the gallery.
 * onCreate picks the image source from the message passed in the intent extras: media storage when
 * message.pre is null, otherwise a cached local file, otherwise a network download by message id,
 * which is also the fallback when the cached file is gone. Each successful load passes the bitmap
 * to imageLoaded, which keeps a weak reference. savePhoto reads that reference later, after the
 * overflow menu opens AppMenuActivity and its result comes back. Tapping the photo or pressing
 * Back closes the screen.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class OnePhotoActivity extends IamActivity {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";

	/**
	 * Builds the extras this activity reads in onCreate; the id is stored separately because
	 * loadFileFromNetwork downloads by messageId, not from the serialized message.
	 */
	public static Bundle getIntentBundle(MessageModel message) {
		Bundle b = new Bundle();
		b.putSerializable(EXTRA_MESSAGE, message);
		b.putLong(EXTRA_MESSAGE_ID, message.getID());
		return b;
	}

	private long messageId;
	private MessageModel message;
	@InjectView(R.id.pbChatPhotoLoading)
	private ProgressBar pbChatPhotoLoading;
	@InjectView(R.id.ivPhoto)
	private ImageView ivPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_photo_activity);

		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		message = (MessageModel) getIntent().getExtras().getSerializable(
				EXTRA_MESSAGE);
		// Falls back to 0 when the extra is absent; getIntentBundle always supplies it.
		messageId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, 0L);

		AQuery aq = new AQuery(this);
		// A null preview means the image already lives in media storage under message.src, so no
		// progress indicator is needed.
		if (message.pre == null) {
			pbChatPhotoLoading.setVisibility(View.GONE);
			ImageHelper.loadFileFromMediaStorage(message.src, ivPhoto);
		} else {
			if (message.localMediaUri == null) {
				loadFileFromNetwork();
			} else {
				ImageHelper.loadLocalImage(message.localMediaUri, ivPhoto,
						new ImageHelper.LocalImageCallback() {
							@Override
							public void onResult(Bitmap bitmap,
									boolean fileDoesnExist) {
								if (bitmap != null) {
									pbChatPhotoLoading.setVisibility(View.GONE);

									imageLoaded(bitmap);
								} else if (fileDoesnExist) {
									loadFileFromNetwork();
								}
							}
						});
			}
		}

		aq.id(R.id.ivPhoto).clicked(this, "finishThis");
	}

	/**
	 * Weak, so the bitmap can still be reclaimed while shown; savePhoto must cope with get()
	 * returning null.
	 */
	private WeakReference<Bitmap> mBitmap;

	private void imageLoaded(Bitmap bitmap) {
		mBitmap = new WeakReference<Bitmap>(bitmap);
	};

	/**
	 * Downloads by messageId and reports one of three outcomes; each outcome hides the progress
	 * bar.
	 */
	public void loadFileFromNetwork() {
		ImageHelper.downloadMediaFile(messageId,
				new ImageHelper.ResourceDownloadCallback() {

					@Override
					public void onUpdateProgress(int progress) {
					}

					@Override
					public void onFinish(String filePath) {
						// Records the downloaded path on the message so the image is decoded from
						// that file.
						message.localMediaUri = filePath;
						pbChatPhotoLoading.setVisibility(View.GONE);
						ImageHelper.loadLocalImage(message.localMediaUri,
								ivPhoto, new ImageHelper.LocalImageCallback() {
									@Override
									public void onResult(Bitmap bitmap,
											boolean fileDoesnExist) {
										if (bitmap != null) {
											imageLoaded(bitmap);
										}
									}
								});
					}

					@Override
					public void onFinishBitmapOnly(Bitmap bitmap) {
						pbChatPhotoLoading.setVisibility(View.GONE);
						if (bitmap != null) {
							ivPhoto.setImageBitmap(bitmap);
							imageLoaded(bitmap);
						}
					}

					@Override
					public void onError() {
						pbChatPhotoLoading.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishThis();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void finishThis() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(1, 1, 1, R.string.ab_hint_menu)
				.setIcon(R.drawable.ab_icon_more)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Menu item 1 opens AppMenuActivity with a single entry; the chosen entry's index comes
		// back as "item" in onActivityResult under request code 1.
		case 1:
			ArrayList<AppMenuItem> items = new ArrayList<AppMenuItem>();
			items.add(new AppMenuItem(R.string.gallery_save_photo));
			Intent i = new Intent(this, AppMenuActivity.class);
			i.putExtra("items", items);
			startActivityForResult(i, 1);
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			switch (data.getExtras().getInt("item")) {
			// Index 0 is the only entry added in onOptionsItemSelected, the save action.
			case 0:
				final ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
				// Posting to the view's queue runs savePhoto on a later pass of the UI loop
				// instead of inside onActivityResult.
				ivPhoto.post(new Runnable() {
					@Override
					public void run() {
						savePhoto();
					}
				});
				break;
			}
		}
	}

	/**
	 * Does nothing when no image has loaded yet or the weak reference was cleared. Otherwise it
	 * shows a progress dialog, writes the bitmap on a background thread, then swaps the dialog for
	 * a success or error message.
	 */
	public void savePhoto() {
		if (mBitmap != null) {
			final Bitmap bitmap = mBitmap.get();
			if (bitmap != null) {
				final IamProgressDialogFragment dialog = IamProgressDialogFragment
						.newInstance(2,
								R.string.gallery_photo_saving_process);
				dialog.show(getSupportFragmentManager(), null);

				new AsyncTask<Void, Void, Boolean>() {
					String filePath;

					@Override
					protected Boolean doInBackground(Void... params) {
						filePath = ImageHelper.saveImageToGallery(bitmap);
						// Success means saveImageToGallery returned a path; a null path selects
						// the error message in onPostExecute.
						return filePath != null;
					}

					@Override
					protected void onPostExecute(final Boolean result) {
						// The catching variants avoid a crash if the activity's state was already
						// saved when the task finishes.
						dialog.dismissCatchingAllStateExceptions();
						if (result) {
							IamInfoAlertDialog.newInstance(
									getString(R.string.gallery_photo_saved))
									.showCatchingAllStateExceptions(
											getSupportFragmentManager(), null);
						} else {
							IamInfoAlertDialog.newInstance(
									R.string.gallery_photo_save_error)
									.showCatchingAllStateExceptions(
											getSupportFragmentManager(), null);
						}
					}
				}.execute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean actionBarNotifications() {
		return true;
	}

	private static final int APP_MENU_DIALOG = 1;
}

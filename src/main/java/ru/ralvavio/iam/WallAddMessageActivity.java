/*
 * Lets the signed-in user write a wall post of text and an optional photo, and choose social
 * networks to share it to. onCreate loads the user's profile for the header, then sends two
 * requests: one for the networks on offer and one for the user's linked accounts. Both callbacks
 * call one onLoad, which builds the share grid only once both results are in. The photo path runs
 * from makePhoto (social picker, camera or gallery) to doCrop, and then postPhoto uploads the
 * cropped file and stores the returned URL in messagePhotoURL; onActivityResult joins these steps
 * by request code. sendWallMessage reads profile, text, messagePhotoURL, mPhotoSource and the grid
 * selection, submits the post and closes when the reply arrives.
 */
package ru.ralvavio.iam;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cooliris.media.CropImage;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.SocialShareAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.AsyncTask;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.MediaStorage;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.SocialNetwork;
import ru.ralvavio.iam.models.SocialProfile;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class WallAddMessageActivity extends IamActivity {
    private static final String TAG = "-TAG- " + WallAddMessageActivity.class.getName();

    /**
     * Request codes for startActivityForResult, sorted out again in onActivityResult; each must
     * differ from the others and from REQUEST_SOCIAL_AUTH, or results would be routed to the wrong
     * step.
     */
    private static final int CROP_FROM_CAMERA = 3;
    private static final int PICK_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 4;
    private static final int PICK_FROM_SOCIAL_NETWORK = 5;

    private static final int REQUEST_SOCIAL_AUTH = 10;

    /**
     * This injected value is overwritten in onCreate with the instance from the base application
     * injector, so the activity uses the application-level Api.
     */
    @Inject private Api api;

    @InjectView(R.id.ivAvatar) private ImageView ivAvatar;
    @InjectView(R.id.tvName) private TextView tvName;
    @InjectView(R.id.gvSocialContainer) private GridView gvSocialContainer;
    @InjectView(R.id.ibAddPhoto) private ImageButton ibAddPhoto;
    @InjectView(R.id.etMessageText) private EditText etMessageText;
    @InjectView(R.id.ivEventsType) private ImageView ivEventsType;
    @InjectView(R.id.ivBackground) private ImageView ivBackground;

    /**
     * URL of the uploaded photo in media storage; null until postPhoto succeeds. A later upload
     * replaces it and deletes the earlier file. Together with the text, it decides whether a post
     * may be sent.
     */
    private String messagePhotoURL = null;
    /**
     * Filled by the available-networks callback with only the networks whose is_post flag is true.
     * The grid is built once this field and loggedInSocialIds are both non-null.
     */
    private List<SocialNetwork> socialNetworkList = null;
    /**
     * Service ids of the user's linked accounts. onActivityResult adds to it after a successful
     * SocialAuthActivity round trip.
     */
    private Set<String> loggedInSocialIds;
    /**
     * Null until getMyProfile returns a profile; sendWallMessage refuses to send while it is null.
     */
    private Profile profile;

    /**
     * Null until onLoad builds the grid; sendWallMessage treats null as no networks selected.
     */
    private SocialShareAdapter mAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wall_add_message_activity);
        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);

        Application app = getApplication();
        Injector i = RoboGuice.getBaseApplicationInjector(app);
        // Replaces the injected api field before any request is made, so every call below uses
        // this instance.
        api = i.getInstance(Api.class);

        ImageHelper.setBlurBackgroundWithMyProfile(ivBackground, null);
        ivEventsType.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.EVENTS_TYPE_WALL));

        // Fills the avatar and the name line once the profile arrives. A null result returns early
        // and leaves profile null, so Done stays ineffective.
        api.getMyProfile(false, new ApiCallbackWithCodesProcessing<Profile>(getSupportFragmentManager()) {
            @Override
            public void callback(ApiResult<Profile> result) {
                super.callback(result);
                profile = result.result;
                if(profile == null) return;

                FlurryAgent.logEvent("Add event", AppUtils.getFlurryMap("Gender who Add event", AppUtils.getFlurryGender(result.result),
                        "Age who Add event", String.valueOf(AgeHelper.getAge(result.result))));

                String profileAvatar = UserHelper.getAvatarUrl(profile);
                // With no avatar URL, a default round avatar chosen by profile.sex is shown;
                // otherwise the photo is loaded at the avatar view's layout width.
                if(profileAvatar == null) {
                    Bitmap bitmap = ImageHelper.getDefaultRoundAvatar(profile.sex, false);
                    ivAvatar.setImageBitmap(bitmap);
                } else {
                    int avatarWidth = ivAvatar.getLayoutParams().width;
                    ImageHelper.setUserRoundedPhoto(avatarWidth, profileAvatar, ivAvatar, null, null, null);
                }
                tvName.setText(NameHelper.makeUserName(profile.name, AgeHelper.getAge(profile.birthday), false));
            }
        });

        // The anonymous object keeps onLoad and loadSocial together. Its two requests may finish
        // in either order, so each callback calls onLoad, and onLoad acts only when both fields
        // are set. The first call finds one field still null and does nothing.
        new Object() {
            private void onLoad() {
                if(loggedInSocialIds != null && socialNetworkList != null) {
                    // Preselects the networks used in the last post and drops any whose account is
                    // no longer linked. For example, saved [a, b] with only a linked leaves [a].
                    List<String> lastSocial = Prefs.loadArray("PREFS_SOCIAL_NETWORK_IN_LAST_WALL_POST");
                    Iterator<String> it = lastSocial.iterator();
                    while(it.hasNext()) {
                        if(!loggedInSocialIds.contains(it.next())) {
                            it.remove();
                        }
                    }

                    // The adapter gets a copy of socialNetworkList and starts with the filtered
                    // last-post selection.
                    mAdapter = new SocialShareAdapter(WallAddMessageActivity.this, new ArrayList<SocialNetwork>(socialNetworkList), lastSocial);

                    gvSocialContainer.setAdapter(mAdapter);
                    gvSocialContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            SocialNetwork item = (SocialNetwork) gvSocialContainer.getItemAtPosition(position);

                            // A linked network just toggles its selection. An unlinked one starts
                            // SocialAuthActivity, and its result is handled under
                            // REQUEST_SOCIAL_AUTH.
                            if(loggedInSocialIds.contains(item.id)) {
                                mAdapter.onClick(position);
                            } else {
                                Intent intent = new Intent(WallAddMessageActivity.this, SocialAuthActivity.class);
                                intent.putExtras(SocialAuthActivity.getIntentExtras(item.id));
                                startActivityForResult(intent, REQUEST_SOCIAL_AUTH);
                            }
                        }
                    });
                }
            }

            public void loadSocial() {
                api.getSocialAvailable(new ApiCallbackWithCodesProcessing<Collection<SocialNetwork>>(WallAddMessageActivity.this.getSupportFragmentManager()) {
                    @Override
                    public void callback(ApiResult<Collection<SocialNetwork>> result) {
                        super.callback(result);
                        if(result.result != null) {
                            socialNetworkList = new ArrayList<SocialNetwork>(result.result);

                            Iterator<SocialNetwork> it = socialNetworkList.iterator();
                            while(it.hasNext()) {
                                // Removes networks whose is_post flag is not true, so the grid
                                // offers only networks that accept posts.
                                if (it.next().is_post != true)
                                    it.remove();
                            }

                            onLoad();
                        }
                    }
                });
                // Uses a plain ApiCallback, so error codes are not processed here. A null result
                // leaves loggedInSocialIds null, and the grid is then never built.
                api.getUserSocialProfiles(new ApiCallback<List<SocialProfile>>() {
                    @Override
                    public void callback(ApiResult<List<SocialProfile>> result) {
                        if(result.result != null) {
                            loggedInSocialIds = new HashSet<String>();

                            for(SocialProfile item : result.result) {
                                loggedInSocialIds.add(item.service);
                            }

                            onLoad();
                        }
                    }
                });
            }
        }.loadSocial();

        ibAddPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                makePhoto();

            }
        });

        // Puts in a custom action-bar view holding the Done button. Passing only
        // DISPLAY_SHOW_CUSTOM to setDisplayOptions clears the other display flags set at the top
        // of onCreate.
        final View actionBar = LayoutInflater.from(this).inflate(R.layout.profile_action_bar, null);
        final ActionBar ab = getSupportActionBar();
        ab.setCustomView(actionBar);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        btnDone = actionBar.findViewById(R.id.btnDone);

        View.OnClickListener doneClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done is disabled before sending so repeated taps do not start a second post;
                // sendWallMessage enables it again on each path that returns without posting.
                btnDone.setEnabled(false);
                sendWallMessage();
            }

        };

        final View btnDoneView = actionBar.findViewById(R.id.btnDone);
        btnDoneView.setOnClickListener(doneClick);

    }

    @Override protected boolean actionBarNotifications() {
        return true;
    }

    private IamProgressDialogFragment dialog;
    private View btnDone;

    /**
     * Does nothing but re-enable Done while the profile is unknown. It needs text or a photo. It
     * saves the chosen networks as the next preselection, logs analytics, and posts; the reply
     * callback ends with RESULT_OK whatever the result value.
     */
    private void sendWallMessage() {
        if(profile == null) {
            btnDone.setEnabled(true);
            return;
        }
        final String text = etMessageText.getText().toString().trim();
        // The text was trimmed, so text made only of whitespace counts as empty; with no photo
        // either, the error dialog shows and the screen stays open.
        if(TextUtils.isEmpty(text) && TextUtils.isEmpty(messagePhotoURL)) {
            IamInfoAlertDialog.newInstance(R.string.wall_feed_empty_error).show(getSupportFragmentManager(), "dialog");
            btnDone.setEnabled(true);
        }else{
            List<String> social;
            if(mAdapter != null) {
                social = mAdapter.getSelectedSocialNetworks();
            } else {
                social = Collections.<String>emptyList();
            }


            if (social != null && !social.isEmpty())
                for (String mSocialItem:social) {
                
                    FlurryAgent.logEvent("Share event", AppUtils.getFlurryMap("Share", mSocialItem));
                }


            // An empty selection is saved too, which clears the preselection for the next post.
            Prefs.saveArray(social, "PREFS_SOCIAL_NETWORK_IN_LAST_WALL_POST");

            // Both-empty was rejected above, so three cases remain: text and photo, text only, or
            // photo only.
            String postedContentType;
            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(messagePhotoURL)) postedContentType = "Text+Photo";
            else if (!TextUtils.isEmpty(text) && TextUtils.isEmpty(messagePhotoURL)) postedContentType = "Text";
            else postedContentType = "Photo";

            FlurryAgent.logEvent("Event posted",  AppUtils.getFlurryMap("Gender who Add event", AppUtils.getFlurryGender(profile),
                    "Age who Add event", String.valueOf(AgeHelper.getAge(profile)), "Content posted", postedContentType));

            // mPhotoSource is null if no picker was ever chosen. If a picker was chosen but the
            // upload did not happen, it still holds that choice even though messagePhotoURL may be
            // null.
            api.addWallMessage(profile.id, text, messagePhotoURL, mPhotoSource, social, new ApiCallback<Boolean>() {
                @Override
                public void callback(ApiResult<Boolean> result) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Loads the uploaded image into the add-photo button at its current width. When the bitmap
     * arrives, it closes the upload progress dialog if there is one and hides both help spacers.
     */
    private void showPhoto(String photoUrl) {

        int imageWidth = ibAddPhoto.getWidth();

        ImageHelper.loadImage(photoUrl, imageWidth, ibAddPhoto, false, true, new ImageHelper.BitmapCallback() {

            @Override
            public void onResult(Bitmap bitmap) {
                if (dialog != null) dialog.dismissAllowingStateLoss();
                View vHelpSpacer1 = findViewById(R.id.vHelpSpacer1);
                vHelpSpacer1.setVisibility(View.GONE);
                View vHelpSpacer2 = findViewById(R.id.vHelpSpacer2);
                vHelpSpacer2.setVisibility(View.GONE);
            }

        });


    }

    /**
     * Output file of the crop step, newly timestamped on each doCrop call; postPhoto uploads it
     * and then deletes it.
     */
    private Uri mSaveImageUri;
    /**
     * Input to the crop step: the camera's output file or the URI returned by a picker. postPhoto
     * deletes the file at its path when it is non-null.
     */
    private Uri mImageCaptureUri;
    /**
     * Short code for the chosen source ("fb", "cam" or "gal"), sent along with the post.
     */
    private String mPhotoSource;

    /**
     * Item positions 0, 1 and 2 match the switch cases below, so reordering the strings means
     * reordering the cases.
     */
    public void makePhoto() {
        //show Dialog select
        final String[] items = new String[]{
                getString(R.string.pick_photo_from_facebook),
                getString(R.string.select_image_source_camera),
                getString(R.string.select_image_source_gallery),
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.select_image_source_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case 0:
                    mPhotoSource = "fb";

                    final Intent intent = new Intent(WallAddMessageActivity.this, SocialImagesActivity.class);
                    intent.putExtras(SocialImagesActivity.getIntentExtras("facebook",
                            "Facebook"));
                            startActivityForResult(intent, PICK_FROM_SOCIAL_NETWORK);

                            break;

                        case 1:
                            mPhotoSource = "cam";

                            final Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // The camera writes to a timestamped file in the root of external
                            // storage; doCrop crops this URI and postPhoto deletes the file
                            // afterwards.
                            mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

                            intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                            // If no app can take the capture intent, the exception is only printed
                            // and no result will come back.
                            try {
                                intentCapture.putExtra("return-data", true);
                                startActivityForResult(intentCapture, PICK_FROM_CAMERA);
                            } catch(ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            mPhotoSource = "gal";

                            Intent intentGallery = new Intent();

                            intentGallery.setType("image/*");
                            intentGallery.setAction(Intent.ACTION_GET_CONTENT);

                            startActivityForResult(Intent.createChooser(intentGallery,  "Complete action using"), PICK_FROM_FILE);
                            break;
                    }
                }
            });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Crops mImageCaptureUri into a new timestamped file as a 960x960 square; aspectX and aspectY
     * of 1 fix the ratio at 1:1. mImageCaptureUri must already be set.
     */
    private void doCrop() {
        mSaveImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

        final Intent intent = new Intent(this, CropImage.class);
        intent.setData(mImageCaptureUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveImageUri);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 960);
        intent.putExtra("outputY", 960);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        startActivityForResult(intent, CROP_FROM_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled pick, capture, crop or sign-in leaves all state
        // unchanged.
        if(resultCode == RESULT_OK) {
            switch(requestCode) {
            case PICK_FROM_FILE:
                if(data != null) {
                    mImageCaptureUri = data.getData();

                    // The URI is cleared once the crop intent holds it, so postPhoto's cleanup
                    // skips it and the picked gallery item is not deleted.
                    if(mImageCaptureUri != null) {
                        doCrop();
                        mImageCaptureUri = null;
                    }
                }

                break;

            case CROP_FROM_CAMERA:
                postPhoto();

                break;

            case PICK_FROM_CAMERA:
                // mImageCaptureUri still holds the camera file set in makePhoto, which becomes the
                // crop input.
                doCrop();

                break;
            case PICK_FROM_SOCIAL_NETWORK:
                // Unlike the gallery case, the returned URI is kept, so postPhoto later deletes
                // the file at its path.
                mImageCaptureUri = data.getData();
                doCrop();
                break;
            case REQUEST_SOCIAL_AUTH:
                // The service id returned by SocialAuthActivity is marked as linked, and the
                // adapter selects it.
                final String network = data.getStringExtra("service");
                loggedInSocialIds.add(network);
                if(mAdapter != null) {
                    mAdapter.onClick(network);
                }
                break;

            }
        }
    }

    /**
     * Posts the work to the queue of the calling thread's Handler. It shows progress, opens the
     * crop output and uploads it as jpg. The temporary crop and capture files are deleted after
     * every reply, whether or not the upload succeeded.
     */
    private void postPhoto() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog = IamProgressDialogFragment.newInstance(2, R.string.image_loading);
                    dialog.showAllowingStateLoss(getSupportFragmentManager(), DialogHelper.getTagOfRemovableDialog(getSupportFragmentManager()));

                    final InputStream in = getContentResolver().openInputStream(mSaveImageUri);

                    api.saveMediaToMediaStorage(in, "jpg", new ApiCallbackWithCodesProcessing<String>(WallAddMessageActivity.this) {
                        @Override
                        public void callback(ApiResult<String> result) {
                            super.callback(result);
                            // Closes progress on every reply. showPhoto's callback dismisses the
                            // same dialog again once the image is shown.
                            dialog.dismissAllowingStateLoss();
                            if(result.result != null) {
                                // For a second photo, the old URL is deleted from media storage
                                // off the UI thread, then the new one is shown and stored. The
                                // first photo skips the delete.
                                if(messagePhotoURL != null) {
                                    final String fileName = messagePhotoURL;

                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            MediaStorage.deleteFile(fileName);
                                            return null;
                                        }
                                    }.execute();
                                }

                                showPhoto(result.result);
                                messagePhotoURL = result.result;
                            }

                            File f = new File(mSaveImageUri.getPath());
                            if (f.exists()) f.delete();

                            if(mImageCaptureUri != null) {
                                f = new File(mImageCaptureUri.getPath());
                                if (f.exists()) f.delete();
                            }
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // If the crop output cannot be opened, the error is printed, progress closes
                    // and no upload happens.
                    dialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Returns true without inflating anything, and onPrepareOptionsMenu clears the menu each time,
     * so the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        final boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up navigation also ends with RESULT_OK, just as a sent post does.
            setResult(RESULT_OK);
            finish();
            result = true;
            break;

        default:
            result = false;
        }
        return result;
    }


}

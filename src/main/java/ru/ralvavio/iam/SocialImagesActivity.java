/*
 * Lets the user pick a photo from a social-network account and returns it as a file Uri. It first
 * asks the server whether the account is logged in and starts SocialAuthActivity if not. Once
 * logged in, photo pages fill a grid, and more load when the grid is scrolled to the bottom. A
 * tapped photo is downloaded, saved as a JPEG in an app-private temp file and returned. Repeated
 * 407 responses trigger re-login until a third one records a timestamp in a static list. Three
 * such timestamps within five minutes block loading.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.google.inject.Inject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.SocialImagesAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.models.SocialPhoto;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class SocialImagesActivity extends IamActivity {
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_NETWORK_NAME = "EXTRA_NETWORK_NAME";
    private static final String TEMP_SOCIAL_IMAGE_FILE = "TEMP_SOCIAL_IMAGE_FILE";
    /**
     * Request code for the SocialAuthActivity login, handled in onActivityResult.
     */
    private static final int LOG_INTO_SERVICE = 1;
    private static final int NUMBER_OF_ERROR_TRIES = 3;
    /**
     * 300000 ms, that is five minutes, the window checked by tooMuchErrors.
     */
    private static final int TIME_INTERVAL_FOR_ERRORS = 300000;

    /**
     * Newest first, trimmed to NUMBER_OF_ERROR_TRIES entries. Being static, it outlives a single
     * activity instance within the process.
     */
    private static final List<Long> sTimes = new ArrayList<>();

    private AQuery aq = new AQuery(this);

    public static Bundle getIntentExtras(String networkName, String title) {
        Bundle b = new Bundle();
        b.putString(EXTRA_NETWORK_NAME, networkName);
        b.putString(EXTRA_TITLE, title);
        return b;
    }

    @InjectView(R.id.gridView)
    private GridView gridView;
    @InjectView(R.id.emptyView)
    private View emptyView;
    private String mNetworkName;

    private List<SocialPhoto> mItems;
    private SocialImagesAdapter mAdapter;
    private boolean mAllItemsLoaded = false;
    private boolean mInProgress;
    /**
     * Index of the next page to request. It starts at 0 in initGridView and only advances on a
     * non-empty page.
     */
    private int mPage;
    @Inject
    private Api api;
    /**
     * Counts 407 responses for this instance only. Successful pages never reset it.
     */
    private int mError407Count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate and setContentView, or the
        // request fails.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.social_images_activity);
        setSupportProgressBarIndeterminateVisibility(false);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        mNetworkName = getIntent().getStringExtra(EXTRA_NETWORK_NAME);

        // This is asynchronous, and the grid is set up only in its callback or after login. The
        // click listener below is attached either way.
        loggedIn();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SocialPhoto item = (SocialPhoto) gridView.getItemAtPosition(position);
                final IamProgressDialogFragment mProgressDialog = IamProgressDialogFragment.newInstance(2, R.string.image_loading);
                mProgressDialog.show(getSupportFragmentManager(), null);
                // The progress dialog is dismissed only on failure; on success the activity
                // finishes instead.
                ImageHelper.loadImage(item.url, 0, null, false, false, new ImageHelper.BitmapCallback() {
                    private void showError() {
                        mProgressDialog.dismissCatchingAllStateExceptions();
                    }

                    @Override
                    public void onResult(final Bitmap bm) {
                        LogHelper.i("-TAG-", "bm = " + bm);
                        if (bm != null) {
                            new AsyncTask<Void, Void, Uri>() {

                                @Override
                                protected Uri doInBackground(Void... params) {
                                    Uri uri = null;
                                    // The file name is fixed, so each pick overwrites the previous
                                    // temp image. If the directory cannot be created, the result
                                    // stays null and the error path runs.
                                    File dir = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/temp");
                                    if (dir.exists() || dir.mkdirs()) {
                                        File file = new File(dir, TEMP_SOCIAL_IMAGE_FILE);
                                        BufferedOutputStream bos = null;
                                        try {
                                            bos = new BufferedOutputStream(new FileOutputStream(file));
                                            // JPEG at quality 80. A Uri is returned only when
                                            // compression reports success, so a partial write
                                            // yields null.
                                            if (bm.compress(Bitmap.CompressFormat.JPEG, 80, bos)) {
                                                uri = Uri.fromFile(file);
                                            }
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (bos != null) {
                                                try {
                                                    bos.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    return uri;
                                }

                                @Override
                                protected void onPostExecute(Uri result) {
                                    if (result != null) {
                                        Intent intent = new Intent();
                                        intent.setData(result);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        showError();
                                    }
                                }
                            }.execute();
                        } else {
                            showError();
                        }
                    }
                });
            }
        });
    }

    private void loggedIn() {
        api.loggedInSocialNetwork(mNetworkName, new ApiCallbackWithCodesProcessing<Boolean>(this) {
            @Override
            public void callback(ApiResult<Boolean> result) {
                super.callback(result);
                // A null or false result is treated as not logged in and opens the login screen.
                if (result.result != null && result.result) {
                    initGridView();
                } else {
                    authenticate();
                }
            }
        });
    }

    /**
     * Resets the items and the page index, so after a re-login the list is rebuilt from page 0
     * instead of appending duplicates.
     */
    private void initGridView() {
        mItems = new ArrayList<>();
        mAdapter = new SocialImagesAdapter(this, mItems);

        gridView.setAdapter(mAdapter);
        emptyView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        mAllItemsLoaded = false;
        mPage = 0;
        ((AQuery)aq.id(gridView)).scrolledBottom(this, "loadImages");
        loadImages();
    }

    /**
     * The lockout check comes first, so the dialog appears on every call while locked, even if a
     * request is in flight. The next guard keeps scroll events from firing overlapping requests or
     * requesting past the last page.
     */
    public void loadImages() {
        if (tooMuchErrors()) {
            IamInfoAlertDialog.newInstance(R.string.error_407_too_many).show(getSupportFragmentManager(), null);
            return;
        }

        if (mInProgress || mAllItemsLoaded) {
            return;
        }

        mInProgress = true;
        setSupportProgressBarIndeterminateVisibility(true);
        int ww = LayoutHelper.getWindowWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight();
        // Thumbnail side length for a three-column grid. For example, a usable width of 1080 with
        // 8 px spacing gives 1080/3 − 16 = 344, requested as a 344×344 square.
        final int width = ww / 3 - getResources().getDimensionPixelSize(R.dimen.social_images_horizontal_spacing) * 2;
        api.getSocialPhotos(mNetworkName, mPage, width, width, new ApiCallbackWithCodesProcessing<List<SocialPhoto>>(this) {
            @Override
            public void callback(ApiResult<List<SocialPhoto>> result) {
                super.callback(result);
                mInProgress = false;
                setSupportProgressBarIndeterminateVisibility(false);
                if (result.result != null) {
                    // An empty page marks the end, so later scroll events stop requesting.
                    if (result.result.isEmpty()) {
                        mAllItemsLoaded = true;
                    } else {
                        mItems.addAll(result.result);
                        mAdapter.notifyDataSetChanged();
                        mPage++;
                    }
                }  else if (result.serverResponseCode == 407) {
                    mError407Count++;
                    if (mError407Count >= NUMBER_OF_ERROR_TRIES) {
                        addTime();
                        mAllItemsLoaded = true;
                        IamInfoAlertDialog.newInstance(R.string.error_407_too_many).show(getSupportFragmentManager(), null);
                    } else {
                        authenticate();
                    }
                }

                // Runs after every response, so an empty first page or a failed first load shows
                // the empty view. This includes the moment a 407 sends the user to log in.
                if (mItems.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Inserts the newest time at index 0 and drops the oldest entries beyond
     * NUMBER_OF_ERROR_TRIES.
     */
    private void addTime() {
        sTimes.add(0, System.currentTimeMillis());
        while (sTimes.size() > NUMBER_OF_ERROR_TRIES) {
            sTimes.remove(sTimes.size() - 1);
        }
    }

    /**
     * Locks only when the list is full and its oldest entry is under five minutes old. With
     * entries at 0 s, 60 s and 120 s: at 250 s, 0 > 250000 − 300000, so it locks; at 310 s, 0 >
     * 10000 fails, so it unlocks.
     */
    private boolean tooMuchErrors() {
        if (sTimes.size() == NUMBER_OF_ERROR_TRIES) {
            long first = sTimes.get(sTimes.size() - 1);
            if (first > System.currentTimeMillis() - TIME_INTERVAL_FOR_ERRORS) {
                return true;
            }
        }
        return false;
    }

    /**
     * No return target is passed, so SocialAuthActivity only reports a result back to
     * onActivityResult.
     */
    private void authenticate() {
        Intent intent = new Intent(this, SocialAuthActivity.class);
        intent.putExtras(SocialAuthActivity.getIntentExtras(mNetworkName));
        startActivityForResult(intent, LOG_INTO_SERVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.i("-TAG-", "resultCode = " + resultCode);
        // Login success rebuilds the grid from scratch; a cancel or failure closes this screen.
        // Other request codes are ignored.
        switch (requestCode) {
            case LOG_INTO_SERVICE:
                 if (resultCode == RESULT_OK) {
                     initGridView();
                 } else {
                     finish();
                 }
                 break;
        }
    }
}

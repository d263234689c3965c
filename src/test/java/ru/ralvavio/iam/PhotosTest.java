package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.cooliris.media.CropImage;
import com.google.gson.JsonArray;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.models.Profile;

/** Job 2, my photos (ProfileEditPhotoActivity), and job 5, the "photo liked" notification. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** ProfileEditPhotoActivity's menu item ids. */
    private static final int ADD_PHOTO = 1, EDIT = 2;

    @Test
    public void addFromGalleryCameraAndFacebookDeleteOneAndSetAnotherAsMain() throws Exception {
        AppHarness.signedUp("Clara", "1992-08-01", 0, AppHarness.jpeg(240, 180, Color.RED));
        DashboardActivity dashboard = AppHarness.dashboard();
        String id = AppHarness.<Profile>await(cb -> AppHarness.api().pushSocialToken("facebook", "clara-token", cb)).result.id;
        dashboard.findViewById(R.id.ivPhoto).performClick();
        ProfileEditActivity edit = AppHarness.next(ProfileEditActivity.class);
        AppHarness.idleUntil(() -> edit.findViewById(R.id.mainContentContainer).getVisibility() == View.VISIBLE);
        edit.findViewById(R.id.btCamera).performClick();
        ProfileEditPhotoActivity photos = open();

        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] yellow = AppHarness.jpeg(240, 180, Color.YELLOW);
        shadowOf(photos.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(yellow));
        source(photos, 2);
        Intent chooser = AppHarness.nextIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        crop(photos);
        assertTitle(photos, "Photo 2 of 2");

        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        source(photos, 1);
        Intent camera = AppHarness.nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = photos.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(AppHarness.jpeg(240, 180, Color.GREEN));
        }
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        crop(photos);
        assertTitle(photos, "Photo 3 of 3");

        source(photos, 0);
        SocialImagesActivity facebook = AppHarness.next(SocialImagesActivity.class);
        GridView grid = (GridView) facebook.findViewById(R.id.gridView);
        AppHarness.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppHarness.returnResult(photos, facebook);
        crop(photos);
        assertTitle(photos, "Photo 4 of 4");

        edit(photos, 1).findViewById(R.id.btn).performClick();
        assertTitle(photos, "Photo 2 of 3");
        edit(photos, 1).findViewById(R.id.btnSetAsAvatar).performClick();
        assertTitle(photos, "Photo 1 of 3");
        ImageView first = (ImageView) page(photos, 0).findViewById(R.id.ivPhoto);
        AppHarness.idleUntil(() -> first.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60 && Color.blue(centre) < 60);
        assertEquals(View.VISIBLE, edit(photos, 0).findViewById(R.id.tvIsAvatar).getVisibility());
        photos.finish();
        AppHarness.returnResult(edit, photos);
        AppHarness.idleUntil(() -> "3".equals(((Button) edit.findViewById(R.id.btCamera)).getText().toString()));

        JsonArray held = new AppHarness.OtherClient(55.7, 37.6).call("/user/list", "id", id).getAsJsonArray("response")
                .get(0).getAsJsonObject().getAsJsonObject("profile").getAsJsonArray("photos");
        assertEquals(3, held.size());
        assertEquals("cam", held.get(0).getAsJsonObject().get("src").getAsString());
        assertEquals("gal", held.get(1).getAsJsonObject().get("src").getAsString());
        assertEquals("fb", held.get(2).getAsJsonObject().get("src").getAsString());
    }

    @Test
    public void tenPhotosAreTheLimit() throws Exception {
        AppHarness.signedUp("Dora", "1991-04-02", 0, AppHarness.jpeg(240, 180, Color.RED));
        AppHarness.dashboard();
        for (int i = 1; i < 10; i++) {
            byte[] photo = AppHarness.jpeg(240, 180, Color.rgb(20 * i, 0, 0));
            AppHarness.<String>await(cb -> AppHarness.api().addImage(new ByteArrayInputStream(photo), "gal", cb));
        }
        ProfileEditPhotoActivity photos = Robolectric.buildActivity(ProfileEditPhotoActivity.class).setup().get();
        AppHarness.idleUntil(() -> photos.findViewById(R.id.pager) != null);
        assertTitle(photos, "Photo 1 of 10");
        assertEquals(10, ((ViewPager) photos.findViewById(R.id.pager)).getAdapter().getCount());
        assertNull(menu(photos).findItem(ADD_PHOTO));

        edit(photos, 0).findViewById(R.id.btn).performClick();
        assertTitle(photos, "Photo 1 of 9");
        assertEquals(10, ((ViewPager) photos.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(menu(photos).findItem(ADD_PHOTO));
    }

    @Test
    public void photoLikedNotificationOpensThePhotoAndWhoLikedIt() throws Exception {
        AppHarness.signedUp("Eva", "1993-02-11", 0, AppHarness.jpeg(240, 180, Color.MAGENTA));
        AppHarness.dashboard();
        String id = AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(cb)).result.id;
        AppHarness.pollMessages();
        AppHarness.OtherClient fedor = new AppHarness.OtherClient(55.7, 37.6);
        fedor.call("/user/save", "name", "Fedor", "sex", "1", "birthday", "1989-09-09");
        String fedorId = fedor.likeFirstPhoto(id);

        AppHarness.pollMessages();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHarness.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Fedor liked your photo", shadowOf(notification).getContentTitle().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ProfileLikedPhotoActivity liked = Robolectric.buildActivity(ProfileLikedPhotoActivity.class, tap).setup().get();
        ImageView photo = (ImageView) liked.findViewById(R.id.ivPhoto);
        AppHarness.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) > 200);
        assertEquals("1", ((Button) liked.findViewById(R.id.btnLike)).getText().toString());
        liked.findViewById(R.id.ibShowLikers).performClick();
        UsersLikedActivity likers = AppHarness.next(UsersLikedActivity.class);
        GridView grid = (GridView) likers.findViewById(R.id.mainContentContainer);
        AppHarness.idleUntil(() -> grid.getAdapter().getCount() == 1);
        assertEquals(fedorId, ((UsersAdapterModel) grid.getAdapter().getItem(0)).user.id);
    }

    /** The options menu as the action bar has the activity build it. */
    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static ProfileEditPhotoActivity open() throws Exception {
        ProfileEditPhotoActivity photos = AppHarness.next(ProfileEditPhotoActivity.class);
        AppHarness.idleUntil(() -> photos.findViewById(R.id.pager) != null);
        return photos;
    }

    private static void assertTitle(ProfileEditPhotoActivity photos, String title) throws Exception {
        AppHarness.idleUntil(() -> title.equals(photos.getSupportActionBar().getTitle()));
    }

    private static View page(ProfileEditPhotoActivity photos, int position) {
        ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
        return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position)).getView();
    }

    /** Turns to the page and taps the edit menu item; returns the editor shown. */
    private static View edit(ProfileEditPhotoActivity photos, int page) throws Exception {
        ((ViewPager) photos.findViewById(R.id.pager)).setCurrentItem(page);
        shadowOf(photos).clickMenuItem(EDIT);
        View editor = photos.findViewById(R.id.editorContainer);
        AppHarness.idleUntil(() -> editor.getVisibility() == View.VISIBLE);
        return editor;
    }

    /** Opens the photo source chooser from the add page and picks item (0 Facebook, 1 camera, 2 gallery). */
    private static void source(ProfileEditPhotoActivity photos, int item) throws Exception {
        ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppHarness.idleUntil(() -> visibleOverlay(pager) != null);
        visibleOverlay(pager).performClick();
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static View visibleOverlay(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View o = pager.getChildAt(i).findViewById(R.id.overlay);
            if (o != null && o.getVisibility() == View.VISIBLE) return o;
        }
        return null;
    }

    /** The crop screen the app opens next: OK as the user presses it, its result handed back. */
    private static void crop(Activity caller) throws Exception {
        CropImage crop = AppHarness.next(CropImage.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        AppHarness.returnResult(caller, crop);
    }

    /**
     * The system media provider as far as a camera intent meets it: Android has it scan the file://
     * output of an app targeting an old SDK and hands the camera the content uri it gives back.
     */
    public static class MediaScanner extends ContentProvider {
        private final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(files.get((int) ContentUris.parseId(uri) - 1));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

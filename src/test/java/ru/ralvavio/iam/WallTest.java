package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ralvavio.iam.AppHarness.feedList;
import static ru.ralvavio.iam.AppHarness.find;
import static ru.ralvavio.iam.AppHarness.idleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cooliris.media.CropImage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ralvavio.iam.models.Profile;

/** Posting to my wall (WallAddMessageActivity) and the walls (UserWallActivity). */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    @Test
    public void postToMyWall() throws Exception {
        double lat = 20 + Math.random() * 30, lng = -Math.random() * 100;
        AppHarness.OtherClient ann = new AppHarness.OtherClient(lat + 0.001, lng, "Ann", 1, "1985-03-02");
        AppHarness.OtherClient dave = new AppHarness.OtherClient(lat + 0.45, lng, "Dave", 1, "1985-03-02");
        AppHarness.pastLicence(lat, lng);
        Profile me = AppHarness.activate("Bob", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        View page = AppHarness.eventsPage(events, false).getView();
        idleUntil(() -> page.findViewById(R.id.ibEventsAddMessage) != null);

        // Neither text nor photo: the alert, and nothing is posted.
        WallAddMessageActivity add = openAdd(events, page);
        add.findViewById(R.id.btnDone).performClick();
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(add.getString(R.string.wall_feed_empty_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(add.isFinishing());
        assertTrue(add.findViewById(R.id.btnDone).isEnabled());

        // A photo from the gallery, cropped, and no text.
        add.findViewById(R.id.ibAddPhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        File picture = new File(add.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(AppHarness.jpeg(1200, 900, 0xcc3366));
        }
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        button(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok)).performClick();
        shadowOf(add).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idleUntil(() -> add.findViewById(R.id.vHelpSpacer1).getVisibility() == View.GONE);
        add.findViewById(R.id.btnDone).performClick();
        idleUntil(add::isFinishing);
        JsonObject photoPost = idleFor(ann, me.id, null);
        BufferedImage posted = ImageIO.read(new URL(photoPost.getAsJsonObject("fdata").get("photo").getAsString()));
        assertEquals(960, posted.getWidth());
        assertEquals(960, posted.getHeight());

        // Text only; both posts show in the feed of those near, not of those far.
        String text = "Bob's news " + System.nanoTime();
        WallAddMessageActivity second = openAdd(events, page);
        ((EditText) second.findViewById(R.id.etMessageText)).setText("  " + text + " ");
        second.findViewById(R.id.btnDone).performClick();
        idleUntil(second::isFinishing);
        idleFor(ann, me.id, text);
        assertEquals(null, post(dave, me.id, text));
        assertEquals(null, post(dave, me.id, null));
        assertEquals(2, ann.call("/feed/wall", "id", me.id, "page", "0").getAsJsonObject("response").get("counts").getAsInt());

        // Back in the feed, the post is listed at once.
        shadowOf(events).receiveResult(opened.intent, Activity.RESULT_OK, null);
        ListView list = feedList(page);
        idleUntil(() -> find(list, text) >= 0);
    }

    @Test
    public void walls() throws Exception {
        double lat = -20 - Math.random() * 30, lng = -Math.random() * 100;
        AppHarness.OtherClient ann = new AppHarness.OtherClient(lat + 0.001, lng, "Ann", 1, "1985-03-02");
        String annsFirst = "Ann's first " + System.nanoTime(), annsSecond = "Ann's second " + System.nanoTime();
        ann.post(annsFirst);
        ann.post(annsSecond);
        AppHarness.pastLicence(lat, lng);
        Profile me = AppHarness.activate("Bob", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        String kept = "Bob's kept " + System.nanoTime(), deleted = "Bob's deleted " + System.nanoTime();
        for (String text : new String[]{kept, deleted}) {
            AppHarness.<Boolean>await(cb -> AppHarness.api().addWallMessage(me.id, text, null, null, java.util.Collections.emptyList(), cb));
        }
        idleUntil(() -> wallCount(ann, me.id) == 2);

        // Another user's wall: the posts, no add-message header, and Refresh in the menu.
        UserWallActivity annsWall = wall(ann.id());
        ListView annsList = feedList(annsWall.getWindow().getDecorView());
        idleUntil(() -> find(annsList, annsFirst) >= 0 && find(annsList, annsSecond) >= 0);
        assertEquals(null, annsWall.findViewById(R.id.ibEventsAddMessage));

        // A wall with no posts shows the empty view; Refresh brings what was posted since.
        AppHarness.OtherClient carl = new AppHarness.OtherClient(lat, lng, "Carl", 1, "1985-03-02");
        UserWallActivity carlsWall = wall(carl.id());
        idleUntil(() -> carlsWall.findViewById(R.id.emptyResultContainer).getVisibility() == View.VISIBLE);
        String carlsFirst = "Carl's first " + System.nanoTime();
        carl.post(carlsFirst);
        carlsWall.findViewById(R.id.btnRefresh).performClick();
        ListView carlsList = feedList(carlsWall.getWindow().getDecorView());
        idleUntil(() -> find(carlsList, carlsFirst) >= 0);
        assertEquals(View.GONE, carlsWall.findViewById(R.id.emptyResultContainer).getVisibility());

        // My wall: select a post (trash in the menu, then a tap) and delete it after confirming.
        UserWallActivity myWall = wall(me.id);
        ListView list = feedList(myWall.getWindow().getDecorView());
        idleUntil(() -> find(list, kept) >= 0 && find(list, deleted) >= 0);
        assertTrue(myWall.findViewById(R.id.ibEventsAddMessage) != null);
        AppHarness.clickMenu(myWall, 1);
        View trash = myWall.findViewById(R.id.miDeleteMessages);
        assertEquals(View.GONE, trash.getVisibility());
        AppHarness.tap(list, find(list, deleted));
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(myWall.getString(R.string.delete_wall_feeds_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> find(list, deleted) < 0 && find(list, kept) >= 0);
        idleUntil(() -> wallCount(ann, me.id) == 1);
    }

    private static UserWallActivity wall(String userId) {
        return Robolectric.buildActivity(UserWallActivity.class, new Intent().putExtras(UserWallActivity.getIntentExtras(userId))).setup().get();
    }

    private static int wallCount(AppHarness.OtherClient viewer, String userId) throws Exception {
        return viewer.call("/feed/wall", "id", userId, "page", "0").getAsJsonObject("response").get("counts").getAsInt();
    }

    private ShadowActivity.IntentForResult opened;

    private WallAddMessageActivity openAdd(EventsActivity events, View page) throws Exception {
        page.findViewById(R.id.ibEventsAddMessage).performClick();
        ShadowActivity.IntentForResult started = opened = shadowOf(events).getNextStartedActivityForResult();
        assertEquals(WallAddMessageActivity.class.getName(), started.intent.getComponent().getClassName());
        WallAddMessageActivity add = Robolectric.buildActivity(WallAddMessageActivity.class, started.intent).setup().get();
        idleUntil(() -> ((TextView) add.findViewById(R.id.tvName)).getText().toString().startsWith("Bob"));
        return add;
    }

    /** Waits until the user's nearby feed (1 km) holds a wall post of author with this text (null: with a photo). */
    private static JsonObject idleFor(AppHarness.OtherClient viewer, String author, String text) throws Exception {
        JsonObject[] found = new JsonObject[1];
        idleUntil(() -> (found[0] = post(viewer, author, text)) != null);
        return found[0];
    }

    private static JsonObject post(AppHarness.OtherClient viewer, String author, String text) throws Exception {
        JsonArray feed = viewer.call("/feed/list", "page", "0", "type", "wall", "radius", "1000").getAsJsonArray("response");
        for (JsonElement e : feed) {
            JsonObject f = e.getAsJsonObject(), fdata = f.getAsJsonObject("fdata");
            if (!f.getAsJsonObject("user").get("id").getAsString().equals(author)) continue;
            if (text == null ? fdata.has("photo") : fdata.has("text") && text.equals(fdata.get("text").getAsString())) return f;
        }
        return null;
    }

    static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}

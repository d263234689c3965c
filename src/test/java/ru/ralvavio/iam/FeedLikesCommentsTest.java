package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ralvavio.iam.AppHarness.feedList;
import static ru.ralvavio.iam.AppHarness.find;
import static ru.ralvavio.iam.AppHarness.idleUntil;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.ralvavio.iam.models.CommentItem;
import ru.ralvavio.iam.models.Profile;

/** Likes, comments, and reporting or sharing a post. */
@RunWith(RobolectricTestRunner.class)
public class FeedLikesCommentsTest {

    @Test
    public void likes() throws Exception {
        double lat = 20 + Math.random() * 30, lng = 100 + Math.random() * 50;
        AppHarness.OtherClient ann = new AppHarness.OtherClient(lat + 0.001, lng, "Ann", 1, "1985-03-02");
        String text = "Like me " + System.nanoTime();
        String mid = ann.post(text);
        openFeed(lat, lng, text);

        // My own events cannot be liked.
        Button mine = (Button) AppHarness.row(feed, find(feed, f -> f.user.id.equals(me.id))).findViewById(R.id.btnLike);
        assertFalse(mine.isEnabled());

        Button like = (Button) AppHarness.row(feed, find(feed, text)).findViewById(R.id.btnLike);
        assertEquals("0", like.getText().toString());
        like.performClick();
        idleUntil(() -> "1".equals(like.getText().toString()));
        assertTrue(ShadowToast.getLatestToast() != null);
        idleUntil(() -> likes(ann, mid) == 1);
        assertTrue(notified(ann, "feed_like_notification", me.id, mid));

        like.performClick();
        idleUntil(() -> "0".equals(like.getText().toString()) && like.isEnabled());
        idleUntil(() -> likes(ann, mid) == 0);
    }

    @Test
    public void comments() throws Exception {
        double lat = -20 - Math.random() * 30, lng = 100 + Math.random() * 50;
        AppHarness.OtherClient ann = new AppHarness.OtherClient(lat + 0.001, lng, "Ann", 1, "1985-03-02");
        String text = "Comment me " + System.nanoTime();
        String mid = ann.post(text);
        String annsComment = ann.sendTo(ann.id(), "add_comment", "object_id", mid,
                "object_type", "feed", "comment", JsonParser.parseString("{\"text\":\"Ann was here\"}"));
        openFeed(lat, lng, text);
        Button count = (Button) AppHarness.row(feed, find(feed, text)).findViewById(R.id.btnComments);
        assertEquals("1", count.getText().toString());
        count.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OneFeedActivity post = Robolectric.buildActivity(OneFeedActivity.class, started).setup().get();
        ListView list = ((PullToRefreshListView) post.findViewById(R.id.ptrContainer)).getRefreshableView();
        idleUntil(() -> list.getVisibility() == View.VISIBLE && comment(list, "Ann was here") >= 0);
        Button comments = (Button) post.findViewById(R.id.btnComments);
        assertEquals("1", comments.getText().toString());

        // A blank comment cannot be sent; a comment is sent, listed and counted.
        EditText field = (EditText) post.findViewById(R.id.etNewMessage);
        View send = post.findViewById(R.id.btnSend);
        field.setText("   ");
        assertFalse(send.isEnabled());
        field.setText("Bob was here too");
        assertTrue(send.isEnabled());
        send.performClick();
        idleUntil(() -> comment(list, "Bob was here too") >= 0);
        assertEquals("2", comments.getText().toString());
        idleUntil(() -> serverComments(ann, mid).size() == 2);
        assertTrue(notified(ann, "comment_notification", me.id, mid));

        // In edit mode: my comment deleted, Ann's reported, each after confirming.
        AppHarness.clickMenu(post, 1);
        editAction(post, list, "Bob was here too", R.string.delete_comment_confirmation);
        idleUntil(() -> comment(list, "Bob was here too") < 0);
        assertEquals("1", comments.getText().toString());
        idleUntil(() -> serverComments(ann, mid).equals(java.util.Collections.singletonList("Ann was here")));
        editAction(post, list, "Ann was here", R.string.complain_comment_confirmation);
        idleUntil(() -> AppHarness.server().getComplaints(annsComment).contains(me.id));
        assertTrue(comment(list, "Ann was here") >= 0);
    }

    @Test
    public void reportOrShare() throws Exception {
        double lat = 20 + Math.random() * 30, lng = -100 - Math.random() * 50;
        AppHarness.OtherClient ann = new AppHarness.OtherClient(lat + 0.001, lng, "Ann", 1, "1985-03-02");
        String text = "Report me " + System.nanoTime();
        String mid = ann.post(text);
        openFeed(lat, lng, text);

        // My own post can be shared, not reported.
        WallActionsDialog actions = actions(find(feed, f -> f.user.id.equals(me.id)));
        assertEquals(View.GONE, actions.findViewById(R.id.llWallActionComplain).getVisibility());

        // Share: the text and the post's link go to the chooser.
        actions = actions(find(feed, text));
        actions.findViewById(R.id.llWallActionShare).performClick();
        Intent chooser = shadowOf(actions).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(actions.getString(R.string.wall_share_body, text, mid), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(actions.isFinishing());

        // Report, cancelled first: nothing is sent.
        actions = actions(find(feed, text));
        WallComplainActivity complain = complain(actions);
        complain.findViewById(R.id.btnCancel).performClick();
        assertTrue(complain.isFinishing());
        assertTrue(AppHarness.server().getComplaints(mid).isEmpty());

        // Reported: the complaint reaches the backend and the feed reloads.
        actions = actions(find(feed, text));
        complain = complain(actions);
        complain.findViewById(R.id.btnOk).performClick();
        idleUntil(complain::isFinishing);
        assertEquals(WallActionsDialog.COMPLAIN_ACTION_SENT, shadowOf(complain).getResultCode());
        shadowOf(actions).receiveResult(shadowOf(actions).getNextStartedActivityForResult().intent, shadowOf(complain).getResultCode(), null);
        assertTrue(actions.isFinishing());
        shadowOf(events).receiveResult(opened.intent, shadowOf(actions).getResultCode(), null);
        assertEquals(-1, find(feed, text));
        idleUntil(() -> find(feed, text) >= 0);
        idleUntil(() -> AppHarness.server().getComplaints(mid).equals(java.util.Collections.singleton(me.id)));
    }

    private Profile me;
    private EventsActivity events;
    private ListView feed;
    private ShadowActivity.IntentForResult opened;

    /** Bob, the app's user, at lat,lng opens the events feed and sees the post. */
    private void openFeed(double lat, double lng, String text) throws Exception {
        AppHarness.pastLicence(lat, lng);
        me = AppHarness.activate("Bob", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        feed = feedList(AppHarness.eventsPage(events, false).getView());
        idleUntil(() -> find(feed, text) >= 0);
    }

    /** Taps the row's more-actions button: the actions dialog, once it has loaded the post. */
    private WallActionsDialog actions(int position) throws Exception {
        AppHarness.row(feed, position).findViewById(R.id.ibMoreActions).performClick();
        opened = shadowOf(events).getNextStartedActivityForResult();
        WallActionsDialog actions = Robolectric.buildActivity(WallActionsDialog.class, opened.intent).setup().get();
        idleUntil(() -> actions.findViewById(R.id.llWallActionShare).hasOnClickListeners());
        return actions;
    }

    private static WallComplainActivity complain(WallActionsDialog actions) {
        assertEquals(View.VISIBLE, actions.findViewById(R.id.llWallActionComplain).getVisibility());
        actions.findViewById(R.id.llWallActionComplain).performClick();
        return Robolectric.buildActivity(WallComplainActivity.class, shadowOf(actions).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps the row's delete or complain icon and confirms. */
    private static void editAction(OneFeedActivity post, ListView list, String comment, int confirmation) throws Exception {
        int shown = ShadowAlertDialog.getShownDialogs().size();
        AppHarness.row(list, comment(list, comment)).findViewById(R.id.btnEditAction).performClick();
        idleUntil(() -> ShadowAlertDialog.getShownDialogs().size() > shown);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(post.getString(confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static int comment(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof CommentItem && text.equals(((CommentItem) o).text)) return i;
        }
        return -1;
    }

    /** The texts of the post's comments the backend holds. */
    static List<String> serverComments(AppHarness.OtherClient viewer, String mid) throws Exception {
        List<String> texts = new ArrayList<>();
        for (JsonElement e : viewer.call("/comment/list", "id", mid, "type", "feed").getAsJsonArray("response")) {
            texts.add(e.getAsJsonObject().get("text").getAsString());
        }
        return texts;
    }

    /** The like count the backend gives for the post. */
    static int likes(AppHarness.OtherClient viewer, String mid) throws Exception {
        return viewer.call("/feed/list", "mid", mid).getAsJsonArray("response").get(0).getAsJsonObject()
                .getAsJsonObject("likes").get("count").getAsInt();
    }

    /** Whether the user's messages hold a notification of this type from the user about the post. */
    static boolean notified(AppHarness.OtherClient user, String type, String from, String mid) throws Exception {
        for (JsonElement e : user.call("/messages").getAsJsonObject("response").getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (type.equals(m.get("type").getAsString()) && from.equals(m.get("from").getAsString())
                    && mid.equals(m.getAsJsonObject("feed").get("mid").getAsString())) return true;
        }
        return false;
    }
}

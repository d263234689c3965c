package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ralvavio.iam.services.DataUpdateService;
import ru.ralvavio.iam.AppHarness.OtherClient;

@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

    /** A gift chosen from the catalogue and sent from the chat; a received one viewed, made private, deleted. */
    @Test
    public void gifts() throws Exception {
        String me = AppHarness.signedUp("Max", "1990-05-17", 1, AppHarness.jpeg(40, 30, 0)).id;
        AppHarness.startService(DataUpdateService.class);
        OtherClient ann = new OtherClient(55.75, 37.61, "Ann", 0, "1994-03-02"), bob = new OtherClient(55.75, 37.61, "Bob", 1, "1994-03-02");
        ChatsActivity chats = ChatTest.openChat(ann.id());
        AppHarness.idleUntil(() -> chats.findViewById(R.id.actionGift) != null && chats.findViewById(R.id.actionGift).isShown());

        chats.findViewById(R.id.actionGift).findViewById(R.id.btnAction).performClick();
        GiftChooserActivity chooser = AppHarness.next(GiftChooserActivity.class);
        ViewPager groups = (ViewPager) chooser.findViewById(R.id.pager);
        AppHarness.idleUntil(() -> groups.getAdapter().getCount() == 3);
        assertEquals("flowers", groups.getAdapter().getPageTitle(0));
        GridView grid = (GridView) groups.getChildAt(0).findViewById(R.id.mainContentContainer);
        AppHarness.idleUntil(() -> grid.getCount() == 3);
        shadowOf(grid).performItemClick(0);
        GiftSendActivity send = AppHarness.next(GiftSendActivity.class);
        View sendButton = send.findViewById(R.id.btnSend);
        AppHarness.idleUntil(sendButton::isEnabled);
        ((EditText) send.findViewById(R.id.etComment)).setText("For you");
        sendButton.performClick();
        AppHarness.returnResult(chooser, send);
        AppHarness.returnResult(chats, chooser);
        JsonObject gift = ChatTest.received(ann, "gift").getAsJsonObject("gift");
        assertEquals("rose|For you", gift.get("gift_id").getAsString() + "|" + gift.get("comment").getAsString());
        AppHarness.idleUntil(() -> ChatTest.texts(chats).equals("[For you]"));

        // Ann's gift to me: opened from the chat, made private
        JsonObject cake = new JsonObject();
        cake.addProperty("from", ann.id());
        cake.addProperty("to", me);
        cake.addProperty("gift_id", "cake");
        cake.addProperty("private", 0);
        cake.addProperty("comment", "Sweet");
        ann.sendTo(me, "gift", "gift", cake);
        AppHarness.poll(() -> ChatTest.texts(chats).equals("[For you, Sweet]"));
        ChatTest.tap(chats, 1);
        GiftViewActivity view = AppHarness.next(GiftViewActivity.class);
        AppHarness.idleUntil(() -> view.findViewById(R.id.btnPublicGift).isShown());
        assertEquals("Sweet", ((TextView) view.findViewById(R.id.tvComment)).getText().toString());
        view.findViewById(R.id.btnPublicGift).performClick();
        view.getWindow().getDecorView().findViewById(R.id.btnDone).performClick();
        AppHarness.idleUntil(view::isFinishing);
        assertEquals("[]", gifts(bob, me));
        assertEquals("[cake private]", gifts(ann, me));

        // all my gifts: the cake, opened from there and deleted
        GiftsViewAllActivity mine = allGifts(me, true);
        GridView all = (GridView) mine.findViewById(R.id.gridView);
        AppHarness.idleUntil(() -> all.getCount() == 1);
        assertEquals("1", ((TextView) mine.findViewById(R.id.giftsCount)).getText().toString());
        assertTrue(!mine.findViewById(R.id.btnSendGift).isShown());
        all.getAdapter().getView(0, null, all).findViewById(R.id.ivGift).performClick();
        GiftViewActivity cakeView = AppHarness.next(GiftViewActivity.class);
        AppHarness.idleUntil(() -> cakeView.findViewById(R.id.btnDelete).isShown());
        cakeView.findViewById(R.id.btnDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idleUntil(cakeView::isFinishing);
        assertEquals("[]", gifts(ann, me));
        AppHarness.idleUntil(() -> all.getCount() == 0);

        // all of Ann's gifts: my rose, and a button to send her another
        GiftsViewAllActivity hers = allGifts(ann.id(), false);
        GridView herGrid = (GridView) hers.findViewById(R.id.gridView);
        AppHarness.idleUntil(() -> herGrid.getCount() == 1);
        assertTrue(hers.findViewById(R.id.btnSendGift).isShown());
        assertEquals("[rose]", gifts(bob, ann.id()));
    }

    static GiftsViewAllActivity allGifts(String userId, boolean mine) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftsViewAllActivity.class)
                .putExtras(GiftsViewAllActivity.getIntentExtras(userId, mine));
        return Robolectric.buildActivity(GiftsViewAllActivity.class, intent).setup().get();
    }

    /** The gifts of the user, as the other user's app lists them. */
    static String gifts(OtherClient viewer, String userId) throws Exception {
        StringBuilder s = new StringBuilder();
        for (com.google.gson.JsonElement g : viewer.call("/gifts/list", "id", userId).getAsJsonArray("response")) {
            JsonObject o = g.getAsJsonObject();
            s.append(s.length() > 0 ? ", " : "").append(o.get("gift_id").getAsString()).append(o.get("private").getAsInt() == 1 ? " private" : "");
        }
        return "[" + s + "]";
    }
}

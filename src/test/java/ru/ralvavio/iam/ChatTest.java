package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralvavio.iam.AppHarness.OtherClient;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Conversations: last messages with unread counts, mark read, delete, close, hide, complain. */
    @Test
    public void conversations() throws Exception {
        String me = AppHarness.activatedUser("Max");
        OtherClient ann = new OtherClient("Ann", 0), bob = new OtherClient("Bob", 1);
        ann.send(me, "text", "body", "Hi");
        ann.send(me, "text", "body", "How are you?");
        bob.send(me, "text", "body", "Hello from Bob");

        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.listView);
        AppHarness.poll(() -> list.getCount() == 2);
        assertEquals("Ann|How are you?|2", row(list, "Ann"));
        assertEquals("Bob|Hello from Bob|1", row(list, "Bob"));

        // Bob's chat marked read, then closed, from the list's action mode
        longPress(list, "Bob");
        actionItem(messages, R.id.miMarkAsRead);
        AppHarness.idleUntil(() -> row(list, "Bob").equals("Bob|Hello from Bob|"));
        longPress(list, "Bob");
        actionItem(messages, R.id.miAppMenu);
        AppHarness.appMenu(messages, 0);
        AppHarness.idleUntil(() -> !shown(messages, R.id.miAppMenu));

        // Ann's row opens her chat, read on opening; Bob's closed chat is no page
        shadowOf(list).performItemClick(index(list, "Ann"));
        ChatsActivity chats = AppHarness.next(ChatsActivity.class);
        ViewPager pager = (ViewPager) chats.findViewById(R.id.pager);
        AppHarness.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        assertTrue(pager.getAdapter().getPageTitle(0).toString().startsWith("Ann"));
        AppHarness.idleUntil(() -> row(list, "Ann").equals("Ann|How are you?|"));

        // A complaint with blocking from the chat menu: the chat goes, Ann can no longer write
        shadowOf(chats).clickMenuItem(3);
        ComplainActivity complain = AppHarness.next(ComplainActivity.class);
        ((android.widget.Spinner) complain.findViewById(R.id.spinnerChoices)).setSelection(1);
        ((android.widget.CheckBox) complain.findViewById(R.id.cbBlock)).setChecked(true);
        complain.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(() -> complain.isFinishing() && chats.isFinishing());
        ann.send(me, "text", "body", "Still there?");
        assertTrue(ann.receive().toString().contains("\"chat_error\""));

        // Bob's chat hidden from its menu: the last page, so the screen closes; its messages stay
        shadowOf(list).performItemClick(index(list, "Bob"));
        ChatsActivity bobChat = AppHarness.next(ChatsActivity.class);
        ViewPager bobPager = (ViewPager) bobChat.findViewById(R.id.pager);
        AppHarness.idleUntil(() -> bobPager.getAdapter() != null);
        shadowOf(bobChat).clickMenuItem(4);
        AppHarness.appMenu(bobChat, 2);
        AppHarness.idleUntil(bobChat::isFinishing);
        assertEquals("Bob|Hello from Bob|", row(list, "Bob"));

        // Bob's messages deleted from the list's action mode
        longPress(list, "Bob");
        actionItem(messages, R.id.miDeleteMessage);
        AppHarness.idleUntil(() -> list.getCount() == 0);
    }

    static int index(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (row(list, i).startsWith(name + "|")) return i;
        }
        return -1;
    }

    static String row(ListView list, String name) {
        int i = index(list, name);
        return i < 0 ? "" : row(list, i);
    }

    /** Name (without age), last message and the unread count as a row shows them. */
    static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        TextView n = (TextView) v.findViewById(R.id.tvChatNewMessages);
        return ((TextView) v.findViewById(R.id.tvChatName)).getText().toString().replaceAll(",.*", "") + "|"
                + ((TextView) v.findViewById(R.id.tvChatBody)).getText() + "|" + (n.getVisibility() == View.VISIBLE ? n.getText() : "");
    }

    static void longPress(ListView list, String name) {
        int i = index(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
    }

    static boolean shown(Activity activity, int id) {
        View v = activity.getWindow().getDecorView().findViewById(id);
        return v != null && v.isShown();
    }

    /** Taps the item with the id in the action bar or in an action mode bar. */
    static void actionItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(id).performClick();
    }
}

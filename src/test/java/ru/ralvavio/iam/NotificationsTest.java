package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralvavio.iam.services.DataUpdateService;
import ru.ralvavio.iam.AppHarness.OtherClient;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** A message while no chat is open: the notification with its text and count opens that chat. */
    @Test
    public void newMessageNotification() throws Exception {
        String me = AppHarness.signedUp("Max", "1990-05-17", 1, AppHarness.jpeg(40, 30, 0)).id;
        AppHarness.startService(DataUpdateService.class);
        OtherClient ann = new OtherClient(55.75, 37.61, "Ann", 0, "1994-03-02");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ann.sendTo(me, "text", "body", "Are you free tonight?", "date_create", System.currentTimeMillis() / 1000 - 60);
        AppHarness.poll(() -> shadowOf(manager).getNotification(0) != null);
        Bundle shown = shadowOf(manager).getNotification(0).extras;
        assertEquals("Message from Ann|Are you free tonight?|1", shown.get(Notification.EXTRA_TITLE) + "|"
                + shown.get(Notification.EXTRA_BIG_TEXT) + "|" + shown.get(Notification.EXTRA_INFO_TEXT));
        ann.sendTo(me, "text", "body", "Cinema?");
        AppHarness.poll(() -> "2".equals(String.valueOf(shadowOf(manager).getNotification(0).extras.get(Notification.EXTRA_INFO_TEXT))));
        shown = shadowOf(manager).getNotification(0).extras;
        assertEquals("[Ann:   Cinema?, Ann:   Are you free tonight?]", Arrays.toString(shown.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        // opening it opens Ann's chat, and the notification goes
        shadowOf(manager).getNotification(0).contentIntent.send();
        ChatsActivity chats = AppHarness.next(ChatsActivity.class);
        AppHarness.idleUntil(() -> ChatTest.texts(chats).equals("[Are you free tonight?, Cinema?]"));
        assertNull(shadowOf(manager).getNotification(0));

        // with her chat open, Ann's messages raise none; Bob's do
        ann.sendTo(me, "text", "body", "See you at 8");
        AppHarness.poll(() -> ChatTest.texts(chats).endsWith("See you at 8]"));
        assertNull(shadowOf(manager).getNotification(0));
        OtherClient bob = new OtherClient(55.75, 37.61, "Bob", 1, "1994-03-02");
        bob.sendTo(me, "text", "body", "Hi");
        AppHarness.poll(() -> shadowOf(manager).getNotification(0) != null);
        assertEquals("Message from Bob", shadowOf(manager).getNotification(0).extras.get(Notification.EXTRA_TITLE));
    }
}

package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import ru.ralvavio.iam.services.DataUpdateService;
import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.adaptermodels.ChatAdapterModel;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Conversations: last messages with unread counts, mark read, delete, close, hide, complain. */
    @Test
    public void conversations() throws Exception {
        String me = AppHarness.signedUp("Max", "1990-05-17", 1, AppHarness.jpeg(40, 30, 0)).id;
        AppHarness.startService(DataUpdateService.class);
        OtherClient ann = new OtherClient(55.75, 37.61, "Ann", 0, "1994-03-02"), bob = new OtherClient(55.75, 37.61, "Bob", 1, "1994-03-02");
        ann.sendTo(me, "text", "body", "Hi");
        ann.sendTo(me, "text", "body", "How are you?");
        for (int i = 1; i < 10; i++) bob.sendTo(me, "text", "body", "Bob " + i);
        bob.sendTo(me, "text", "body", "Hello from Bob");

        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.listView);
        AppHarness.poll(() -> list.getCount() == 2);
        assertEquals("Ann|How are you?|2", row(list, "Ann"));
        assertEquals("Bob|Hello from Bob|9+", row(list, "Bob"));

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
        ((Spinner) complain.findViewById(R.id.spinnerChoices)).setSelection(1);
        ((CheckBox) complain.findViewById(R.id.cbBlock)).setChecked(true);
        complain.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(() -> complain.isFinishing() && chats.isFinishing());
        ann.sendTo(me, "text", "body", "Still there?");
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

        // Three more write one after another: the newest (Eve) is the chat's first page, Dan the second
        for (String name : new String[]{"Cid", "Dan", "Eve"}) {
            new OtherClient(55.75, 37.61, name, 1, "1994-03-02").sendTo(me, "text", "body", "Hi");
            AppHarness.poll(() -> index(list, name) >= 0);
        }
        shadowOf(list).performItemClick(index(list, "Eve"));
        ChatsActivity eveChat = AppHarness.next(ChatsActivity.class);
        ViewPager evePager = (ViewPager) eveChat.findViewById(R.id.pager);
        AppHarness.idleUntil(() -> evePager.getAdapter() != null && evePager.getAdapter().getCount() == 3);
        assertEquals(0, evePager.getCurrentItem());

        // Eve's messages deleted from her chat's menu: her neighbour Dan's page shows, not Cid's
        shadowOf(eveChat).clickMenuItem(4);
        AppHarness.appMenu(eveChat, 1);
        AppHarness.idleUntil(() -> evePager.getAdapter().getCount() == 2);
        assertEquals("Dan", evePager.getAdapter().getPageTitle(evePager.getCurrentItem()).toString().replaceAll(",.*", ""));
    }

    /** Text chat: blank text not sent, delivery seen, answers, older history, copy and delete. */
    @Test
    public void textChat() throws Exception {
        String me = AppHarness.signedUp("Max", "1990-05-17", 1, AppHarness.jpeg(40, 30, 0)).id;
        AppHarness.startService(DataUpdateService.class);
        OtherClient ann = new OtherClient(55.75, 37.61, "Ann", 0, "1994-03-02");
        ann.sendTo(me, "text", "body", "Old news", "date_create", String.valueOf(System.currentTimeMillis() / 1000 - 10 * 86400));
        ann.sendTo(me, "text", "body", "Hi Max");
        ChatsActivity chats = openChat(ann.id());
        AppHarness.poll(() -> texts(chats).contains("Hi Max"));
        // only the last day at first; the older history loads from the list's top
        assertTrue(!texts(chats).contains("Old news"));
        ((ListView) chats.findViewById(R.id.lvChat)).setSelection(0);
        chats.findViewById(R.id.btnShowAllMessages).performClick();
        AppHarness.idleUntil(() -> texts(chats).equals("[Old news, Hi Max]"));

        EditText text = (EditText) chats.findViewById(R.id.etNewMessage);
        View send = ((View) text.getParent()).findViewById(R.id.btnSend);
        text.setText("   ");
        assertTrue(!send.isEnabled());
        text.setText("Hello Ann");
        send.performClick();
        AppHarness.idleUntil(() -> texts(chats).equals("[Old news, Hi Max, Hello Ann]"));
        AppHarness.idleUntil(() -> status(chats, "Hello Ann") == R.drawable.chat_status_sent);
        assertEquals("Hello Ann", received(ann, "text").get("body").getAsString());
        AppHarness.poll(() -> status(chats, "Hello Ann") == R.drawable.chat_status_deliveried);
        ann.sendTo(me, "text", "body", "Fine, thanks");
        AppHarness.poll(() -> texts(chats).endsWith("Hello Ann, Fine, thanks]"));

        // copy one message, delete another
        pressMessage(chats, "Fine, thanks");
        actionItem(chats, R.id.miCopyMessage);
        assertEquals("Fine, thanks", ((ClipboardManager) chats.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
        AppHarness.idleUntil(() -> !shown(chats, R.id.miCopyMessage));
        pressMessage(chats, "Hello Ann");
        actionItem(chats, R.id.miDeleteMessages);
        AppHarness.idleUntil(() -> texts(chats).equals("[Old news, Hi Max, Fine, thanks]"));

        // once Ann has blocked me, what I send comes back as an error in place of the message
        ann.call("/ban/report", "id", me, "ban", "1");
        text.setText("Still there?");
        send.performClick();
        AppHarness.poll(() -> texts(chats).endsWith("Fine, thanks, The user has blocked you]"));
    }

    /** Media in the chat: a gallery picture, a camera photo, my location, an audio recording. */
    @Test
    @Config(shadows = DeviceRecorder.class)
    public void mediaChat() throws Exception {
        String me = AppHarness.signedUp("Max", "1990-05-17", 1, AppHarness.jpeg(40, 30, 0)).id;
        AppHarness.startService(DataUpdateService.class);
        OtherClient ann = new OtherClient(55.75, 37.61, "Ann", 0, "1994-03-02");
        ChatsActivity chats = openChat(ann.id());
        AppHarness.idleUntil(() -> chats.findViewById(R.id.actionImage) != null && chats.findViewById(R.id.actionImage).isShown());

        // a picture from the gallery
        chats.findViewById(R.id.actionImage).findViewById(R.id.btnAction).performClick();
        Intent picker = startedIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        Files.write(picture.toPath(), AppHarness.jpeg(1600, 1200, 0));
        shadowOf(chats).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHarness.idleUntil(() -> texts(chats).equals("[image]"));
        JsonObject image = received(ann, "image");
        assertEquals(1280, ImageIO.read(new URL(image.get("src").getAsString())).getWidth());
        AppHarness.idleUntil(() -> preview(chats, 0) == 120);

        // a photo from the camera, which writes it where the app asked
        chats.findViewById(R.id.actionPhoto).findViewById(R.id.btnAction).performClick();
        Intent camera = startedIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(shot.toPath(), AppHarness.jpeg(640, 480, 0));
        shadowOf(chats).receiveResult(camera, Activity.RESULT_OK, null);
        AppHarness.idleUntil(() -> texts(chats).equals("[image, image]") && preview(chats, 1) == 120);
        assertEquals(640, ImageIO.read(new URL(received(ann, "image").get("src").getAsString())).getWidth());
        assertTrue(!shot.exists());

        // my location, as the map screen gets it, then shown there from the message
        chats.findViewById(R.id.actionLocation).findViewById(R.id.btnAction).performClick();
        OnePlaceMapActivity map = AppHarness.next(OnePlaceMapActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TextView status = (TextView) map.findViewById(R.id.tvStatus);
        AppHarness.idleUntil(() -> status.getText().toString().equals(map.getString(R.string.location_updated)));
        map.findViewById(R.id.btnSend).performClick();
        AppHarness.returnResult(chats, map);
        AppHarness.idleUntil(() -> texts(chats).equals("[image, image, location]"));
        assertEquals("55.7558,37.6173", received(ann, "location").get("point").getAsString());
        tap(chats, 2);
        MapView shown = (MapView) AppHarness.next(OnePlaceMapActivity.class).findViewById(R.id.mapView);
        Point centre = shown.getProjection().toPixels(new GeoPoint(55755800, 37617300), null);
        assertTrue(Math.abs(centre.x - shown.getWidth() / 2) <= 1 && Math.abs(centre.y - shown.getHeight() / 2) <= 1);

        // an audio recording, stopped by the app at 60 seconds
        chats.findViewById(R.id.actionAudio).findViewById(R.id.btnAction).performClick();
        View audio = chats.findViewById(R.id.audioFormContainer);
        TextView time = (TextView) audio.findViewById(R.id.tvRecordTime);
        ImageButton record = (ImageButton) audio.findViewById(R.id.btnRecord);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(R.drawable.recording_in_progress_btn, shadowOf(record.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHarness.idleUntil(() -> time.getText().toString().equals("01:00"));
        assertEquals(R.drawable.playback_btn, shadowOf(record.getDrawable()).getCreatedFromResId());
        audio.findViewById(R.id.btnSend).performClick();
        AppHarness.idleUntil(() -> texts(chats).equals("[image, image, location, audio]"));
        JsonObject sound = received(ann, "audio");
        assertEquals(60, sound.get("duration").getAsInt());
        assertEquals(12, new URL(sound.get("src").getAsString()).openStream().readAllBytes().length);
    }

    /**
     * Taps the nth message of the chat until the screen it opens starts: the chat's pages are
     * rebuilt when its users change, and a tap on a page being replaced is lost.
     */
    static void tap(Activity chats, int n) throws Exception {
        AppHarness.idleUntil(() -> {
            View v = message(chats, n);
            if (v == null) return false;
            v = v.findViewById(R.id.contentContainer);
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
    }

    /** The width of the preview shown in the chat's nth message. */
    static int preview(Activity chats, int n) {
        View row = message(chats, n);
        ImageView body = row == null ? null : (ImageView) row.findViewById(R.id.ivBody);
        return body != null && body.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) body.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Waits until the other user's app gets a message of the type sent to it; returns it. */
    static JsonObject received(OtherClient user, String type) throws Exception {
        JsonObject[] found = new JsonObject[1];
        AppHarness.idleUntil(() -> {
            for (JsonElement m : user.receive()) {
                JsonObject o = m.getAsJsonObject();
                if (type.equals(o.get("type").getAsString()) && o.has("to") && user.id().equals(o.get("to").getAsString())) found[0] = o;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next intent the app started, for an app outside it. */
    static Intent startedIntent() throws Exception {
        Intent[] next = new Intent[1];
        AppHarness.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The device's recorder: it writes what it records to the output file and, as Android does,
     * stops by itself at the maximum duration and tells the app's info listener.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @RealObject
        private MediaRecorder recorder;
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
            new Handler(Looper.myLooper()).postDelayed(() -> {
                if (getState() == STATE_RECORDING) {
                    getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                }
            }, getMaxDuration());
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            int recorded = (int) (SystemClock.uptimeMillis() - started);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(recorded, 0));
            try {
                Files.write(new File(getOutputPath()).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Opens the chat with the user as the conversation list does. */
    static ChatsActivity openChat(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatsActivity.class).putExtra("userId", userId);
        return Robolectric.buildActivity(ChatsActivity.class, intent).setup().get();
    }

    /** The rows of the chat's messages with their types (none while its page is being rebuilt). */
    static Map<View, String> messages(Activity chats) {
        ListView chat = (ListView) chats.findViewById(R.id.lvChat);
        Map<View, String> rows = new LinkedHashMap<>();
        for (int i = 0; chat != null && i < chat.getAdapter().getCount(); i++) {
            Object item = chat.getAdapter().getItem(i);
            if (item instanceof ChatAdapterModel && ((ChatAdapterModel) item).message != null) {
                rows.put(chat.getAdapter().getView(i, null, chat), ((ChatAdapterModel) item).message.type);
            }
        }
        return rows;
    }

    static View message(Activity chats, int n) {
        List<View> rows = new ArrayList<>(messages(chats).keySet());
        return rows.size() > n ? rows.get(n) : null;
    }

    /** The row of the chat message with the text, or null. */
    static View message(Activity chats, String text) {
        for (View v : messages(chats).keySet()) {
            TextView body = (TextView) v.findViewById(R.id.tvBody);
            if (body != null && body.getText().toString().equals(text)) return v;
        }
        return null;
    }

    /** The delivery status icon of my message with the text. */
    static int status(Activity chats, String text) {
        View row = message(chats, text);
        return row == null ? 0 : shadowOf(((TextView) row.findViewById(R.id.tvDate)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    static void pressMessage(Activity chats, String text) {
        message(chats, text).findViewById(R.id.tvBody).performLongClick();
    }

    /** The texts of the chat's messages (their types where they have none), as a list. */
    static String texts(Activity chats) {
        List<String> texts = new ArrayList<>();
        messages(chats).forEach((v, type) -> {
            TextView body = (TextView) v.findViewById(R.id.tvBody);
            texts.add(body != null ? body.getText().toString() : type);
        });
        return texts.toString();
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

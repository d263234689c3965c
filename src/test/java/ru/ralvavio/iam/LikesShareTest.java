package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.adaptermodels.ShareAdapterModel;
import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.ChooserDialogFragment;

/** Jobs 9 and 10: who liked a photo or a post; sharing a profile into a chat and outside the app. */
@RunWith(RobolectricTestRunner.class)
public class LikesShareTest {

    @Test
    public void whoLikedMyPhotoAndSomeonesPost() throws Exception {
        Profile anna = AppHarness.signedUp("Anna", "1990-05-17", 0, AppHarness.jpeg(64, 64, 0));
        OtherClient boris = new OtherClient(55.75, 37.61, "Boris", 1, "1988-03-02");
        OtherClient clara = new OtherClient(55.76, 37.62, "Clara", 1, "1988-03-02");
        String photo = anna.photos[0].url.substring(anna.photos[0].url.lastIndexOf('/') + 1);
        String post = UUID.randomUUID().toString();
        boris.call("/messages", "message[0]", "{\"type\":\"add_feed\",\"uid\":\"" + post + "\",\"user_id\":\"" + boris.id()
                + "\",\"feed\":{\"text\":\"On the summit\"}}");
        like(boris, anna.id, photo, "profile_photo");
        like(clara, anna.id, photo, "profile_photo");
        like(clara, boris.id(), post, "feed");
        AppHarness.pollMessages();
        // the poll reloads my profile, which the photo screen reads once, after it has answered
        AppHarness.idleUntil(() -> AppHarness.<Profile>await(cb -> AppHarness.api().getMyProfile(cb)).result.photos[0].likes.count == 2);

        // my photo, in my photo screen
        ProfileEditPhotoActivity photos = Robolectric.buildActivity(ProfileEditPhotoActivity.class).setup().get();
        AppHarness.idleUntil(() -> photos.findViewById(R.id.ibShowLikers) != null
                && photos.findViewById(R.id.ibShowLikers).getVisibility() == View.VISIBLE);
        photos.findViewById(R.id.ibShowLikers).performClick();
        assertLikers(AppHarness.next(UsersLikedActivity.class), boris.id(), clara.id());

        // Boris's post, on his profile's wall
        OneUserActivity profile = AppHarness.profile("Boris", boris.id());
        ViewGroup wall = (ViewGroup) profile.findViewById(R.id.llWallItemsContainer);
        AppHarness.idleUntil(() -> wall.getChildCount() > 0 && "On the summit".equals(AppHarness.text(wall.getChildAt(0).findViewById(R.id.tvBody))));
        wall.getChildAt(0).findViewById(R.id.ibShowLikers).performClick();
        assertLikers(AppHarness.next(UsersLikedActivity.class), clara.id());
    }

    @Test
    public void shareAProfileIntoAChatAndOutside() throws Exception {
        Profile anna = AppHarness.signedUp("Anna", "1990-05-17", 0, AppHarness.jpeg(64, 64, 0));
        OtherClient boris = new OtherClient(55.75, 37.61, "Boris", 1, "1988-03-02");
        OtherClient clara = new OtherClient(55.76, 37.62, "Clara", 1, "1988-03-02");
        boris.call("/messages", "message[0]", "{\"type\":\"text\",\"uid\":\"" + UUID.randomUUID() + "\",\"to\":\"" + anna.id
                + "\",\"body\":\"Hi Anna\"}");
        AppHarness.pollMessages();
        OneUserActivity profile = AppHarness.profile("Clara", clara.id());

        choose(profile, 0);
        ShareToChatActivity chats = AppHarness.next(ShareToChatActivity.class);
        ListView list = (ListView) chats.findViewById(R.id.listView);
        AppHarness.idleUntil(() -> list.getCount() == 2);
        assertEquals(chats.getString(R.string.share_to_chat_open_chats), ((ShareAdapterModel) list.getItemAtPosition(0)).header);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        ShareContactConfirmationActivity confirm = AppHarness.next(ShareContactConfirmationActivity.class);
        assertTrue(AppHarness.text(confirm.findViewById(R.id.tvRecipient)).startsWith(confirm.getString(R.string.share_contact_confirmation_recipient, "Boris")
                .replace("?", "")));
        AppHarness.idleUntil(() -> AppHarness.text(confirm.findViewById(R.id.tvName)).startsWith("Clara"));
        confirm.findViewById(R.id.btnSend).performClick();
        assertEquals(boris.id(), AppHarness.next(ChatsActivity.class).getIntent().getStringExtra("userId"));
        AppHarness.idleUntil(() -> contactFor(boris, clara.id()) != null);
        assertEquals(anna.id, contactFor(boris, clara.id()).get("from").getAsString());

        choose(profile, 1);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(profile.getString(R.string.share_contact_body, clara.id()), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void like(OtherClient who, String owner, String object, String type) throws Exception {
        who.call("/messages", "message[0]", "{\"type\":\"like\",\"uid\":\"" + UUID.randomUUID() + "\",\"to\":\"" + owner
                + "\",\"object_id\":\"" + object + "\",\"like_type\":\"" + type + "\"}");
    }

    private static void assertLikers(UsersLikedActivity liked, String... ids) throws Exception {
        assertEquals(liked.getString(R.string.users_liked_counter, ids.length).toUpperCase(), AppHarness.text(liked.findViewById(R.id.tvCounter)));
        GridView grid = (GridView) liked.findViewById(R.id.mainContentContainer);
        Set<String> shown = new HashSet<>();
        AppHarness.idleUntil(() -> {
            shown.clear();
            for (int i = 0; i < grid.getCount(); i++) {
                UsersAdapterModel m = (UsersAdapterModel) grid.getItemAtPosition(i);
                if (m.user != null) {
                    shown.add(m.user.id);
                }
            }
            return shown.size() == ids.length;
        });
        assertEquals(new HashSet<>(Arrays.asList(ids)), shown);
    }

    /** Share in the profile's action bar, then the chosen way of sharing. */
    private static void choose(OneUserActivity profile, int way) throws Exception {
        shadowOf(profile).clickMenuItem(1);
        ChooserDialogFragment[] chooser = new ChooserDialogFragment[1];
        AppHarness.idleUntil(() -> {
            for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
                if (f instanceof ChooserDialogFragment && f.getView() != null) {
                    chooser[0] = (ChooserDialogFragment) f;
                    return true;
                }
            }
            return false;
        });
        ListView ways = (ListView) chooser[0].getView().findViewById(R.id.listView);
        ways.performItemClick(ways.getAdapter().getView(way, null, ways), way, way);
        AppHarness.idleUntil(() -> chooser[0].getDialog() == null);
    }

    /** The contact message about the given user that the other client has received, if any. */
    private static JsonObject contactFor(OtherClient who, String contactId) throws Exception {
        for (JsonElement e : who.call("/messages").getAsJsonObject("response").getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if ("contact".equals(m.get("type").getAsString()) && contactId.equals(m.get("user_id").getAsString())) {
                return m;
            }
        }
        return null;
    }

}

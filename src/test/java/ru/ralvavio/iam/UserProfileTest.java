package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.Profile;

/** Jobs 4 (a user's profile) and 5 (friends). */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Test
    public void profilesPagedWithPhotosSharedInterestsWallAndGifts() throws Exception {
        AppHarness.pastLicence(60.0, 30.0);
        Profile me = AppHarness.activate("Ivan", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        AppHarness.<Boolean>await(cb -> AppHarness.api().addInterests(Arrays.asList("theremin"), cb));
        OtherClient anna = new OtherClient(60.001, 30.0, "Anna", 0, "1995-01-01");
        OtherClient boris = new OtherClient(60.002, 30.0, "Boris", 1, "1992-01-01");
        anna.call("/interest/add", "interest[0]", "theremin", "interest[1]", "chess");
        boris.call("/interest/add", "interest[0]", "theremin");
        upload(anna);
        upload(anna);
        anna.call("/messages", "message[0]", "{\"type\":\"add_feed\",\"uid\":\"" + UUID.randomUUID()
                + "\",\"feed\":{\"text\":\"Off to the concert\"}}");
        boris.call("/messages", "message[0]", "{\"type\":\"gift\",\"uid\":\"" + UUID.randomUUID() + "\",\"to\":\"" + anna.id()
                + "\",\"gift\":{\"gift_id\":\"rose\",\"comment\":\"For you\",\"private\":0}}");

        // as from a row of faces: Anna's page, then Boris's
        OneUserActivity profiles = profiles(anna.id(), boris.id());
        AppHarness.idleUntil(() -> text(page(profiles, anna.id()), R.id.tvNameAndAge).startsWith("Anna, ")
                && page(profiles, anna.id()).findViewById(R.id.flWall).getVisibility() == View.VISIBLE);
        View annasPage = page(profiles, anna.id());
        assertEquals(text(annasPage, R.id.tvNameAndAge), profiles.getSupportActionBar().getTitle());
        assertEquals("2", text(annasPage, R.id.btCamera));
        assertEquals("Off to the concert", text(annasPage, R.id.tvBody));
        assertEquals(String.format(profiles.getString(R.string.interests_matched), 1, 2), text(annasPage, R.id.tvInterestsMatch));
        ((ViewPager) profiles.findViewById(R.id.pager)).setCurrentItem(1);
        AppHarness.idleUntil(() -> String.valueOf(profiles.getSupportActionBar().getTitle()).startsWith("Boris, "));

        // her photos: like one, and take the like back
        annasPage.findViewById(R.id.ivPhoto).performClick();
        OneUserPhotosActivity photos = AppHarness.next(OneUserPhotosActivity.class);
        AppHarness.idleUntil(() -> photos.findViewById(R.id.btnLike) != null && photos.findViewById(R.id.btnLike).isEnabled());
        assertEquals(photos.getString(R.string.one_user_photos_label_with_counter, 1, 2), photos.getSupportActionBar().getTitle());
        assertNotEquals(View.VISIBLE, photos.findViewById(R.id.ibShowLikers).getVisibility());
        photos.findViewById(R.id.btnLike).performClick();
        AppHarness.idleUntil(() -> "1".equals(((TextView) photos.findViewById(R.id.btnLike)).getText().toString()));
        // liked: who liked it can now be opened
        assertEquals(View.VISIBLE, photos.findViewById(R.id.ibShowLikers).getVisibility());
        AppHarness.idleUntil(() -> likes(boris, anna).contains(me.id));
        AppHarness.idleUntil(() -> photos.findViewById(R.id.btnLike).isEnabled());
        photos.findViewById(R.id.btnLike).performClick();
        AppHarness.idleUntil(() -> "0".equals(((TextView) photos.findViewById(R.id.btnLike)).getText().toString()));
        assertNotEquals(View.VISIBLE, photos.findViewById(R.id.ibShowLikers).getVisibility());
        AppHarness.idleUntil(() -> likes(boris, anna).equals("[]"));

        // a shared interest: who else has it
        ((ViewGroup) annasPage.findViewById(R.id.interestsContainer)).getChildAt(0).performClick();
        UsersActivity theremin = AppHarness.next(UsersActivity.class);
        GridView grid = (GridView) theremin.findViewById(R.id.gridView);
        AppHarness.idleUntil(() -> PeopleSearchTest.users(grid).size() == 2);
        assertEquals(Arrays.asList("Anna", "Boris"), Arrays.asList(PeopleSearchTest.users(grid).get(0).name, PeopleSearchTest.users(grid).get(1).name));

        // her wall, and her gifts
        annasPage.findViewById(R.id.flWall).performClick();
        Intent wall = shadowOf(profiles).getNextStartedActivity();
        assertEquals(UserWallActivity.class.getName(), wall.getComponent().getClassName());
        assertTrue(wall.getExtras().toString().contains(anna.id()));
        annasPage.findViewById(R.id.btnGifts).performClick();
        GiftsViewAllActivity gifts = AppHarness.next(GiftsViewAllActivity.class);
        AppHarness.idleUntil(() -> "1".equals(((TextView) gifts.findViewById(R.id.giftsCount)).getText().toString()));
    }

    @Test
    public void profileFromALinkAlsoBeforeTheAppFirstStarted() throws Exception {
        Prefs.addFloatProperty("loc_latitude", 61.0f);
        Prefs.addFloatProperty("loc_longitude", 31.0f);
        OtherClient alla = new OtherClient(61.001, 31.0, "Alla", 0, "1993-01-01");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/users/" + alla.id()));
        assertEquals(OneUserActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // not started before: the app starts first, and the dashboard then opens her profile, once
        AppHarness.waitForDatabase();
        assertTrue(Robolectric.buildActivity(OneUserActivity.class, link).setup().get().isFinishing());
        AppHarness.next(SplashActivity.class);
        AppHarness.next(LicenseAgreementActivity.class).findViewById(R.id.btAccept).performClick();
        AppHarness.next(FirstAuthActivity.class);
        AppHarness.activate("Petr", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHarness.next(DashboardActivity.class);
        OneUserActivity shared = AppHarness.next(OneUserActivity.class);
        AppHarness.idleUntil(() -> text(page(shared, alla.id()), R.id.tvNameAndAge).startsWith("Alla, "));
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());

        // started before: the link opens her profile at once
        OneUserActivity direct = Robolectric.buildActivity(OneUserActivity.class, link).setup().get();
        AppHarness.idleUntil(() -> text(page(direct, alla.id()), R.id.tvNameAndAge).startsWith("Alla, "));
    }

    @Test
    public void friendsAddedOnBothSidesThenRemovedAndInvitedWhenNone() throws Exception {
        AppHarness.pastLicence(62.0, 32.0);
        Profile me = AppHarness.activate("Oleg", "1990-05-17", 1, AppHarness.jpeg(64, 64, 0));
        OtherClient olga = new OtherClient(62.001, 32.0, "Olga", 0, "1994-01-01");

        // no friends yet: the list offers to invite some
        UsersActivity friends = friendsList();
        AppHarness.idleUntil(() -> friends.findViewById(R.id.rlShareFriendImgContainer).getVisibility() == View.VISIBLE);
        friends.findViewById(R.id.btShareFriendsLabel).performClick();
        AppHarness.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(friends.getString(R.string.share_body, me.id), invite.getStringExtra(Intent.EXTRA_TEXT));

        // Olga has added me; I add her on her profile, and we are friends on both sides
        olga.call("/mutual/add", "id", me.id);
        OneUserActivity profile = profiles(olga.id());
        AppHarness.idleUntil(() -> page(profile, olga.id()).findViewById(R.id.ibMutual).getVisibility() == View.VISIBLE);
        View add = page(profile, olga.id()).findViewById(R.id.ibMutual);
        add.performClick();
        AppHarness.idleUntil(() -> background(add) == R.drawable.user_mutual_imagebutton_offer_on);
        assertEquals(1, mutual(olga, me.id));
        AppHarness.pollMessages();
        AppHarness.idleUntil(() -> background(add) == R.drawable.user_mutual_imagebutton_friendship_on);
        UsersActivity mutual = friendsList();
        AppHarness.idleUntil(() -> text(mutual.findViewById(R.id.lvMutualFriends), R.id.tvHeader).equals(mutual.getString(R.string.mutual_likes)));
        ((View) mutual.findViewById(R.id.ivAvatar).getParent()).performClick();
        assertEquals(olga.id(), shadowOf(mutual).getNextStartedActivity().getStringExtra("userId"));

        // removed again: she still likes me, I no longer have her
        add.performClick();
        AppHarness.idleUntil(() -> mutual(olga, me.id) == 0);
        AppHarness.idleUntil(() -> background(add) == R.drawable.user_mutual_imagebutton_offer_off);
        UsersActivity none = friendsList();
        AppHarness.idleUntil(() -> none.findViewById(R.id.rlShareFriendImgContainer).getVisibility() == View.VISIBLE);
    }

    /** The profiles of these users, opened at the first as a row of faces opens them. */
    private static OneUserActivity profiles(String... ids) {
        return Robolectric.buildActivity(OneUserActivity.class, new Intent(RuntimeEnvironment.getApplication(), OneUserActivity.class)
                .putExtra("userId", ids[0]).putExtra("ids", new ArrayList<>(Arrays.asList(ids)))).setup().get();
    }

    private static UsersActivity friendsList() {
        return Robolectric.buildActivity(UsersActivity.class,
                UsersActivity.getStartIntent(RuntimeEnvironment.getApplication(), UsersMutualFragment.class)).setup().get();
    }

    /** The status of the friend in the user's own list on the server: 0 offered, 1 mutual, -1 none. */
    private static int mutual(OtherClient user, String friend) throws Exception {
        for (JsonElement e : user.call("/user/my").getAsJsonObject("response").getAsJsonObject("profile")
                .getAsJsonObject("private").getAsJsonArray("mutual_users")) {
            if (friend.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject().get("status").getAsInt();
        }
        return -1;
    }

    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Who liked the other user's first photo, as a third user is told by /user/list. */
    private static String likes(OtherClient asker, OtherClient owner) throws Exception {
        return asker.call("/user/list", "id", owner.id()).getAsJsonArray("response").get(0).getAsJsonObject().getAsJsonObject("profile")
                .getAsJsonArray("photos").get(0).getAsJsonObject().getAsJsonObject("likes").getAsJsonArray("users").toString();
    }

    /** The page of the pager showing that user. */
    private static View page(OneUserActivity profiles, String userId) {
        for (Fragment f : profiles.getSupportFragmentManager().getFragments()) {
            if (f instanceof OneUserFragment && userId.equals(f.getArguments().getString("userId"))) return f.getView();
        }
        return null;
    }

    private static String text(View root, int id) {
        View v = root == null ? null : root.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** A profile photo of the other user, uploaded as its client does (multipart /img/save). */
    private static void upload(OtherClient who) throws Exception {
        String b = "----" + UUID.randomUUID();
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + AppHarness.server().getMasterAddress() + "/v2/img/save").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"client_id\"\r\n\r\n" + who.clientId + "\r\n--" + b
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(AppHarness.jpeg(64, 64, 0));
            out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }
}

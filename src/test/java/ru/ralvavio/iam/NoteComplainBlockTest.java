package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamToastImage;

/** Jobs 7 and 8: a private note about a user; complaining about, blocking and unblocking one. */
@RunWith(RobolectricTestRunner.class)
public class NoteComplainBlockTest {

    @Test
    public void noteOfAtMost200Characters() throws Exception {
        AppHarness.signedUp("Anna", "1990-05-17", 0, AppHarness.jpeg(64, 64, 0));
        OtherClient boris = new OtherClient(55.75, 37.61, "Boris", 1, "1988-03-02");
        OneUserActivity profile = AppHarness.profile("Boris", boris.id());
        profile.findViewById(R.id.notesText).performClick();
        EditNoteActivity edit = AppHarness.next(EditNoteActivity.class);
        EditText text = (EditText) edit.findViewById(R.id.etText);

        text.setText(repeat('a', 201));
        edit.findViewById(R.id.btnOk).performClick();
        assertEquals(edit.getString(R.string.note_length_constraints), alert());
        assertFalse(edit.isFinishing());
        assertEquals(0, OtherClient.app().call("/note/list").getAsJsonArray("response").size());

        String note = "Met at the climbing wall. " + repeat('x', 174);
        text.setText(note);
        edit.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JsonObject saved = OtherClient.app().call("/note/list").getAsJsonArray("response").get(0).getAsJsonObject();
        assertEquals(boris.id(), saved.get("id").getAsString());
        assertEquals(note, saved.get("note").getAsString());
        AppHarness.idleUntil(() -> note.equals(AppHarness.text(profile.findViewById(R.id.notesText))));
    }

    @Test
    public void complainWithAReasonOfFourCharactersOrMore() throws Exception {
        String anna = AppHarness.signedUp("Anna", "1990-05-17", 0, AppHarness.jpeg(64, 64, 0)).id;
        OtherClient boris = new OtherClient(55.75, 37.61, "Boris", 1, "1988-03-02");
        AppHarness.profile("Boris", boris.id()).findViewById(R.id.btComplain).performClick();
        ComplainActivity complain = AppHarness.next(ComplainActivity.class);
        Spinner reasons = (Spinner) complain.findViewById(R.id.spinnerChoices);
        EditText text = (EditText) complain.findViewById(R.id.etText);

        complain.findViewById(R.id.btnOk).performClick();
        assertEquals(complain.getString(R.string.choose_block_reason), alert());

        reasons.setSelection(reasons.getCount() - 1);
        AppHarness.idleUntil(() -> text.getVisibility() == View.VISIBLE);
        text.setText("bad");
        complain.findViewById(R.id.btnOk).performClick();
        assertEquals(complain.getString(R.string.complain_min_message_length), alert());

        text.setText("Scam");
        complain.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(complain::isFinishing);
        assertTrue(ShadowToast.getLatestToast() instanceof IamToastImage);
        List<JsonObject> all = AppHarness.server().getComplaints();
        JsonObject last = all.get(all.size() - 1);
        assertEquals(Arrays.asList(anna, boris.id(), "Scam", false), Arrays.asList(last.get("from").getAsString(),
                last.get("user").getAsString(), last.get("reason").getAsString(), last.get("ban").getAsBoolean()));
    }

    @Test
    public void blockFromTheProfileMenuThenUnblockAll() throws Exception {
        Profile anna = AppHarness.signedUp("Anna", "1990-05-17", 0, AppHarness.jpeg(64, 64, 0));
        OtherClient boris = new OtherClient(55.75, 37.61, "Boris", 1, "1988-03-02");
        OtherClient clara = new OtherClient(55.76, 37.62, "Clara", 1, "1988-03-02");
        String borisId = boris.id();
        boris.call("/messages", "message[0]", "{\"type\":\"text\",\"uid\":\"" + UUID.randomUUID() + "\",\"to\":\"" + anna.id
                + "\",\"body\":\"Hi Anna\"}");
        AppHarness.pollMessages();
        assertTrue(chatPartners().contains(borisId));
        assertTrue(search(boris).contains(anna.id));

        OneUserActivity profile = AppHarness.profile("Boris", borisId, clara.id());
        // the menu opens once the profile page has its user and the app its own profile
        AppHarness.idleUntil(() -> shadowOf(profile).clickMenuItem(2)
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AppMenuActivity menu = AppHarness.next(AppMenuActivity.class);
        ListView items = (ListView) menu.findViewById(R.id.listView);
        assertEquals(3, items.getCount());
        View block = items.getAdapter().getView(2, null, items);
        assertEquals(menu.getString(R.string.block_user), AppHarness.text(block.findViewById(R.id.tvName)));
        items.performItemClick(block, 2, 2);
        assertTrue(menu.isFinishing());
        shadowOf(profile).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        BlockActivity confirm = AppHarness.next(BlockActivity.class);
        confirm.findViewById(R.id.btnOk).performClick();
        AppHarness.idleUntil(confirm::isFinishing);
        OneUserActivity rest = AppHarness.next(OneUserActivity.class);
        assertEquals(Arrays.asList(clara.id()), rest.getIntent().getSerializableExtra("ids"));
        assertFalse(chatPartners().contains(borisId));
        assertTrue(OtherClient.app().call("/user/my").toString().contains("\"ban_users\":[\"" + borisId + "\"]"));
        assertFalse(search(boris).contains(anna.id));

        PrefsAccountManagementActivity prefs = Robolectric.buildActivity(PrefsAccountManagementActivity.class).setup().get();
        AppHarness.idleUntil(() -> AppHarness.withText(prefs.getWindow().getDecorView(), prefs.getString(R.string.prefs_unblock_all_users)) != null);
        AppHarness.withText(prefs.getWindow().getDecorView(), prefs.getString(R.string.prefs_unblock_all_users)).performClick();
        AppHarness.idleUntil(() -> prefs.getString(R.string.prefs_unblock_all_users_confirmation).equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idleUntil(() -> prefs.getString(R.string.prefs_users_unblocked).equals(alert()));
        assertTrue(search(boris).contains(anna.id));
    }

    private static List<String> chatPartners() throws Exception {
        List<String> ids = new ArrayList<>();
        for (User u : AppHarness.<List<User>>await(cb -> AppHarness.api().getChatsList(cb)).result) {
            ids.add(u.id);
        }
        return ids;
    }

    /** All the pages of who's search, up to the empty page. */
    private static String search(OtherClient who) throws Exception {
        StringBuilder all = new StringBuilder();
        for (int page = 0; all.length() == 0 || !all.toString().endsWith("[]"); page++) {
            all.append(who.call("/search", "page", String.valueOf(page)).get("response"));
        }
        return all.toString();
    }

    /** The message of the alert on screen, once the main looper has run. */
    private static String alert() throws Exception {
        AppHarness.idleUntil(() -> true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }


    private static String repeat(char c, int n) {
        char[] a = new char[n];
        Arrays.fill(a, c);
        return new String(a);
    }
}

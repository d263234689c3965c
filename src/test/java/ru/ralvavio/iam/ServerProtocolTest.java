package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ralvavio.iam.AppHarness.api;
import static ru.ralvavio.iam.AppHarness.await;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.ralvavio.iam.AppHarness.OtherClient;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.PaginatedSearchResult;
import ru.ralvavio.iam.dbmodels.MediaFile;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.User;

/**
 * The rules the client rests on, through the app's own Api (ApiImpl over ServerApiImpl and
 * ServerApiInternalImpl) against the backend replacement: the status codes it handles, chat
 * messages sent again until echoed by uid, and the end of paging.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerProtocolTest {

    @Test
    public void codesWithTextsShowThemInADialog() throws Exception {
        FirstAuthActivity screen = AppHarness.acceptLicence();
        Api api = api();
        String node = Prefs.getStringProperty("CURRENT_NODE");
        Object[][] cases = {{404, "This user has left", "This user has left"}, {404, "", null},
                {1010, "", screen.getString(R.string.server_code_1010)}, {1011, "", screen.getString(R.string.server_code_1011)},
                {1012, "", screen.getString(R.string.server_code_1012)}};
        for (Object[] c : cases) {
            Prefs.addStringProperty("CURRENT_NODE", node);
            answerWith(api, (Integer) c[0], (String) c[1]);
            Dialog before = ShadowDialog.getLatestDialog();
            ApiResult<Boolean> res = await((ApiCallback<Boolean> cb) -> api.addInterests(List.of("chess"), new ApiCallbackWithCodesProcessing<Boolean>(screen) {
                @Override
                public void callback(ApiResult<Boolean> result) {
                    super.callback(result);
                    cb.callback(result);
                }
            }));
            assertEquals(c[0], res.serverResponseCode);
            assertNull(res.result);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (c[2] == null) {
                assertEquals(before, dialog);
            } else {
                assertTrue(dialog.isShowing());
                assertEquals(c[2], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                dialog.dismiss();
            }
        }
    }

    @Test
    public void anUnknownCodeFindsAWorkingNodeAndSendsAgain() throws Exception {
        AppHarness.acceptLicence();
        Api api = api();
        String node = Prefs.getStringProperty("CURRENT_NODE");
        answerWith(api, 500, "");
        String interest = "kites" + System.nanoTime();
        ApiResult<Boolean> res = await((ApiCallback<Boolean> cb) -> api.addInterests(List.of(interest), cb));
        assertTrue(res.result);
        assertEquals(node, Prefs.getStringProperty("CURRENT_NODE"));
        JsonElement me = new OtherClient(0, 0).call("/user/list", "id", ProfileModel.getProfile().id).getAsJsonArray("response").get(0);
        assertTrue(me.getAsJsonObject().getAsJsonObject("profile").getAsJsonArray("interests").toString().contains(interest));
    }

    @Test
    public void aChatMessageIsSentAgainUntilTheBackendEchoesItsUid() throws Exception {
        AppHarness.acceptLicence();
        Api api = api();
        OtherClient anna = new OtherClient(55.75, 37.62);
        anna.call("/user/save", "name", "Anna", "sex", "0", "birthday", "1990-05-01");
        String annaId = anna.call("/user/my").getAsJsonObject("response").get("id").getAsString();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        MessageModel message = await((ApiCallback<MessageModel> cb) -> api.addTextMessage(annaId, "Hello", cb)).result;
        shadowOf(cm).setActiveNetworkInfo(null);
        await(api::sendMessages);
        assertEquals(0, App.activeRecordBase.findByID(MessageModel.class, message.getID()).delivery_status);
        assertEquals(0, received(anna, message.uid));

        shadowOf(cm).setActiveNetworkInfo(network);
        await(api::sendMessages);
        assertEquals(1, App.activeRecordBase.findByID(MessageModel.class, message.getID()).delivery_status);
        assertEquals(1, received(anna, message.uid));
    }

    @Test
    public void interestSearchPagesEndOnAnEmptyPage() throws Exception {
        AppHarness.acceptLicence();
        Api api = api();
        String interest = "kites" + System.nanoTime();
        for (int i = 0; i < 31; i++) {
            OtherClient u = new OtherClient(10, 10 + i / 100.0);
            u.call("/user/save", "name", "Kiter " + i, "sex", "1", "birthday", "1990-05-01");
            u.call("/interest/add", "interest[0]", interest);
        }
        List<String> wanted = Collections.singletonList(interest);
        assertEquals(30, page(api, wanted, 0, false).items.size());
        PaginatedSearchResult<User> last = page(api, wanted, 1, true);
        assertEquals(1, last.items.size());
        assertTrue(page(api, wanted, 2, true).items.isEmpty());

        // without the backend, page 1 comes from what the pages stored
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        PaginatedSearchResult<User> cached = page(api, wanted, 1, false);
        assertFalse(cached.pageFromServer);
        assertEquals(1, cached.items.size());
        assertEquals(last.items.get(0).id, cached.items.get(0).id);
    }

    private static PaginatedSearchResult<User> page(Api api, List<String> interests, int page, boolean lastFromServer) throws Exception {
        return await((ApiCallback<PaginatedSearchResult<User>> cb) -> api.getInterestsUsers(interests, page, lastFromServer, cb)).result;
    }

    /** How many of the messages the other client has got carry this uid. */
    private static int received(OtherClient client, String uid) throws Exception {
        int n = 0;
        for (JsonElement m : client.call("/messages").getAsJsonObject("response").getAsJsonArray("messages")) {
            if (uid.equals(m.getAsJsonObject().get("uid").getAsString())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Points the app's node at a file on the backend that holds a status answer, as a node that
     * answers with that code would: the file is uploaded as chat media through the app's own Api.
     */
    private static void answerWith(Api api, int code, String msg) throws Exception {
        byte[] body = ("{\"status\":{\"code\":" + code + ",\"msg\":\"" + msg + "\"}}").getBytes(StandardCharsets.UTF_8);
        MediaFile file = await((ApiCallback<MediaFile> cb) -> api.saveMediaImage(new ByteArrayInputStream(body), "json", cb)).result;
        Prefs.addStringProperty("CURRENT_NODE", file.url + "?");
    }
}

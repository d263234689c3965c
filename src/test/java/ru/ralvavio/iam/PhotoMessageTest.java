package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import ru.ralvavio.iam.services.DataUpdateService;
import ru.ralvavio.iam.AppHarness.OtherClient;

@RunWith(RobolectricTestRunner.class)
public class PhotoMessageTest {

    /** A received picture opened full size, downloaded into the app's media, then saved to the gallery. */
    @Test
    public void viewAndSave() throws Exception {
        String me = AppHarness.signedUp("Max", "1990-05-17", 1, AppHarness.jpeg(40, 30, 0)).id;
        AppHarness.startService(DataUpdateService.class);
        OtherClient ann = new OtherClient(55.75, 37.61, "Ann", 0, "1994-03-02");
        byte[] picture = AppHarness.jpeg(800, 600, 0);
        JsonObject media = upload(ann, picture);
        ann.sendTo(me, "image", "src", media.get("url").getAsString(), "pre", media.get("preview").getAsString(),
                "bytes", String.valueOf(picture.length));
        ChatsActivity chats = ChatTest.openChat(ann.id());
        AppHarness.poll(() -> ChatTest.texts(chats).equals("[image]"));

        ChatTest.tap(chats, 0);
        OnePhotoActivity photo = AppHarness.next(OnePhotoActivity.class);
        ImageView full = (ImageView) photo.findViewById(R.id.ivPhoto);
        View progress = photo.findViewById(R.id.pbChatPhotoLoading);
        AppHarness.idleUntil(() -> progress.getVisibility() == View.GONE && full.getDrawable() instanceof BitmapDrawable);
        assertEquals(800, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        boolean stored = false;
        for (File f : new File(RuntimeEnvironment.getApplication().getFilesDir(), "media").listFiles()) {
            stored |= Arrays.equals(picture, Files.readAllBytes(f.toPath()));
        }
        assertTrue(stored);

        shadowOf(photo).clickMenuItem(1);
        AppHarness.appMenu(photo, 0);
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && photo.getString(R.string.gallery_photo_saved)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertEquals(800, ImageIO.read(new File(saved)).getWidth());
    }

    /** Uploads a chat picture as the other user's app does (/media/image); returns url, size and preview. */
    static JsonObject upload(OtherClient user, byte[] data) throws Exception {
        String boundary = "b0undary";
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + AppHarness.server().getMasterAddress() + "/v2/media/image").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"client_id\"\r\n\r\n" + user.clientId + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("response");
    }
}

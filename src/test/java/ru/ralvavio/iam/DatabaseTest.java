package ru.ralvavio.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.torvebex.activerecord.ActiveRecordBase;
import org.torvebex.activerecord.CamelNotationHelper;

import roboguice.RoboGuice;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.dbmodels.MyPhotoModel;
import ru.ralvavio.iam.dbmodels.ProfileModel;
import ru.ralvavio.iam.dbmodels.UserModel;
import ru.ralvavio.iam.models.LastChatMessage;

/**
 * The app's database (org.torvebex.activerecord under App.initDB): the schema on a fresh install,
 * the upgrade of an older one, and the rules the app's own SQL rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void freshInstallGetsTheSchemaAndTheAppStoresItsProfile() throws Exception {
        AppHarness.acceptLicence();

        Set<String> names = column("SELECT name FROM sqlite_master");
        for (String table : new String[]{"profile_model", "node_model", "message_model", "user_model", "interest_model",
                "photo_model", "user_interest_model", "my_photo_model", "my_interest_model", "my_social_profile_model",
                "chat_model", "top_interest_model", "close_user_model", "feed_model", "fly_nearby_user_model",
                "circle_model", "circle_user_model", "interests_user_model", "gift_catalog_model", "gift_model",
                "my_like_model", "comment_model"}) {
            assertTrue(table, names.contains(table));
        }
        for (String index : new String[]{"IDX_MESSAGE_MODEL_UID", "IDX_MESSAGE_MODEL_FROMID", "IDX_MESSAGE_MODEL_TOID",
                "IDX_USER_MODEL_ID", "IDX_USER_MODEL_FAVORITE", "IDX_USER_MODEL_MUTUAL", "IDX_CHAT_MODEL_USERID",
                "IDX_CLOSE_USER_MODEL_USERID", "IDX_MID", "IDX_USER_ID"}) {
            assertTrue(index, names.contains(index));
        }
        // the app's own profile, stored from the backend, which knows it
        String myId = ProfileModel.getProfile().id;
        assertTrue(new AppHarness.OtherClient(0, 0).call("/user/list", "id", myId)
                .getAsJsonArray("response").get(0).getAsJsonObject().has("profile"));
    }

    /** App over the database of version 32, before chat messages were flagged and photos had notification ids. */
    public static class AppAfterUpdate extends TestApp {
        @Override
        public void onCreate() {
            File file = getDatabasePath(DATABASE_NAME);
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("CREATE TABLE profile_model (_id INTEGER PRIMARY KEY, id TEXT, name TEXT)");
            db.execSQL("INSERT INTO profile_model (id, name) VALUES ('me', 'Me')");
            db.execSQL("CREATE TABLE user_model (_id INTEGER PRIMARY KEY, id TEXT, name TEXT)");
            db.execSQL("INSERT INTO user_model (id, name) VALUES ('anna', 'Anna')");
            db.execSQL("CREATE TABLE message_model (_id INTEGER PRIMARY KEY, from_id TEXT, to_id TEXT, uid TEXT, type TEXT, body TEXT)");
            db.execSQL("INSERT INTO message_model (from_id, to_id, uid, type, body) VALUES ('anna', 'me', 'u1', 'text', 'Hello')");
            db.execSQL("CREATE TABLE my_photo_model (_id INTEGER PRIMARY KEY, image TEXT)");
            db.execSQL("INSERT INTO my_photo_model (image) VALUES ('a.jpg'), ('b.jpg')");
            db.setVersion(32);
            db.close();
            super.onCreate();
        }
    }

    @Test
    @Config(application = AppAfterUpdate.class)
    public void anOlderDatabaseIsUpgradedWithTheAppsSteps() throws Exception {
        AppHarness.server();
        AppHarness.waitForDatabase();
        assertEquals("50", column("PRAGMA user_version").iterator().next());
        assertTrue(column("SELECT name FROM sqlite_master").containsAll(List.of("comment_model", "IDX_MESSAGE_MODEL_UID")));

        List<Integer> ids = new ArrayList<>();
        for (MyPhotoModel photo : App.activeRecordBase.findAll(MyPhotoModel.class)) {
            ids.add(photo.notificationId);
        }
        assertEquals(List.of(1010, 1011), ids);

        // the old message is a chat message now, so the chat list shows it
        Api api = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(Api.class);
        List<ApiResult<List<LastChatMessage>>> chats = new ArrayList<>();
        api.getLastMessages(chats::add);
        AppHarness.idleUntil(() -> !chats.isEmpty());
        assertEquals(1, chats.get(0).result.size());
        assertEquals("Hello", chats.get(0).result.get(0).message);
        assertEquals("Anna", chats.get(0).result.get(0).user.name);
    }

    @Test
    public void rowsFollowTheConventionsTheAppsSqlUses() throws Exception {
        AppHarness.waitForDatabase();
        ActiveRecordBase arb = App.activeRecordBase;
        assertEquals("message_model", CamelNotationHelper.toSQLName("MessageModel"));
        assertEquals("from_id", CamelNotationHelper.toSQLName("fromId"));
        assertEquals("from_id", CamelNotationHelper.toSQLName("from_id"));

        // insert gives the row id; booleans are the text "true"/"false", a null String the text "null"
        MessageModel m = arb.newEntity(MessageModel.class);
        m.from_id = "a";
        m.chatMessage = true;
        m.insert();
        assertTrue(m.getID() > 0);
        assertEquals(List.of("true", "false", "null"), row("SELECT chat_message, is_new, body FROM message_model WHERE _id = " + m.getID()));
        MessageModel read = arb.findByID(MessageModel.class, m.getID());
        assertTrue(read.chatMessage);
        assertFalse(read.is_new);
        assertNull(read.body);
        assertNull(read.bytes);
        assertEquals(1, arb.find(MessageModel.class, "chat_message = ?", new String[]{"true"}).size());

        // save updates the row it was read from
        read.body = "edited";
        read.save();
        assertEquals(m.getID(), read.getID());
        assertEquals(1, arb.findAll(MessageModel.class).size());
        assertEquals("edited", arb.findByID(MessageModel.class, m.getID()).body);
        MessageModel second = arb.newEntity(MessageModel.class);
        second.save();
        assertNotEquals(m.getID(), second.getID());

        // find in SQLiteDatabase.query's order, limit as "offset, count"
        for (long seen : new long[]{300, 5, 10000, 40, 2000}) {
            UserModel u = arb.newEntity(UserModel.class);
            u.lastServerResponseDate = seen;
            u.save();
        }
        List<Long> page = new ArrayList<>();
        for (UserModel u : arb.find(UserModel.class, false, "last_server_response_date > ?", new String[]{"5"}, null, null,
                "last_server_response_date DESC", "1, 2")) {
            page.add(u.lastServerResponseDate);
        }
        assertEquals(List.of(2000L, 300L), page);
    }

    private static Set<String> column(String sql) {
        Set<String> res = new HashSet<>();
        try (Cursor c = App.database.rawQuery(sql)) {
            while (c.moveToNext()) {
                res.add(c.getString(0));
            }
        }
        return res;
    }

    private static List<String> row(String sql) {
        List<String> res = new ArrayList<>();
        try (Cursor c = App.database.rawQuery(sql)) {
            c.moveToFirst();
            for (int i = 0; i < c.getColumnCount(); i++) {
                res.add(c.getString(i));
            }
        }
        return res;
    }
}

package ru.ralvavio.iam;

import com.facebook.Session;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import ru.ralvavio.iam.helpers.Prefs;

/**
 * The app as a new process starts it. Robolectric keeps class statics from one test to the next,
 * so Prefs would still hold the previous test's store (its client_id, licence, activation), the
 * default EventBus the last test's subscribers and main-thread poster (stuck once that test's
 * looper was reset with a delivery pending), and the Facebook stand-in the last test's session;
 * each test's app starts without them, before App.onCreate writes its first-run values.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            for (Field f : new Field[]{Prefs.class.getDeclaredField("settings"), Prefs.class.getDeclaredField("editor"),
                    EventBus.class.getDeclaredField("defaultInstance"), Session.class.getDeclaredField("sActiveSession")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

package ru.ralvavio.iam;

import java.lang.reflect.Field;

import ru.ralvavio.iam.helpers.Prefs;

/**
 * The app as a new process starts it. Robolectric keeps class statics from one test to the next,
 * so Prefs would still hold the previous test's store (its client_id, licence, activation); each
 * test's app gets its own here, before App.onCreate writes its first-run values.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"settings", "editor"}) {
                Field f = Prefs.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

package ru.ralvavio.iam;

import java.lang.reflect.Field;

/**
 * The app as a new process starts it (Robolectric takes TestApp for App). The JVM keeps the statics
 * the app holds for its process's lifetime from one test to the next: they start over here, before
 * App.onCreate reads and writes its first-run values.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            for (String[] field : new String[][]{{"ru.ralvavio.iam.helpers.Prefs", "settings"},
                    {"ru.ralvavio.iam.helpers.Prefs", "editor"}, {"com.facebook.Session", "sActiveSession"},
                    {"de.greenrobot.event.EventBus", "defaultInstance"}}) {
                Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        App.setSouldUpdateApplication(false);
        super.onCreate();
    }
}

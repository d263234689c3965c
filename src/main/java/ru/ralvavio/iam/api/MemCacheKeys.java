package ru.ralvavio.iam.api;

public class MemCacheKeys {

    public static final String KEY_CIRCLES_LIST = "KEY_CIRCLES_LIST";


    public static String getKey(Class<?> clazz) {
        return clazz.getName();
    }

    public static String getKey(Class<?> clazz, Object entityId) {
        // The id is appended without a separator, e.g. UserModel with id 42 gives
        // "ru.ralvavio.iam.dbmodels.UserModel42".
        return clazz.getName() + entityId;
    }

    public static String getNewMessagesCountKey() {
        return "NewMessagesCountKey";
    }
}

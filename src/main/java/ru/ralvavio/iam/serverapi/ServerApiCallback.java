package ru.ralvavio.iam.serverapi;

/**
 * Generic Callback interface that uses generified {@link ServerApiResult}
 *
 * @param <T> represents result type
 */
public interface ServerApiCallback<T> {

    /**
     * Result callback carrying serverCode, jsonCode, message and result
     *
     * @param result -
     */
    void callback(ServerApiResult<T> result);

}

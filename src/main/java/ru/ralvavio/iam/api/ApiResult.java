/*
 * Immutable holder pairing an API result with the server's response code and an optional message,
 * built only through the newInstance factories.
 */
package ru.ralvavio.iam.api;

public class ApiResult<T> {

    public final T result;
    public final int serverResponseCode;
    public final String serverResponseMessage;

    private ApiResult(T result, int serverResponseCode, String serverResponseMessage) {
        this.result = result;
        this.serverResponseCode = serverResponseCode;
        this.serverResponseMessage = serverResponseMessage;
    }

    /**
     * Negative, so these codes can never equal an HTTP status.
     */
    public static final int SYSTEM_DOWN = -1;
    public static final int NETWORK_DOWN = -2;

    /**
     * Defaults the code to 200 and the message to null.
     */
    public static <E> ApiResult<E> newInstance(E result) {
        return newInstance(result, 200);
    }

    public static <E> ApiResult<E> newInstance(E result, int code) {
        return newInstance(result, code, null);
    }

    public static <E> ApiResult<E> newInstance(E result, int code, String message) {
        return new ApiResult<E>(result, code, message);
    }
}

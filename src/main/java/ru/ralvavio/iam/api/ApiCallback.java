/*
 * Single-method listener through which API work hands back an ApiResult wrapping its typed result.
 */
package ru.ralvavio.iam.api;

public interface ApiCallback<T> {

    public void callback(ApiResult<T> res);
}

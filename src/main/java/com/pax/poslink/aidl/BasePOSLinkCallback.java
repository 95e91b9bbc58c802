package com.pax.poslink.aidl;

/**
 * Receives the final response of an asynchronous full-integration command.
 *
 * @param <T> the response type
 */
public interface BasePOSLinkCallback<T> {
    /**
     * Receives the command's final response, typed as T.
     */
    void onFinish(T response);
}

/* Stand-in for the Facebook SDK's FacebookCallback (sign-in service not rebuilt): the outcome of a sign-in. */
package com.facebook;

/**
 * Told how a sign-in ended.
 */
public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}

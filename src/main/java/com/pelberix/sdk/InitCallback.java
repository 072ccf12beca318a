/*
 * Callback pair reporting whether initialization succeeded or failed with an error message.
 */
package com.pelberix.sdk;

public interface InitCallback {
    void onSuccess();
    void onFailure(String error);
}

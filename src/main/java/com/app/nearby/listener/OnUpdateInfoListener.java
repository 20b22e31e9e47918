/*
 * Callback with two argument-less outcomes of an info update: success or failure.
 */
package com.app.nearby.listener;

public interface OnUpdateInfoListener {
    void onSuccess();
    void onFailed();

}

/*
 * Callback interface with one method that receives a User on completion.
 */
package com.app.nearby.listener;

import com.app.nearby.User;

public interface OnFetchUserInfoListener {
    void onCompleted(User user);

}

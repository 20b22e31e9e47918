/*
 * Callback with three events: a found User with its unique id, an error, or no friends.
 */
package com.app.nearby.listener;

import com.app.nearby.User;

public interface OnFindingRandomFriendListener {
    void onFoundNewFriend(String uniqueId, User user);

    void onError();

    void onNoFriends();

}

/*
 * Callback with three events: a found NearByUser with its unique id, an error, and finishing.
 */
package com.app.nearby.listener;

import com.app.nearby.NearByUser;

public interface OnFindingNearByFriendListener {
    void onFoundNewFriend(String uniqueId, NearByUser user);

    void onError();

    void onFinished();

}

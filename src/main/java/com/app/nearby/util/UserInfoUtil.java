/*
 * Keeps two in-memory maps keyed by user unique id, one of User objects and one of LatLng
 * positions, each created on its first save. Users with a null or empty id are ignored, and a
 * later save for the same id replaces the earlier entry.
 */
package com.app.nearby.util;

import com.app.nearby.StringUtil;
import com.app.nearby.User;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class UserInfoUtil {
    private static HashMap<String, User> hashUserInfo;
    private static HashMap<String, LatLng> hashUserLocation;

    public static void saveUserInfo(User user){
        if (user != null && !StringUtil.isNullOrEmpty(user.getUniqueId())) {
            if (hashUserInfo == null){
                hashUserInfo = new HashMap<>();
            }
            hashUserInfo.put(user.getUniqueId(), user);
        }
    }

    public static void saveUserInfoWithLocation(User user, LatLng latLng) {
        if (user != null && !StringUtil.isNullOrEmpty(user.getUniqueId())) {
            saveUserInfo(user);
            if (hashUserLocation == null) {
                hashUserLocation = new HashMap<>();
            }
            // A null latLng is stored as well, so getUserLocation then returns null just as for an
            // id never saved.
            hashUserLocation.put(user.getUniqueId(), latLng);
        }
    }


    public static User getUserInfo(String uniqueId) {
        return hashUserInfo == null ? null : hashUserInfo.get(uniqueId);
    }
    public static LatLng getUserLocation(String uniqueId) {
        return hashUserLocation == null ? null : hashUserLocation.get(uniqueId);
    }
}

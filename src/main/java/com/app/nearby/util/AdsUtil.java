/*
 * Keeps ad-gating state in app-private SharedPreferences named after the package: an allow flag,
 * the time an ad was last shown, and a count of discarded friends. enoughConditionToShowAd reads
 * all three to decide whether an ad may show now, and a yes also resets the count and stamps the
 * time. getInteAdRequest builds an AdRequest from the location held in LocationUtil and the logged
 * user's gender and birthday.
 */
package com.app.nearby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.app.nearby.NearbyApplication;
import com.app.nearby.NearbyFirebase;
import com.app.nearby.User;
import com.google.android.gms.ads.AdRequest;

import java.util.Date;

public class AdsUtil {
    public static final String ADS_ID_BANNER = "ca-app-pub-0000000000000000/0000000000";
    public static final String ADS_ID_INSTE = "ca-app-pub-0000000000000000/1111111111";

    public static final String KEY_ALLOW_TO_SHOW_ADS = "allow_to_show_ads";
    public static final String KEY_LAST_SHOW_ADS = "last_show_ads";
    public static final String KEY_NUMBER_FRIENDS_DISCARDS = "number_friends_discards";

    public static void setAllowToShowAds(boolean allow) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putBoolean(KEY_ALLOW_TO_SHOW_ADS, allow);
        editor.commit();
    }

    public static boolean isAllowToShowAds() {
        // Defaults to true, so ads are allowed until setAllowToShowAds(false) is stored.
        return getPreference().getBoolean(KEY_ALLOW_TO_SHOW_ADS, true);
    }

    public static boolean enoughConditionToShowAd() {
        boolean enough = false;
        if (isAllowToShowAds()) {
            // Strictly greater: the 31st discard since the last reset qualifies, the 30th does
            // not.
            if (getDiscard() > 30) {
                enough = true;
            } else {
                // Integer division truncates, so 30 min 59 s gives 30, which is not above 30. With
                // no stored time the default 0 gives a huge gap, so the first check after install
                // qualifies.
                long timeMin = (System.currentTimeMillis() - getLastShowAds()) / 1000 / 60;
                if (timeMin > 30) {
                    enough = true;
                }
            }
            // Granting the ad consumes it: the count drops to 0 and the time becomes now, so an
            // immediate second call returns false.
            if (enough) {
                resetDiscard();
                setLastShowAds();
            }
        }
        return enough;
    }

    public static void setLastShowAds() {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putLong(KEY_LAST_SHOW_ADS, System.currentTimeMillis());
        editor.commit();
    }

    private static long getLastShowAds() {
        return getPreference().getLong(KEY_LAST_SHOW_ADS, 0);
    }

    private static int getDiscard() {
        return getPreference().getInt(KEY_NUMBER_FRIENDS_DISCARDS, 0);
    }

    public static void resetDiscard() {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putInt(KEY_NUMBER_FRIENDS_DISCARDS, 0);
        editor.commit();
    }

    /**
     * Each call adds one to the stored count that enoughConditionToShowAd compares against 30.
     */
    public static void discardFriends() {
        int number = getPreference().getInt(KEY_NUMBER_FRIENDS_DISCARDS, 0);
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putInt(KEY_NUMBER_FRIENDS_DISCARDS, number + 1);
        editor.commit();
    }

    private static SharedPreferences getPreference() {
        return NearbyApplication.getContext().getSharedPreferences(
                NearbyApplication.getContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public static AdRequest getInteAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // A location is attached only after LocationUtil holds a fix or a parsed last location.
        if (LocationUtil.getCurrentLocation() != null) {
            Location location = new Location("");
            location.setLatitude(LocationUtil.getCurrentLocation().latitude);
            location.setLongitude(LocationUtil.getCurrentLocation().longitude);
            builder.setLocation(location);
        }
        User user = NearbyFirebase.getInstance().getLoggedUser();
        if (user != null) {
            // Gender 1 maps to male and 2 to female; any other value leaves gender unset.
            if (user.getGender() == 1) {
                builder.setGender(AdRequest.GENDER_MALE);
            } else if (user.getGender() == 2) {
                builder.setGender(AdRequest.GENDER_FEMALE);
            }
            // Birthday is epoch milliseconds, and 0 counts as unknown, so no birthday is sent.
            if (user.getBirthday() != 0) {
                builder.setBirthday(new Date(user.getBirthday()));
            }
        }
        return builder.build();
    }
}

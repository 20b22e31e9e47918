/*
 * Checks when AdsUtil says an ad is due and what its interstitial AdRequest carries. The first
 * test walks the tap counter and the stored last-show time through each threshold, and then turns
 * ads off. The second test compares a request made while signed out with one made after signing in
 * with a known location.
 */
package com.app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.nearby.util.AdsUtil;
import com.app.nearby.util.LocationUtil;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdsUtilTest extends AppTestBase {

    @Test
    public void anAdIsDueAfterMoreThanThirtyTapsOrThirtyMinutesAndResetsBoth() {
        // A fresh process has no stored last-show time, so an ad is due at once; as the test name
        // says, this passing check also resets both counters for the steps below.
        assertTrue(AdsUtil.enoughConditionToShowAd());
        for (int i = 0; i < 30; i++) {
            AdsUtil.discardFriends();
        }
        // Thirty taps is not more than thirty, so no ad is due yet.
        assertFalse(AdsUtil.enoughConditionToShowAd());
        AdsUtil.discardFriends();
        // The 31st tap makes an ad due, and that check resets the count, so an immediate second
        // check fails.
        assertTrue(AdsUtil.enoughConditionToShowAd());
        assertFalse(AdsUtil.enoughConditionToShowAd());

        // Backdating the stored last-show time by 31 minutes makes an ad due with no taps; commit
        // writes synchronously, so the value is in place before the check.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.app.nearby", 0).edit()
                .putLong(AdsUtil.KEY_LAST_SHOW_ADS, System.currentTimeMillis() - 31 * 60 * 1000).commit();
        assertTrue(AdsUtil.enoughConditionToShowAd());

        // With ads turned off, 31 taps still give no ad, so the switch outranks both conditions.
        AdsUtil.setAllowToShowAds(false);
        for (int i = 0; i < 31; i++) {
            AdsUtil.discardFriends();
        }
        assertFalse(AdsUtil.enoughConditionToShowAd());
    }

    @Test
    public void requestsCarryLocationGenderAndBirthdayWhenKnown() throws Exception {
        // Signed out with no location set, the request has no location, gender 0 and no birthday.
        AdRequest unknown = AdsUtil.getInteAdRequest();
        assertNull(unknown.getLocation());
        assertEquals(0, unknown.getGender());
        assertNull(unknown.getBirthday());

        signInFromSplash();
        LocationUtil.setCurrentLocation(new GeoLocation(21.0, 105.8));
        AdRequest request = AdsUtil.getInteAdRequest();
        assertEquals(21.0, request.getLocation().getLatitude(), 0);
        // The default account file signs in a male user, so the request's gender follows the
        // logged user.
        assertEquals(AdRequest.GENDER_MALE, request.getGender());
        // The user's birthday is stored as epoch milliseconds and the request carries it as a
        // Date, so getTime is compared.
        assertEquals(NearbyFirebase.getInstance().getLoggedUser().getBirthday(), request.getBirthday().getTime());
    }
}

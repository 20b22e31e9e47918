/*
 * Tests location, the user cache and permissions through the app's real Firebase and permission
 * paths. Signing in with the default account gives a location key of the Firebase id plus
 * "-1-1990". Tests that skip signInFromSplash check what happens with no logged user.
 */
package com.app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.PermissionUtils;
import com.app.nearby.util.UserInfoUtil;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The calls kept for other callers: LocationUtil's, UserInfoUtil's cache and PermissionUtils' checks.
 */
public class LocationUtilTest extends AppTestBase {

    @Test
    public void getCurrentLocationAndUpdatePublishesTheFixAndSavesItsAddress() throws Exception {
        signInFromSplash();
        // The location permission must be granted before the update call, or no listener is
        // registered to get the fix.
        grantLocation();
        Activity activity = Robolectric.buildActivity(ActivityMyProfile.class).setup().get();
        LocationUtil.getCurrentLocationAndUpdate(activity);
        simulateFix(48.85, 2.35, "Paris", "France");

        String uid = NearbyFirebase.getInstance().getFirebaseId();
        // The key is built from the Firebase id and the default account's fields: for example,
        // "uid-1-1990".
        assertEquals(uid + "-1-1990", LocationUtil.getLocationKey());
        assertEquals(48.85, LocationUtil.getCurrentLocation().latitude, 0);
        // The location entry is stored under the key, not under the bare id.
        assertEquals(48.85, read("location/" + uid + "-1-1990").get("latitude"));
        // The country comes from the geocoder's address.
        assertEquals("France", read("user/" + uid).get("country"));
        // lastLocation is saved as "latitude,longitude" with no space.
        assertEquals("48.85,2.35", read("user/" + uid).get("lastLocation"));
    }

    @Test
    public void getCurrentLocationAndUpdateWithNoLoggedUserPublishesNothing() {
        grantLocation();
        Activity activity = Robolectric.buildActivity(ActivityMyProfile.class).setup().get();
        LocationUtil.getCurrentLocationAndUpdate(activity);
        simulateFix(48.85, 2.35, "Paris", "France");

        // With no logged user, the fix sets no current location and the location node stays empty,
        // so read gives null.
        assertNull(LocationUtil.getCurrentLocation());
        assertNull(read("location"));
    }

    @Test
    public void lastLocationIsReadOnlyWhenItIsTwoNumbers() throws Exception {
        signInFromSplash();
        User user = NearbyFirebase.getInstance().getLoggedUser();
        // Three parts are rejected, and the current location stays unset.
        user.setLastLocation("1,2,3");
        assertNull(LocationUtil.getCurrentLocationFromLastLocation());
        assertNull(LocationUtil.getCurrentLocation());

        // Two numbers parse; the result also becomes the current location and sets the location
        // key.
        user.setLastLocation("1.5,2.5");
        GeoLocation location = LocationUtil.getCurrentLocationFromLastLocation();
        assertEquals(2.5, location.longitude, 0);
        assertEquals(location, LocationUtil.getCurrentLocation());
        assertEquals(user.getUniqueId() + "-1-1990", LocationUtil.getLocationKey());
    }

    @Test
    public void distancesShowMetresUpTo1000AndWholeKilometresAbove() {
        LatLng origin = new LatLng(0, 0);
        // At the equator, one degree of longitude is about 111.2 km, so 0.0085° is about 945 m and
        // prints in metres.
        assertTrue(LocationUtil.getDistanceInString(origin, new LatLng(0, 0.0085)).matches("9\\d\\dm"));
        // 0.0175° is about 1946 m, and it shows as "1km", so kilometres are cut down, not rounded.
        assertEquals("1km", LocationUtil.getDistanceInString(origin, new LatLng(0, 0.0175)));
        // A null destination gives an empty string, not an exception.
        assertEquals("", LocationUtil.getDistanceInString(origin, (LatLng) null));
    }

    @Test
    public void userCacheKeepsUsersWithAnIdAndTheirLocation() {
        User user = new User();
        user.setUniqueId("u1");
        LatLng latLng = new LatLng(1, 2);
        UserInfoUtil.saveUserInfoWithLocation(user, latLng);
        // A user with no unique id is left out of the cache; looking up a null id gives null.
        UserInfoUtil.saveUserInfoWithLocation(new User(), latLng);
        assertEquals(user, UserInfoUtil.getUserInfo("u1"));
        assertEquals(latLng, UserInfoUtil.getUserLocation("u1"));
        assertNull(UserInfoUtil.getUserInfo(null));
    }

    @Test
    public void storageAndCameraPermissionsAreCheckedAndRequested() {
        Activity activity = Robolectric.buildActivity(ActivityMyProfile.class).setup().get();
        // Robolectric grants no permissions by default, so the check fails on a fresh activity.
        assertFalse(PermissionUtils.isStoragePermissionGranted(activity));
        PermissionUtils.requestStoragePermission(activity);
        // Each request is told apart by its request code; only the latest request is checked.
        assertEquals(PermissionUtils.REQUEST_PERMISSION_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        PermissionUtils.requestCameraPermission(activity);
        assertEquals(PermissionUtils.REQUEST_PERMISSION_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(PermissionUtils.PERMISSIONS_STORAGE);
        shadowOf(activity.getApplication()).grantPermissions(PermissionUtils.PERMISSIONS_CAMERA);
        assertTrue(PermissionUtils.isStoragePermissionGranted(activity));
        assertTrue(PermissionUtils.isCameraPermissionGranted(activity));
    }
}

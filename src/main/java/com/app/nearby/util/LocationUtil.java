/*
 * Holds the device position and a per-user key in process-wide statics, and fills them either from
 * a one-shot location fix or from the logged user's saved "lat,lng" text.
 * getCurrentLocationAndUpdate first checks the permission, then whether location services are on,
 * and only then requests a fix. A fix with a logged user updates the statics and pushes the
 * position through NearbyFirebase, and reverse geocoding then stores city, country and the last
 * location on the user. The distance helpers turn pairs of points into meters or short "m"/"km"
 * strings.
 */
package com.app.nearby.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.app.nearby.NearbyFirebase;
import com.app.nearby.R;
import com.app.nearby.StringUtil;
import com.app.nearby.User;
import com.app.nearby.listener.OnUpdateInfoListener;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.OnReverseGeocodingListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.HashMap;
import java.util.List;

public class LocationUtil {
    /**
     * Null until a fix or a parsed last location sets it; AdsUtil reads it for ad targeting.
     */
    private static GeoLocation currentLocation = null;

    /**
     * Has the form uniqueId-gender-birthYear, for example "abc-1-1990", and is always set together
     * with currentLocation.
     */
    private static String locationKey = null;

    public static GeoLocation getCurrentLocation() {
        return currentLocation;
    }

    public static void setCurrentLocation(GeoLocation currentLocation) {
        LocationUtil.currentLocation = currentLocation;
    }

    public static String getLocationKey() {
        return locationKey;
    }

    public static void setLocationKey(String locationKey) {
        LocationUtil.locationKey = locationKey;
    }


    /**
     * Both must hold: location services enabled and at least one provider available.
     */
    public static boolean isLocationTurnedOn(Context context) {
        return SmartLocation.with(context).location().state().locationServicesEnabled()
                && SmartLocation.with(context).location().state().isAnyProviderAvailable();
    }

    /**
     * Has three outcomes: request the permission and return with no fix, show a dialog asking to
     * enable location, or start one asynchronous fix. After a permission grant or a settings
     * change the caller must call again.
     */
    public static void getCurrentLocationAndUpdate(final Activity context) {
        if (!PermissionUtils.isLocationPermissionGranted(context)){
            PermissionUtils.requestLocationPermission(context);
        } else {
            if (!isLocationTurnedOn(context)) {
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage("You are currently turned off location settings. Please turn it on to allow Nearby to get your location")
                        .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system location settings and does not re-check or
                                // request a fix afterwards.
                                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(myIntent);
                            }
                        })
                        .setNegativeButton(context.getString(android.R.string.no), null)
                        .create();
                // The color is applied in onShow because AlertDialog buttons are only available
                // once the dialog is shown.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.text_color_gray));
                    }
                });
                dialog.show();
            } else {
                // oneFix delivers a single update and then stops listening.
                SmartLocation.with(context).location()
                        .oneFix()
                        .start(new OnLocationUpdatedListener() {
                            @Override
                            public void onLocationUpdated(Location location) {
                                if (location != null) {
                                    User user = NearbyFirebase.getInstance().getLoggedUser();
                                    if (user != null) {
                                        // The key and location are stored before
                                        // updateCurrentLocation is called, and that call takes no
                                        // arguments.
                                        String key = user.getUniqueId() + "-" + user.getGender() + "-"
                                                     + DateTimeUtil.getYearOfBirth(user.getBirthday());
                                        LocationUtil.setLocationKey(key);
                                        setCurrentLocation(new GeoLocation(location.getLatitude(),
                                                location.getLongitude()));
                                        NearbyFirebase.getInstance().updateCurrentLocation();
                                    }

                                    // Reverse geocoding runs even without a logged-in user; the
                                    // address is then not saved.
                                    SmartLocation.with(context).geocoding()
                                            .reverse(location, new OnReverseGeocodingListener() {
                                                @Override
                                                public void onAddressResolved(Location original, List<Address> results) {
                                                    // Only the first resolved address is used; an empty
                                                    // or null result list saves nothing.
                                                    if (results != null && results.size() > 0) {
                                                        Address address = results.get(0);
                                                        // The logged user is looked up again because this
                                                        // callback runs later, after geocoding finishes.
                                                        if (address != null && NearbyFirebase.getInstance().getLoggedUser() != null) {
                                                            NearbyFirebase.getInstance().getLoggedUser().setCity(address.getLocality());
                                                            NearbyFirebase.getInstance().getLoggedUser().setCountry(address.getCountryName());
                                                            NearbyFirebase.getInstance().getLoggedUser().setCountryCode(address.getCountryCode());
                                                            // The text comes from the geocoded address, not the
                                                            // raw fix, as "lat,lng", for example "10.5,106.7",
                                                            // the format getCurrentLocationFromLastLocation
                                                            // parses back.
                                                            NearbyFirebase.getInstance().getLoggedUser().setLastLocation(address.getLatitude() + "," + address.getLongitude());
                                                            // The same four values go to the local user object
                                                            // and, under the keys city, country, countryCode and
                                                            // lastLocation, to updateInfoByField.
                                                            HashMap<String, Object> info = new HashMap<>();
                                                            info.put("city", address.getLocality());
                                                            info.put("country", address.getCountryName());
                                                            info.put("countryCode", address.getCountryCode());
                                                            info.put("lastLocation", address.getLatitude() + "," + address.getLongitude());
                                                            // Neither outcome is acted on, so the local user
                                                            // keeps the new values whatever the update returns.
                                                            NearbyFirebase.getInstance().updateInfoByField(info, new OnUpdateInfoListener() {
                                                                @Override
                                                                public void onSuccess() {

                                                                }

                                                                @Override
                                                                public void onFailed() {

                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            });
                                }
                            }
                        });

            }
        }
    }

    /**
     * Also sets the key and currentLocation as a side effect, and only after both numbers parse.
     * It returns null when there is no logged user, when the text is empty, when the text splits
     * into other than exactly two parts, or when a part fails to parse, and the statics stay
     * unchanged in those cases. For example "10.5,106.7" gives 10.5, 106.7, while "10.5" splits
     * into one part and gives null.
     */
    public static GeoLocation getCurrentLocationFromLastLocation() {
        GeoLocation currentLocation = null;
        User user = NearbyFirebase.getInstance().getLoggedUser();
        if (user != null && !StringUtil.isNullOrEmpty(user.getLastLocation())) {
            String[] loc = user.getLastLocation().split(",");
            if (loc != null && loc.length == 2) {
                try {
                    double lat = Double.parseDouble(loc[0]);
                    double lng = Double.parseDouble(loc[1]);

                    String key = user.getUniqueId() + "-" + user.getGender() + "-"
                            + DateTimeUtil.getYearOfBirth(user.getBirthday());
                    LocationUtil.setLocationKey(key);
                    setCurrentLocation(new GeoLocation(lat,
                            lng));
                    currentLocation = getCurrentLocation();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        return currentLocation;
    }

    /**
     * Same parsing without a logged user and without touching the statics: "1.0,2.0" gives (1.0,
     * 2.0), and "x,2" gives null.
     */
    public static GeoLocation getCurrentLocationFromLastLocation(String lastLocation) {
        GeoLocation currentLocation = null;

        if (!StringUtil.isNullOrEmpty(lastLocation)) {
            String[] loc = lastLocation.split(",");
            if (loc != null && loc.length == 2) {
                try {
                    double lat = Double.parseDouble(loc[0]);
                    double lng = Double.parseDouble(loc[1]);

                    currentLocation = new GeoLocation(lat, lng);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        return currentLocation;
    }

    /**
     * distanceTo returns meters as a float, which the cast truncates, so 12.9 becomes 12; -1 marks
     * a null input.
     */
    public static long getDistanceInMeters(Location loc1, Location loc2) {
        if (loc1 == null || loc2 == null) {
            return -1;
        }
        return (long) loc1.distanceTo(loc2);
    }

    /**
     * Strictly above 1000 switches to whole km, truncated: 1000 gives "1000m", 1999 gives "1km",
     * 2500 gives "2km".
     */
    private static String converDistanceToString(long distanceInMeter) {
        if (distanceInMeter > 1000) {
            long distanceInKm = (long)(distanceInMeter/1000.0f);
            return distanceInKm + "km";
        } else {
            return distanceInMeter + "m";
        }
    }

    /**
     * No null guard here, so a null point reaches the formatter as -1 and gives "-1m".
     */
    public static String getDistanceInString(Location loc1, Location loc2) {
        long distance = getDistanceInMeters(loc1, loc2);
        return converDistanceToString(distance);
    }

    /**
     * Unlike the Location overload, a null point gives an empty string.
     */
    public static String getDistanceInString(LatLng loc1, LatLng loc2) {
        String distance = "";
        if (loc1 != null && loc2 != null) {
            Location a = new Location("");
            a.setLatitude(loc1.latitude);
            a.setLongitude(loc1.longitude);
            Location b = new Location("");
            b.setLatitude(loc2.latitude);
            b.setLongitude(loc2.longitude);
            distance = converDistanceToString(getDistanceInMeters(a, b));
        }
        return distance;
    }

    /**
     * Same conversion and empty-string null case as the LatLng overload, for GeoLocation points.
     */
    public static String getDistanceInString(GeoLocation loc1, GeoLocation loc2) {
        String distance = "";
        if (loc1 != null && loc2 != null) {
            Location a = new Location("");
            a.setLatitude(loc1.latitude);
            a.setLongitude(loc1.longitude);
            Location b = new Location("");
            b.setLatitude(loc2.latitude);
            b.setLongitude(loc2.longitude);
            distance = converDistanceToString(getDistanceInMeters(a, b));
        }
        return distance;
    }

    /**
     * Returns -1 when either point is null, matching the Location overload.
     */
    public static long getDistanceInMeters(GeoLocation loc1, GeoLocation loc2) {
        long distance = -1;
        if (loc1 != null && loc2 != null) {
            Location a = new Location("");
            a.setLatitude(loc1.latitude);
            a.setLongitude(loc1.longitude);
            Location b = new Location("");
            b.setLatitude(loc2.latitude);
            b.setLongitude(loc2.longitude);
            distance = getDistanceInMeters(a, b);
        }
        return distance;
    }

}

package com.app.nearby;

import com.firebase.geofire.GeoLocation;

/**
 * One GeoFire entry: the user's data read from its key "uniqueId-gender-yearOfBirth", and its
 * location. A key of another form gives an empty uniqueId.
 */
public class NearByUser {
    private String uniqueId;
    private int gender;
    private int yob;
    private GeoLocation location;

    public NearByUser() {
    }

    public NearByUser(String key, GeoLocation location) {
        this.location = location;
        // The gender between the first and the last '-' may itself be negative, as in
        // "abc--1-1990".
        int first = key.indexOf('-');
        int last = key.lastIndexOf('-');
        try {
            gender = Integer.parseInt(key.substring(first + 1, last));
            yob = Integer.parseInt(key.substring(last + 1));
            uniqueId = key.substring(0, first);
        } catch (RuntimeException e) {
            uniqueId = "";
        }
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setYob(int yob) {
        this.yob = yob;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public void setLocation(GeoLocation location) {
        this.location = location;
    }
}

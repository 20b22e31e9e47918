/*
 * Holds one user's profile as a plain data object: a no-argument constructor plus accessors over
 * private fields, with field defaults that mark gender and birthday as not yet known. The tests
 * create Users with setUniqueId and setName and read stored ones back through the getters.
 * avatarUrl, coverUrl and socialId can be read here but have no setter in this class.
 */
package com.app.nearby;

/**
 * One user's record, stored under "user/<uid>". Gender is 1 for male and 2 for female, -1 while
 * unknown; birthday is in millis, 0 while unknown; lastLocation is "lat,lng".
 */
public class User {
    private String uniqueId;
    private String name;
    /**
     * Starts at -1, the unknown value, instead of Java's default 0. Birthday needs no initializer
     * because its unknown value, 0, is already the long default.
     */
    private int gender = -1;
    private long birthday;
    /**
     * Kept as text. For example, a fix at latitude 21.03 and longitude 105.85 is stored as
     * "21.03,105.85", as the update-profile test reads back.
     */
    private String lastLocation;
    private String avatarUrl;
    private String coverUrl;
    private String city;
    private String country;
    private String countryCode;
    private String socialId;

    /**
     * An empty constructor, so a User can exist before any field is filled. New instances hold
     * gender -1 and birthday 0.
     */
    public User() {
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public String getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(String lastLocation) {
        this.lastLocation = lastLocation;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSocialId() {
        return socialId;
    }
}

// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): the targeting an ad request
// carries.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

public class AdRequest {
    /**
     * The library also defines GENDER_UNKNOWN as 0, the value gender keeps here when setGender is
     * never called.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final Location location;
    private final int gender;
    private final Date birthday;

    private AdRequest(Builder builder) {
        location = builder.location;
        gender = builder.gender;
        birthday = builder.birthday;
    }

    public Location getLocation() {
        return location;
    }

    public int getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public static class Builder {
        private Location location;
        private int gender;
        private Date birthday;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

/*
 * Checks NearbyFirebase against the in-memory database: seeding users and finding them with a geo
 * query, writing and removing a location entry, and reading the unique id back from a location
 * key. A key has the form uniqueId-gender-year.
 */
package com.app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.nearby.listener.OnFindingNearByFriendListener;
import com.app.nearby.util.LocationUtil;
import com.firebase.geofire.GeoLocation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NearbyFirebaseTest extends AppTestBase {

    @Test
    public void seededUsersAreFoundNearbyWithBirthdaysFrom1970To1998() {
        NearbyFirebase.getInstance().generateUser();
        // Idling lets the seeding writes complete before the query runs.
        idle();
        LocationUtil.setCurrentLocation(new GeoLocation(10.7672593, 106.6574144));
        final List<NearByUser> found = new ArrayList<>();
        // The query is centred where the seeded users are, and a radius of 1 is expected to reach
        // all of them.
        NearbyFirebase.getInstance().findNearByFriends(1, new OnFindingNearByFriendListener() {
            @Override
            public void onFoundNewFriend(String uniqueId, NearByUser user) {
                found.add(user);
            }

            @Override
            public void onError() {
            }

            @Override
            public void onFinished() {
            }
        });
        idle();

        // Exactly 100 seeded users, each counted once.
        assertEquals(100, found.size());
        int latest = 0;
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 100; i++) {
            // The birthday is stored as epoch milliseconds and read in the default time zone.
            calendar.setTimeInMillis((Long) read("user/unique" + i).get("birthday"));
            int year = calendar.get(Calendar.YEAR);
            assertTrue(year >= 1970 && year <= 1998);
            latest = Math.max(latest, year);
        }
        // Fails if the seeded years all fall in 1970 or 1971.
        assertTrue("birthdays spread past 1971", latest > 1971);
    }

    @Test
    public void removeLocationDeletesTheEntry() {
        LocationUtil.setLocationKey("abc-1-1990");
        LocationUtil.setCurrentLocation(new GeoLocation(1, 2));
        NearbyFirebase.getInstance().updateCurrentLocation();
        idle();
        assertEquals(1.0, read("location/abc-1-1990").get("latitude"));

        // No idle is needed here, because read idles before it returns.
        NearbyFirebase.getInstance().removeLocation("abc-1-1990");
        assertNull(read("location/abc-1-1990"));
    }

    @Test
    public void theKeyGivesTheUniqueIdEvenWithAnUnsetGenderAndNoneWhenMalformed() {
        assertEquals("abc", new NearByUser("abc-1-1990", null).getUniqueId());
        // An empty gender part, as in "abc--1-1990", still gives the id.
        assertEquals("abc", new NearByUser("abc--1-1990", null).getUniqueId());
        // A key with no dashes gives an empty id, not an exception.
        assertEquals("", new NearByUser("abc", null).getUniqueId());
    }
}

/*
 * Tests for the signed-in user's own profile. Opened from the list's menu, it shows the name,
 * gender and birthday from the Facebook sign-in, and a tap on the location prompt takes a fix and
 * saves the city. Tapping the avatar or cover opens ActivityViewImage with its URL. That screen
 * stays open for a URL and finishes at once when given an empty one.
 */
package com.app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityMyProfileTest extends AppTestBase {

    @Test
    public void myProfileFromTheMenuShowsTheProfileAndUpdatesTheLocation() throws Exception {
        Activity list = Robolectric.buildActivity(ActivityListNearby.class, signInFromSplash()).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_my_profile);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Permission is granted before the profile is built, so the tap below can get a location.
        grantLocation();
        Activity profile = Robolectric.buildActivity(ActivityMyProfile.class, intent).setup().get();
        assertEquals("Sam Example", text(profile, R.id.tvName));
        assertEquals("Male", text(profile, R.id.tvGender));
        // The default sign-in account's birthday is March 7, 1990, shown month first.
        assertEquals("03/07/1990", text(profile, R.id.tvDob));

        profile.findViewById(R.id.tvClickToGetLocation).performClick();
        simulateFix(48.85, 2.35, "Paris", "France");
        assertEquals("Paris,\nFrance", text(profile, R.id.tvLocation));
        // The new city also reaches the user's stored record, read back from "user/<uid>".
        assertEquals("Paris", read("user/" + NearbyFirebase.getInstance().getFirebaseId()).get("city"));
    }

    @Test
    public void tappingAnAvatarOrCoverWithAUrlShowsItFullScreen() throws Exception {
        signInFromSplash();
        Activity profile = Robolectric.buildActivity(ActivityMyProfile.class).setup().get();
        profile.findViewById(R.id.ivCover).performClick();
        Intent cover = shadowOf(profile).getNextStartedActivity();
        assertEquals("https://example.com/cover.jpg", cover.getStringExtra("url"));
        profile.findViewById(R.id.ivAvatar).performClick();
        Intent avatar = shadowOf(profile).getNextStartedActivity();
        assertEquals(NearbyFirebase.getInstance().getLoggedUser().getAvatarUrl(), avatar.getStringExtra("url"));
        // An image screen given a non-empty URL stays open.
        assertFalse(Robolectric.buildActivity(ActivityViewImage.class, avatar).setup().get().isFinishing());

        Intent neither = new Intent(RuntimeEnvironment.getApplication(), ActivityViewImage.class).putExtra("url", "");
        assertTrue(Robolectric.buildActivity(ActivityViewImage.class, neither).setup().get().isFinishing());
    }
}

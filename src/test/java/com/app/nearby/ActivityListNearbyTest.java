/*
 * Robolectric tests for the nearby-users list. They cover listing by distance, widening the search
 * at the end of the list, the random-user fallback when no fix arrives and the dialog when nobody
 * is near. They also cover row recycling, opening a profile, interstitial ad counting and the
 * about menu. seedUser places each user due north of the center at LATITUDE, LONGITUDE, converting
 * kilometres to degrees at 110.7 km per degree. Tests that drive the adapter directly build
 * NearByUser objects with nearby() instead of going through the database.
 */
package com.app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.UserInfoUtil;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityListNearbyTest extends AppTestBase {
    /**
     * The center for these tests: fixes are simulated here, and seeded users sit north of it.
     */
    private static final double LATITUDE = 21.0;
    private static final double LONGITUDE = 105.8;

    @Test
    public void nearbyUsersAreListedByDistanceAndTheEndOfTheListWidensTheSearch() throws Exception {
        // Signs in through the splash screen and keeps the intent it started, so the list opens
        // the way it would after a real login.
        Intent intent = signInFromSplash();
        seedUser("amy", "Amy", 2, 1995, 3.5);
        seedUser("zed", "Zed", 1, 1990, 0.5);
        seedUser("far", "Far", 2, 1992, 15);
        // The signed-in user's own entry at distance zero. The expected count of two rows shows it
        // is left out of the list.
        seedUser(NearbyFirebase.getInstance().getFirebaseId(), "Sam Example", 1, 1990, 0);
        grantLocation();
        ActivityListNearby activity = Robolectric.buildActivity(ActivityListNearby.class, intent).setup().get();
        // A single fix starts the search; idleFor(100) then lets the queued work run.
        simulateFix(LATITUDE, LONGITUDE, "Hanoi", "Vietnam");
        idleFor(100);

        ListView list = activity.findViewById(R.id.lvNearbyFriends);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Only Zed at 0.5 km and Amy at 3.5 km are found at first. Far at 15 km lies beyond the
        // first search and appears only after the list end is reached.
        assertEquals(2, list.getAdapter().getCount());
        // Ages are expected as this year minus the birth year, whatever the June 1 birthday. A
        // 1990 birth year gives thisYear - 1990.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Nearest comes first. Zed's 0.5 km is shown in metres as three digits (around 500m),
        // while Amy, about 3.5 km away, is expected to show "3km".
        assertRow(list, 0, "Zed", String.valueOf(thisYear - 1990), "\\d{3}m");
        assertRow(list, 1, "Amy", String.valueOf(thisYear - 1995), "3km");
        TextView age = list.getChildAt(0).findViewById(R.id.tvAge);
        // Zed's gender is 1, so his age must use the male text colour and carry a left compound
        // drawable.
        assertEquals(activity.getResources().getColor(R.color.text_color_male), age.getCurrentTextColor());
        assertNotNull(age.getCompoundDrawables()[0]);

        // Reaching the end of the list, followed by a new fix, widens the search, and Far is added
        // as a third row at "15km".
        scrollToTheEnd(list);
        simulateFix(LATITUDE, LONGITUDE, "Hanoi", "Vietnam");
        idleFor(100);
        assertEquals(3, list.getAdapter().getCount());
        assertRow(list, 2, "Far", String.valueOf(thisYear - 1992), "15km");
    }

    @Test
    public void withoutALocationTheDialogOffersRandomUsersAndViewListsTheMostRecentlyActive() throws Exception {
        Intent intent = signInFromSplash();
        // Creates 101 random users, r0 to r100, each with lastActivityTime equal to its index, so
        // r100 is the most recently active.
        for (int i = 0; i < 101; i++) {
            Map<String, Object> record = new HashMap<>();
            record.put("uniqueId", "r" + i);
            record.put("name", "Random " + i);
            record.put("lastActivityTime", i);
            FirebaseDatabase.getInstance().getReference().child("user/r" + i).setValue(record);
        }
        grantLocation();
        ActivityListNearby activity = Robolectric.buildActivity(ActivityListNearby.class, intent).setup().get();
        // No fix is simulated, so after idling 5000 the screen gives up on the location and shows
        // the no-location dialog.
        idleFor(5000);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("We can not get your current location."));
        simulateFix(LATITUDE, LONGITUDE, "Hanoi", "Vietnam");
        // A fix that arrives after the dialog must not start a search that would raise a second
        // dialog.
        assertSame("a fix after the timeout starts no second search", dialog, ShadowDialog.getLatestDialog());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView list = activity.findViewById(R.id.lvNearbyFriends);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((NearByUser) list.getAdapter().getItem(i)).getUniqueId());
        }
        // 99 of the 101 random users are listed. r100 and r2 are included, but r1 is not, and
        // neither is the signed-in user, whose record also exists from the splash sign-in.
        assertEquals(99, ids.size());
        assertTrue(ids.contains("r100") && ids.contains("r2"));
        assertFalse(ids.contains("r1") || ids.contains(NearbyFirebase.getInstance().getFirebaseId()));
    }

    @Test
    public void withNobodyNearbyTheDialogSaysSoAndNoClosesTheScreen() throws Exception {
        // With no users seeded around the center, the dialog reports that nobody is nearby, and
        // its negative button finishes the list screen.
        ActivityListNearby activity = openListAtTheCenter();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("No friend nearby."));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usersWithoutALocationSortAfterThoseSortedByDistance() {
        // Built without an intent so the test can drive the adapter directly. After setData and
        // notifyDataSetChanged the adapter holds the items in sorted order.
        ActivityListNearby activity = Robolectric.buildActivity(ActivityListNearby.class).setup().get();
        // Distances are measured from this current location; the located test users sit 1 km and 5
        // km north of it.
        LocationUtil.setCurrentLocation(new GeoLocation(LATITUDE, LONGITUDE));
        activity.mAdapter.setData(Arrays.asList(nearby("far", 5.0), nearby("random", null), nearby("near", 1.0)));
        activity.mAdapter.notifyDataSetChanged();

        // Nearest first, and a user with a null location sorts after every user that has one.
        assertEquals("near", activity.mAdapter.getItem(0).getUniqueId());
        assertEquals("far", activity.mAdapter.getItem(1).getUniqueId());
        assertEquals("random", activity.mAdapter.getItem(2).getUniqueId());
    }

    @Test
    public void aRecycledRowShowsOnlyTheUserItIsBoundToNow() {
        ActivityListNearby activity = Robolectric.buildActivity(ActivityListNearby.class).setup().get();
        // Three users come from different sources: Amy is a database record, anon has a record
        // without a name, and Zed exists only through UserInfoUtil.
        seedUser("amy", "Amy", 2, 1995, 1);
        Map<String, Object> nameless = new HashMap<>();
        nameless.put("uniqueId", "anon");
        FirebaseDatabase.getInstance().getReference().child("user/anon").setValue(nameless);
        User zed = new User();
        zed.setUniqueId("zed");
        zed.setName("Zed");
        UserInfoUtil.saveUserInfo(zed);
        activity.mAdapter.setData(Arrays.asList(nearby("amy", null), nearby("zed", null), nearby("anon", null)));

        // One row view is reused for positions 1 and 2, the way a ListView recycles rows. After
        // each rebind and idle, the row must show only the newly bound user, never a name left
        // from an earlier position.
        View row = activity.mAdapter.getView(0, null, null);
        activity.mAdapter.getView(1, row, null);
        idle();
        assertEquals("Zed", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        activity.mAdapter.getView(2, row, null);
        idle();
        // anon has no name, so the name is expected to be empty rather than still showing "Zed".
        assertEquals("", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void tappingARowOpensThatUsersProfile() throws Exception {
        seedUser("zed", "Zed", 1, 1990, 0.5);
        ActivityListNearby activity = openListAtTheCenter();
        ListView list = activity.findViewById(R.id.lvNearbyFriends);
        // Taps the first row. The started intent carries Zed's id and a location starting with
        // "21.00", which fits his latitude of 21 + 0.5 / 110.7 ≈ 21.0045.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("zed", intent.getStringExtra("uniqueId"));
        assertTrue(intent.getStringExtra("location").startsWith("21.00"));
        ActivityFriendProfile profile = Robolectric.buildActivity(ActivityFriendProfile.class, intent).setup().get();
        assertEquals("Zed", text(profile, R.id.tvName));
        assertEquals("Male", text(profile, R.id.tvGender));
        // seedUser's June 1, 1990 birthday is shown month first, as "06/01/1990". The location
        // shows the city, a comma, a newline and then the country.
        assertEquals("06/01/1990", text(profile, R.id.tvDob));
        assertEquals("Hue,\nVietnam", text(profile, R.id.tvLocation));
    }

    @Test
    public void eachTapIsCountedAndTheInterstitialShowsWhenDueThenLoadsAgain() throws Exception {
        seedUser("zed", "Zed", 1, 1990, 0.5);
        ActivityListNearby activity = openListAtTheCenter();
        ListView list = activity.findViewById(R.id.lvNearbyFriends);
        // An interstitial ad is already loaded once the list has opened.
        assertTrue(activity.mInterstitialAd.isLoaded());

        // The first tap shows the ad, which leaves it unloaded; idling then lets a new one load.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(activity.mInterstitialAd.isLoaded());
        idle();
        assertTrue(activity.mInterstitialAd.isLoaded());

        // The second tap shows no ad, so the ad stays loaded. The preferences file
        // "com.app.nearby" is expected to hold number_friends_discards = 1 afterwards.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(activity.mInterstitialAd.isLoaded());
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("com.app.nearby", 0)
                .getInt("number_friends_discards", -1));
    }

    @Test
    public void aboutSendFeedbackOpensTheStorePageOrElseTheWebPage() throws Exception {
        ActivityListNearby activity = Robolectric.buildActivity(ActivityListNearby.class, signInFromSplash()).setup().get();
        assertEquals("market://details?id=com.app.nearby", sendFeedback(activity).getData().toString());

        String web = "http://play.google.com/store/apps/details?id=com.app.nearby";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered only for the web URL, and checkActivities(true) then makes
        // unresolvable intents fail. With the market link unresolvable, the screen must fall back
        // to the Play Store web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(web, sendFeedback(activity).getData().toString());

        // The about dialog's negative button only closes the dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    /**
     * Opens the about dialog from the menu, presses its positive button, idles, and returns
     * whatever activity intent was started.
     */
    private static Intent sendFeedback(ActivityListNearby activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Signs in, grants location, opens the list and feeds one fix at the center. Callers seed any
     * users before calling this.
     */
    private ActivityListNearby openListAtTheCenter() throws Exception {
        Intent intent = signInFromSplash();
        grantLocation();
        ActivityListNearby activity = Robolectric.buildActivity(ActivityListNearby.class, intent).setup().get();
        simulateFix(LATITUDE, LONGITUDE, "Hanoi", "Vietnam");
        idleFor(100);
        return activity;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Another user's record, and the GeoFire entry that user's device published, kmNorth from the
     * center of the tests.
     */
    static void seedUser(String id, String name, int gender, int year, double kmNorth) {
        // The birthday is June 1 of the given year, at the current time of day, since
        // Calendar.getInstance() keeps that part.
        Calendar birthday = Calendar.getInstance();
        birthday.set(year, Calendar.JUNE, 1);
        Map<String, Object> record = new HashMap<>();
        record.put("uniqueId", id);
        record.put("name", name);
        record.put("gender", gender);
        record.put("birthday", birthday.getTimeInMillis());
        record.put("city", "Hue");
        record.put("country", "Vietnam");
        FirebaseDatabase.getInstance().getReference().child("user/" + id).setValue(record);
        // Publishes the entry as that user's own device would. It sets the key "id-gender-year"
        // and a location kmNorth / 110.7 degrees north, then pushes the location. Both are cleared
        // afterwards so the shared location state does not stay on the seeded user. For example,
        // kmNorth 3.5 gives latitude 21.0 + 3.5 / 110.7 ≈ 21.0316.
        LocationUtil.setLocationKey(id + "-" + gender + "-" + year);
        LocationUtil.setCurrentLocation(new GeoLocation(LATITUDE + kmNorth / 110.7, LONGITUDE));
        NearbyFirebase.getInstance().updateCurrentLocation();
        LocationUtil.setCurrentLocation(null);
        LocationUtil.setLocationKey(null);
        // Lets the record and location writes finish before the test continues.
        idle();
    }

    /**
     * Builds a NearByUser without parsing a key; a null kmNorth gives a null location, like a user
     * listed without one.
     */
    private static NearByUser nearby(String id, Double kmNorth) {
        NearByUser user = new NearByUser();
        user.setUniqueId(id);
        user.setLocation(kmNorth == null ? null : new GeoLocation(LATITUDE + kmNorth / 110.7, LONGITUDE));
        return user;
    }

    /**
     * distance is a regular expression that must match the whole shown text, for example "\\d{3}m"
     * for a reading in metres.
     */
    private static void assertRow(ListView list, int position, String name, String age, String distance) {
        View row = list.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals(age, ((TextView) row.findViewById(R.id.tvAge)).getText().toString());
        String shown = ((TextView) row.findViewById(R.id.tvDistance)).getText().toString();
        assertTrue(shown, shown.matches(distance));
    }

    /**
     * The list comes to rest with its last row shown, as after a scroll to the end.
     */
    private static void scrollToTheEnd(ListView list) throws Exception {
        // mOnScrollListener is AbsListView's private field holding the listener the screen set.
        // Calling it with SCROLL_STATE_IDLE runs whatever the screen does when a scroll stops.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        ((AbsListView.OnScrollListener) field.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}

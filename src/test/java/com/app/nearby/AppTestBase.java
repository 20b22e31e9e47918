/*
 * Holds the shared setup and helpers for the app's Robolectric tests. Other tests drive the app as
 * a user and device would: signInFromSplash, then grantLocation or simulateFix. Work posted to the
 * main looper runs only when idle or idleFor is called, so the helpers that start callbacks end by
 * idling. The facebook.account property and the geocoder's address list are static state that
 * every test may change, so resetProcessState clears both before each test.
 */
package com.app.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.PermissionUtils;
import com.app.nearby.util.UserInfoUtil;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Starts each test as a new process would: signed out, an empty database, nothing cached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.AddressGeocoder.class)
public abstract class AppTestBase {

    /**
     * Gives each test its own temporary folder for account files, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void resetProcessState() throws Exception {
        // With the property cleared, the Facebook stubs read their default account file again, so
        // a useAccount from an earlier test cannot carry over.
        System.clearProperty("facebook.account");
        // An empty list means the geocoder finds no address until simulateFix sets one.
        AddressGeocoder.addresses = Collections.emptyList();
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        // Setting the root to null wipes the whole database.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        LocationUtil.setCurrentLocation(null);
        LocationUtil.setLocationKey(null);
        // These static fields outlive a test in the same JVM; reflection nulls them so one test's
        // logged user and cached users cannot reach the next.
        setStatic(NearbyFirebase.class, "mInstance", null);
        setStatic(UserInfoUtil.class, "hashUserInfo", null);
        setStatic(UserInfoUtil.class, "hashUserLocation", null);
    }

    /**
     * Sets a static field by name even when it is private; a renamed field makes setup fail with
     * NoSuchFieldException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Launches the app as a phone's launcher does: the manifest's launcher activity.
     */
    static ActivityController<? extends Activity> launchFromLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Takes the launcher intent from the package manager, so the activity the manifest marks
        // as launcher is used instead of a class named here; setup runs the activity through
        // create, start and resume.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void idle() {
        // idle runs only tasks already due and leaves the clock where it is; idleFor moves the
        // clock forward, so delayed posts such as the splash's delay also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Signs in from the splash with the account file's account; returns the screen it opens.
     */
    static Intent signInFromSplash() throws Exception {
        Activity splash = launchFromLauncher().get();
        // One second of looper time lets the splash's delay pass before the Facebook button is
        // clicked.
        idleFor(1000);
        splash.findViewById(R.id.btnFacebook).performClick();
        // The login stub posts its result to the main looper, so idling runs the success callback
        // and whatever the app does next.
        idle();
        // Gives null when the splash started no activity, such as after a failed login.
        return shadowOf(splash).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Map<?, ?> read(String path) {
        // A one-element array lets the anonymous listener hand back its value, since a captured
        // local must be effectively final.
        final Map<?, ?>[] value = new Map<?, ?>[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue(Map.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener fires only once the looper idles; a path with no data, or a cancelled read,
        // leaves null.
        idle();
        return value[0];
    }

    /**
     * Makes the Facebook account that logs in one with these Graph fields.
     */
    void useAccount(String json) throws Exception {
        // Each call writes a new file, so several calls in one test don't overwrite each other.
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The Facebook stubs read this property on every login, profile fetch and Graph call, so
        // the next one uses this account.
        System.setProperty("facebook.account", file.getPath());
    }

    static void grantLocation() {
        // Grants the permissions at application level, which is where PermissionUtils' checks
        // look.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.PERMISSIONS_LOCATION);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A fix from the device's GPS, where the geocoder finds the given city and country.
     */
    static void simulateFix(double latitude, double longitude, String city, String country) {
        // The geocoder's answer carries the same coordinates as the fix, along with the city and
        // country.
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setCountryName(country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        // Set before the fix is delivered, because the app may geocode while it handles the
        // location.
        AddressGeocoder.addresses = Collections.singletonList(address);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Delivers the fix to the listeners registered with the location manager; idling then runs
        // what they post.
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /**
     * The device's geocoder, answering with the addresses that a test sets.
     */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Static and shared by every Geocoder instance; resetProcessState empties it before each
         * test.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns the list as it is, which may be
            // empty.
            return addresses;
        }
    }
}

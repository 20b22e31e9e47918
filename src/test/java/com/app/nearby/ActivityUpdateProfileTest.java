/*
 * Tests for the profile update screen, which opens after sign-in when the gender or birthday is
 * missing. They check that each choice shows at once and is saved to the user's record, and that
 * Done asks for the birthday, then the gender, and then opens the list. They also check how the
 * location text is built from city and country, and how a refused permission and disabled location
 * services are handled.
 */
package com.app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.PermissionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ActivityUpdateProfileTest extends AppTestBase {

    @Test
    public void eachChoiceShowsAtOnceIsSavedAndDoneChecksDateOfBirthThenGender() throws Exception {
        // An account with only an id and a name, so sign-in leads here with every click-to-change
        // prompt visible.
        useAccount("{\"id\": \"9\", \"name\": \"Ann Example\"}");
        Intent intent = signInFromSplash();
        assertEquals(ActivityUpdateProfile.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(ActivityUpdateProfile.class, intent).setup().get();
        assertEquals("Ann Example", text(activity, R.id.tvName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvClickToChangeGender).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvClickToChangeDOB).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvClickToGetLocation).getVisibility());

        // Done with nothing set asks for the date of birth first.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertEquals("Please update Date of Birth", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tvClickToChangeDOB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so month 2 is March and the screen shows "03/07/1990".
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("03/07/1990", text(activity, R.id.tvDob));
        // The stored birthday equals the in-memory user's, so the picked date is saved to the
        // record as millis.
        assertEquals(NearbyFirebase.getInstance().getLoggedUser().getBirthday(), record().get("birthday"));

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        // With a birthday set but the gender still unknown, Done now asks for the gender.
        assertEquals("Please update Gender", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tvClickToChangeGender).performClick();
        AlertDialog genders = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second item, at index 1, shows "Female" and stores gender 2.
        genders.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Female", text(activity, R.id.tvGender));
        assertEquals(2L, record().get("gender"));

        // With both values set, Done finishes this screen and opens the list.
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertTrue(activity.isFinishing());
        assertEquals(ActivityListNearby.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationFixShowsCityAndCountrySavesThemAndPublishesTheEntry() throws Exception {
        Intent intent = signInFromSplash();
        grantLocation();
        Activity activity = Robolectric.buildActivity(ActivityUpdateProfile.class, intent).setup().get();
        // A fix with a city and country shows both, hides the prompt and saves city, country and
        // "lat,lng" to the record. It also publishes a GeoFire entry keyed "uid-1-1990", built
        // from the default account's gender and birth year.
        simulateFix(21.03, 105.85, "Hanoi", "Vietnam");

        assertEquals("Hanoi,\nVietnam", text(activity, R.id.tvLocation));
        assertEquals(View.GONE, activity.findViewById(R.id.tvClickToGetLocation).getVisibility());
        Map<?, ?> record = record();
        assertEquals("Hanoi", record.get("city"));
        assertEquals("Vietnam", record.get("country"));
        assertEquals("21.03,105.85", record.get("lastLocation"));
        String uid = NearbyFirebase.getInstance().getFirebaseId();
        assertEquals(uid + "-1-1990", LocationUtil.getLocationKey());
        // The published entry under "location/<key>" holds the fix's latitude.
        assertEquals(21.03, read("location/" + uid + "-1-1990").get("latitude"));
    }

    @Test
    public void locationTextWithCityAndCountryWithOneOfThemAndWithNeither() throws Exception {
        signInFromSplash();
        // Changes the in-memory signed-in user between starts; each start() builds a fresh screen
        // that reads it.
        User user = NearbyFirebase.getInstance().getLoggedUser();
        user.setLastLocation("21.03,105.85");
        user.setCity("Hanoi");
        // A city alone is shown by itself. City and country are joined by a comma and a newline,
        // and a country alone is shown by itself.
        assertEquals("Hanoi", text(start(), R.id.tvLocation));
        user.setCountry("Vietnam");
        assertEquals("Hanoi,\nVietnam", text(start(), R.id.tvLocation));
        user.setCity(null);
        assertEquals("Vietnam", text(start(), R.id.tvLocation));
        // With neither set, the location text is hidden and the prompt is shown, even though
        // lastLocation still holds a value.
        user.setCountry(null);
        Activity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.tvLocation).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvClickToGetLocation).getVisibility());
    }

    @Test
    public void refusedLocationPermissionIsExplainedAndAskedAgain() throws Exception {
        signInFromSplash();
        Activity activity = start();
        // Opening the screen without the location permission requests it with
        // REQUEST_PERMISSION_LOCATION.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionUtils.REQUEST_PERMISSION_LOCATION, first.requestCode);

        int denied = PackageManager.PERMISSION_DENIED;
        // Both permissions are denied. The explanation dialog's positive button must make a new
        // request for the same permissions and code.
        activity.onRequestPermissionsResult(1, PermissionUtils.PERMISSIONS_LOCATION, new int[]{denied, denied});
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(PermissionUtils.REQUEST_PERMISSION_LOCATION, again.requestCode);
        assertArrayEquals(PermissionUtils.PERMISSIONS_LOCATION, again.requestedPermissions);
    }

    @Test
    public void locationServicesOffOfferToTurnThemOnInTheSettings() throws Exception {
        signInFromSplash();
        grantLocation();
        // The permission is granted but location services are off. The screen offers a "Turn On"
        // dialog that opens the location source settings.
        shadowOf(locationManager()).setLocationEnabled(false);
        Activity activity = start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Turn On", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Opens the screen with a bare intent; it reads whichever user is signed in at that moment.
     */
    private static Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUpdateProfile.class);
        return Robolectric.buildActivity(ActivityUpdateProfile.class, intent).setup().get();
    }

    /**
     * Reads the signed-in user's stored record from "user/<uid>".
     */
    private static Map<?, ?> record() {
        return read("user/" + NearbyFirebase.getInstance().getFirebaseId());
    }
}

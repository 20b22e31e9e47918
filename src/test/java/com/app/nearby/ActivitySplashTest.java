/*
 * Tests for the splash screen's sign-in paths. They cover the delayed Facebook button, a fresh
 * login that writes the user record, failed logins and profiles that cannot be fetched, sessions
 * resumed with or without a record, and logout. The next screen depends on the record. A gender of
 * 1 or 2 together with a birthday leads to the nearby list. A missing or zero gender, or a missing
 * birthday, leads to the profile update screen.
 */
package com.app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.AccessToken;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class ActivitySplashTest extends AppTestBase {
    /**
     * One Facebook access token used both as the current Facebook session and as the Firebase
     * credential.
     */
    private static final String ACCOUNT_TOKEN = "token100000000000001";

    @Test
    public void appStartsWithTheFacebookButtonAfterItsDelay() throws Exception {
        // The launcher opens the splash; its Facebook button is hidden at first and becomes
        // visible after idling 1000.
        Activity splash = launchFromLauncher().get();
        assertEquals(ActivitySplash.class, splash.getClass());
        View button = splash.findViewById(R.id.btnFacebook);
        assertEquals(View.GONE, button.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void facebookLoginWritesTheRecordAndOpensTheList() throws Exception {
        long before = System.currentTimeMillis();
        Intent next = signInFromSplash();

        assertEquals(ActivityListNearby.class.getName(), next.getComponent().getClassName());
        String uid = NearbyFirebase.getInstance().getFirebaseId();
        Map<?, ?> record = read("user/" + uid);
        assertEquals("Sam Example", record.get("name"));
        assertEquals("100000000000001", record.get("socialId"));
        // The account's gender is stored as 1 (male). Whole numbers read back from the database
        // come as Long, hence 1L.
        assertEquals(1L, record.get("gender"));
        // The Facebook birthday text "03/07/1990", parsed month first, gives millis at local
        // midnight of March 7, 1990.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").parse("03/07/1990").getTime(), record.get("birthday"));
        assertEquals("https://example.com/cover.jpg", record.get("coverUrl"));
        // The avatar URL is only checked to contain the social id.
        assertTrue(((String) record.get("avatarUrl")).contains("100000000000001"));
        assertEquals(uid, record.get("uniqueId"));
        assertEquals("facebook", record.get("socialNetwork"));
        // lastActivityTime is the sign-in time, so it is no earlier than the time taken before
        // signing in.
        assertTrue((Long) record.get("lastActivityTime") >= before);
    }

    @Test
    public void failedLoginShowsLoginFailedAndTheButtonAgain() throws Exception {
        // Pointing facebook.account at a file that does not exist makes the Facebook login fail.
        System.setProperty("facebook.account", new File(folder.getRoot(), "missing.json").getPath());
        Activity splash = launchFromLauncher().get();
        idleFor(1000);
        splash.findViewById(R.id.btnFacebook).performClick();
        idle();

        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnFacebook).getVisibility());
        // After the failure the signing-in view is hidden and the splash stays open for another
        // try.
        assertEquals(View.GONE, splash.findViewById(R.id.layoutSigning).getVisibility());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void missingGraphFieldStaysUnsetAndOtherGendersAreFemale() throws Exception {
        // An account with a name and gender "female" but no birthday or cover. Fields it lacks are
        // left out of the record, not written as empty values.
        useAccount("{\"id\": \"7\", \"name\": \"Kim Example\", \"gender\": \"female\"}");
        Intent next = signInFromSplash();

        Map<?, ?> record = read("user/" + NearbyFirebase.getInstance().getFirebaseId());
        assertEquals("Kim Example", record.get("name"));
        // Gender "female" is stored as 2.
        assertEquals(2L, record.get("gender"));
        assertFalse(record.containsKey("birthday"));
        assertFalse(record.containsKey("coverUrl"));
        // Without a birthday, the next screen is the profile update.
        assertEquals(ActivityUpdateProfile.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void missingGenderOpensUpdateProfile() throws Exception {
        // No gender field at all: the record gets no gender key, and the profile update opens even
        // though a birthday is present.
        useAccount("{\"id\": \"8\", \"name\": \"Lee Example\", \"birthday\": \"12/31/1985\"}");
        Intent next = signInFromSplash();

        assertFalse(read("user/" + NearbyFirebase.getInstance().getFirebaseId()).containsKey("gender"));
        assertEquals(ActivityUpdateProfile.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sessionWithRecordGoesStraightOn() throws Exception {
        // A resumed session whose record has gender 2 and a birthday finishes the splash and goes
        // straight to the list.
        Activity splash = resumeWithRecord(2);
        assertTrue(splash.isFinishing());
        assertEquals(ActivityListNearby.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionWithGenderZeroOpensUpdateProfile() throws Exception {
        // Gender 0 counts as unset even when a birthday is present.
        Activity splash = resumeWithRecord(0);
        assertEquals(ActivityUpdateProfile.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookTokenWithoutFirebaseSessionSignsInWithIt() throws Exception {
        // A Facebook token without a Firebase session: the splash signs in to Firebase with the
        // token, writes the record and opens the list.
        AccessToken.setCurrentAccessToken(new AccessToken(ACCOUNT_TOKEN));
        Activity splash = launchFromLauncher().get();
        idle();

        assertTrue(NearbyFirebase.getInstance().isAuthenticated());
        assertEquals("Sam Example", read("user/" + NearbyFirebase.getInstance().getFirebaseId()).get("name"));
        assertEquals(ActivityListNearby.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookProfileThatCanNotBeFetchedShowsTheButtonAgain() throws Exception {
        System.setProperty("facebook.account", new File(folder.getRoot(), "missing.json").getPath());
        AccessToken.setCurrentAccessToken(new AccessToken(ACCOUNT_TOKEN));
        Activity splash = launchFromLauncher().get();
        idleFor(1000);

        // When the profile cannot be read, the Facebook token is cleared and the button is offered
        // again.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnFacebook).getVisibility());
    }

    @Test
    public void sessionWithoutRecordShowsTheButtonAndDropsTheFacebookToken() throws Exception {
        // A Firebase session exists but has no stored record. The splash then drops the Facebook
        // token, shows the button and stays open.
        signInToFirebase();
        AccessToken.setCurrentAccessToken(new AccessToken(ACCOUNT_TOKEN));
        Activity splash = launchFromLauncher().get();
        idleFor(1000);

        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnFacebook).getVisibility());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void logoutSignsOutAndReturnsToTheSplashButton() throws Exception {
        Intent list = signInFromSplash();
        Activity activity = Robolectric.buildActivity(ActivityListNearby.class, list).setup().get();
        // Logout clears both the Facebook token and the Firebase user, finishes the list and
        // starts the splash, which shows the button again.
        shadowOf(activity).clickMenuItem(R.id.menu_logout);

        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
        Intent splashIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), splashIntent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, splashIntent).setup().get();
        idleFor(1000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnFacebook).getVisibility());
    }

    /**
     * Resumes a Firebase session whose record has a birthday and this gender.
     */
    private static Activity resumeWithRecord(int gender) throws Exception {
        // The session is created first, so getFirebaseId() gives the uid the record must be stored
        // under.
        signInToFirebase();
        Map<String, Object> record = new HashMap<>();
        record.put("uniqueId", NearbyFirebase.getInstance().getFirebaseId());
        record.put("gender", gender);
        // Any nonzero birthday; only the gender differs between callers.
        record.put("birthday", 600000000000L);
        FirebaseDatabase.getInstance().getReference().child("user/" + NearbyFirebase.getInstance().getFirebaseId())
                .setValue(record);

        Activity splash = launchFromLauncher().get();
        idle();
        return splash;
    }

    private static void signInToFirebase() {
        // Signs in to Firebase directly with the Facebook credential for the same token, without
        // going through a splash screen.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(ACCOUNT_TOKEN));
    }
}

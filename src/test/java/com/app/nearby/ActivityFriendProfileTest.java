/*
 * Robolectric tests for the friend profile screen, which open() starts with the id as its
 * "uniqueId" extra. They check three things. Missing gender, birthday and place show "unknown".
 * The Facebook button needs a socialId, and it prefers the installed Facebook app's link over the
 * web URL. An empty id or one without a user closes the screen with a toast.
 */
package com.app.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.app.nearby.listener.OnFetchUserInfoListener;
import com.app.nearby.util.UserInfoUtil;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class ActivityFriendProfileTest extends AppTestBase {

    @Test
    public void missingFieldsShowUnknownAndWithoutASocialIdFacebookCanNotOpen() {
        // A user given only an id and a name, so every other field keeps its default. That
        // includes gender -1, birthday 0 and no socialId.
        User user = new User();
        user.setUniqueId("u1");
        user.setName("Nobody");
        UserInfoUtil.saveUserInfo(user);
        Activity profile = open("u1");

        assertEquals("unknown", text(profile, R.id.tvGender));
        assertEquals("unknown", text(profile, R.id.tvDob));
        assertEquals("unknown", text(profile, R.id.tvLocation));
        profile.findViewById(R.id.btnUpdateFromFacebook).performClick();
        assertEquals("Can not open Facebook profile", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookProfileOpensInTheFacebookAppOrElseOnTheWeb() {
        Map<String, Object> record = new HashMap<>();
        record.put("uniqueId", "u2");
        record.put("socialId", "42");
        record.put("country", "Vietnam");
        // The record is written straight into the database under "user/u2". fetchUserInfo is
        // called with a listener that does nothing, and idle() lets that call finish before the
        // screen opens.
        FirebaseDatabase.getInstance().getReference().child("user/u2").setValue(record);
        NearbyFirebase.getInstance().fetchUserInfo("u2", new OnFetchUserInfoListener() {
            @Override
            public void onCompleted(User user) {
            }
        });
        idle();
        Activity profile = open("u2");
        assertEquals("Vietnam", text(profile, R.id.tvLocation));

        profile.findViewById(R.id.btnUpdateFromFacebook).performClick();
        // Without the Facebook app installed, the click starts the plain web profile URL built
        // from socialId 42.
        assertEquals("https://www.facebook.com/42", shadowOf(profile).getNextStartedActivity().getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        shadowOf(profile.getPackageManager()).installPackage(facebook);
        profile.findViewById(R.id.btnUpdateFromFacebook).performClick();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/42",
                shadowOf(profile).getNextStartedActivity().getDataString());
    }

    @Test
    public void noIdOrAnUnknownUserShowsAToastAndCloses() {
        // Both an empty id and an id with no stored user must finish the activity and show the
        // same toast.
        for (String id : new String[]{"", "nobody"}) {
            assertTrue(open(id).isFinishing());
            assertEquals("Can not view profile. Please try again", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * setup() takes the screen through create, start and resume, so its views are filled before
     * the test reads them.
     */
    private static Activity open(String uniqueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFriendProfile.class)
                .putExtra("uniqueId", uniqueId);
        return Robolectric.buildActivity(ActivityFriendProfile.class, intent).setup().get();
    }
}

// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the profile of the account
// that is logged in.
package com.facebook;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Profile {
    private static Profile currentProfile;
    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    /**
     * Later on the main thread, as a Graph call answers: sets the current profile from the account
     * file while a token is current.
     */
    public static void fetchProfileForCurrentAccessToken() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject account = FacebookAccount.read();
                if (AccessToken.getCurrentAccessToken() != null && account != null) {
                    currentProfile = new Profile(account.optString("id"));
                }
            }
        });
    }

    public String getId() {
        return id;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}

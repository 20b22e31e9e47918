/*
 * Wraps a Firebase Realtime Database root with two branches: user records under "user" and GeoFire
 * positions under "location". The Facebook path writes Graph fields into the signed-in user's
 * record through updateInfoByField, then rereads it with fetchUserDataFromServer, which caches the
 * result as the logged user. Location methods build a fresh GeoFire on each call. Nearby search
 * runs a radius query whose keys are turned into NearByUser objects, while random search reads the
 * 100 most recently active user records. Results reach callers only through listener callbacks,
 * and two of the lookups also store users through UserInfoUtil.
 */
package com.app.nearby;

import android.os.Bundle;

import com.app.nearby.listener.OnFetchUserInfoListener;
import com.app.nearby.listener.OnFindingNearByFriendListener;
import com.app.nearby.listener.OnFindingRandomFriendListener;
import com.app.nearby.listener.OnUpdateInfoListener;
import com.app.nearby.util.DateTimeUtil;
import com.app.nearby.util.LocationUtil;
import com.app.nearby.util.UserInfoUtil;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance creates the instance on its first call; loggedUser lives on that instance, so only
 * code that goes through getInstance sees the user cached by fetchUserDataFromServer.
 */
public class NearbyFirebase {
    private static NearbyFirebase mInstance;

    /**
     * Child names of the two branches every path is built from: profile records and GeoFire
     * positions.
     */
    private final String FIREBASE_USER = "user";
    private final String FIREBASE_LOCATION = "location";


    /**
     * Root reference of the default database, taken once at construction; every path below starts
     * from it via getFireBase.
     */
    private DatabaseReference mFireBase;
    /**
     * Written only by fetchUserDataFromServer. It becomes null when the record is absent or lacks
     * a uniqueId, and a cancelled read leaves it unchanged.
     */
    private User loggedUser;

    public NearbyFirebase(){
        mFireBase = FirebaseDatabase.getInstance().getReference();
    }

    public static NearbyFirebase getInstance() {
        if (mInstance == null) {
            mInstance = new NearbyFirebase();
        }
        return mInstance;
    }

    /**
     * Returns an empty string rather than null when nobody is signed in; fetchUserDataFromServer
     * and updateInfoByField check isAuthenticated before building a path from it.
     */
    public String getFirebaseId() {
        return FirebaseAuth.getInstance().getCurrentUser() != null ? FirebaseAuth.getInstance().getCurrentUser().getUid() : "";
    }

    public boolean isAuthenticated() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    public DatabaseReference getFireBase() {
        return mFireBase;
    }

    /**
     * Reads the signed-in user's record once. The listener gets exactly one call, with null when
     * signed out, on cancellation, or when the record is absent or has an empty uniqueId.
     */
    public void fetchUserDataFromServer(final OnFetchUserInfoListener listener) {
        if (!isAuthenticated()) {
            listener.onCompleted(null);
        } else {
            DatabaseReference queryRef = getFireBase().child(FIREBASE_USER).child(getFirebaseId());
            queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User user = dataSnapshot.getValue(User.class);
                    // A record with an empty uniqueId is treated as missing, so both the caller
                    // and loggedUser see null rather than a partial profile.
                    if (user != null && StringUtil.isNullOrEmpty(user.getUniqueId())) {
                        user = null;
                    }
                    // Cached before notifying, so the listener can already read getLoggedUser.
                    setLoggedUser(user);
                    listener.onCompleted(user);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    listener.onCompleted(null);
                }
            });
        }
    }

    /**
     * Pulls the Facebook profile, writes it into the user's record, and then re-reads that record.
     * Nothing is reported to the listener when there is no access token; a Graph error reports
     * onFailed.
     */
    public void updateInfoByFacebookInfo(final OnUpdateInfoListener listener) {
        if (AccessToken.getCurrentAccessToken() != null) {

            // Refreshes Profile.getCurrentProfile, which supplies avatarUrl below only if it is
            // already set when the Graph reply arrives.
            Profile.fetchProfileForCurrentAccessToken();

            Bundle parameters = new Bundle();
            // Requested Graph fields. Each is parsed in its own try block below, so a missing
            // field only leaves that key out of the update.
            parameters.putString("fields", "id,name,birthday,gender,cover");
            // "/me" is the token's own user: Profile.getCurrentProfile() may still be null here,
            // because fetchProfileForCurrentAccessToken runs asynchronously.
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", parameters, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {

                            if (response.getError() == null) {
                                JSONObject json = response.getJSONObject();
                                QLog.printLogD(json.toString());

                                // Only keys put here are changed; updateChildren leaves the
                                // record's other children as they were.
                                HashMap<String, Object> info = new HashMap<>();
                                try {
                                    String id = json.getString("id");
                                    info.put("socialId", id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    String name = json.getString("name");
                                    info.put("name", name);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // Stored as 1 for "male" and 2 for any other string, e.g.
                                    // "female" becomes 2. The adapter's showData styles 1 as male
                                    // and every other value as female.
                                    String gender = json.getString("gender");
                                    if (gender != null) {
                                        if (gender.equals("male")) {
                                            info.put("gender", 1);
                                        } else {
                                            info.put("gender", 2);
                                        }
                                    } else {
                                        info.put("gender", -1);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    String birthday = json.getString("birthday");
                                    if (birthday != null) {
                                        //set birthday to account
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                        info.put("birthday", simpleDateFormat.parse(birthday).getTime());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // When cover is absent getJSONObject throws, and coverUrl is
                                    // not written.
                                    JSONObject cover = json.getJSONObject("cover");
                                    if (cover != null) {
                                        String coverUrl = cover.getString("source");
                                        if (coverUrl != null) {
                                            info.put("coverUrl", coverUrl);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (Profile.getCurrentProfile() != null) {
                                    // URI of a 480 by 480 pixel picture, taken from the cached
                                    // profile.
                                    info.put("avatarUrl", Profile.getCurrentProfile().getProfilePictureUri(480, 480).toString());
                                }
                                // uniqueId is the auth uid, which fetchUserDataFromServer requires
                                // to be non-empty before it accepts the record.
                                info.put("uniqueId", getFirebaseId());
                                info.put("socialNetwork", "facebook");
                                // ServerValue.TIMESTAMP is replaced by the server's time on write;
                                // findRandomFriend orders records by this field.
                                info.put("lastActivityTime", ServerValue.TIMESTAMP);
                                // Success is reported only after the reread returns an accepted
                                // record, so by then loggedUser already holds the updated profile.
                                updateInfoByField(info, new OnUpdateInfoListener() {
                                    @Override
                                    public void onSuccess() {
                                        fetchUserDataFromServer(new OnFetchUserInfoListener() {
                                            @Override
                                            public void onCompleted(User user) {
                                                if (user == null) {
                                                    listener.onFailed();
                                                } else {
                                                    listener.onSuccess();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed() {
                                        listener.onFailed();
                                    }
                                });
                            } else {
                                listener.onFailed();
                            }
                        }
                    }
            ).executeAsync();

        }
    }

    /**
     * Merges info into the signed-in user's record. Exactly one listener call follows: onFailed
     * when signed out, when info is null, or when the write returns an error.
     */
    public void updateInfoByField(HashMap<String, Object> info, final OnUpdateInfoListener listener) {
        if (!isAuthenticated()) {
            listener.onFailed();
        } else if (info == null) {
            listener.onFailed();
        } else {
            DatabaseReference ref = getFireBase().child(FIREBASE_USER).child(getFirebaseId());
            ref.updateChildren(info, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed();
                    }
                }
            });
        }
    }

    /**
     * key must match the stored GeoFire key exactly, e.g. the uniqueId-gender-year form that
     * generateUser writes.
     */
    public void removeLocation(String key){
        GeoFire geoFire = new GeoFire(getFireBase().child(FIREBASE_LOCATION));
        geoFire.removeLocation(key);
    }

    /**
     * Does nothing when LocationUtil has no fix, and write errors are dropped by the empty
     * callback. The key comes from LocationUtil.getLocationKey, so its format decides what
     * findNearByFriends later passes to NearByUser.
     */
    public void updateCurrentLocation() {
        GeoFire geoFire = new GeoFire(getFireBase().child(FIREBASE_LOCATION));
        String key = LocationUtil.getLocationKey();
        if (LocationUtil.getCurrentLocation() != null) {
            GeoLocation location = new GeoLocation(LocationUtil.getCurrentLocation().latitude, LocationUtil.getCurrentLocation().longitude);
            geoFire.setLocation(key, location, new GeoFire.CompletionListener() {
                @Override
                public void onComplete(String key, DatabaseError error) {
                }
            });
        }
    }

    /**
     * The radius grows linearly with times; GeoFire radii are in kilometres, so times 3 searches
     * 30 km around the current fix. LocationUtil.getCurrentLocation must be non-null here, unlike
     * in updateCurrentLocation, which checks it.
     */
    public void findNearByFriends(int times, final OnFindingNearByFriendListener listener) {
        GeoFire geoFire = new GeoFire(getFireBase().child(FIREBASE_LOCATION));
        GeoLocation location = new GeoLocation(LocationUtil.getCurrentLocation().latitude, LocationUtil.getCurrentLocation().longitude);
        // The listener is removed at onGeoQueryReady, so each call reports its matches once.
        final GeoQuery geoQuery = geoFire.queryAtLocation(location, 10.0F * times);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                // thong tin luu trong key: uniqueId - gender - yob
                NearByUser user = new NearByUser(key, location);
                //not add logged user to list
                if (StringUtil.isNullOrEmpty(user.getUniqueId()) || !user.getUniqueId().equals(getFirebaseId())) {
                    // Only the signed-in user's own key is skipped; a key whose parsed uniqueId is
                    // empty is still reported.
                    listener.onFoundNewFriend(key, user);
                }
            }

            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {

            }

            @Override
            public void onGeoQueryReady() {
                // Fires once the initial matches have all been delivered.
                geoQuery.removeAllListeners();
                listener.onFinished();
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                // An error reports onError instead of onFinished, and the query's listeners stay
                // attached.
                listener.onError();
            }
        });
    }

    public void findRandomFriend(final OnFindingRandomFriendListener listener) {

        // Ordering by lastActivityTime and then limitToLast(100) keeps the 100 records with the
        // largest timestamps, that is, the most recently active users.
        Query queryRef = getFireBase().child(FIREBASE_USER).orderByChild("lastActivityTime").limitToLast(100);
        // This child listener is never removed, so onFoundNewFriend keeps firing as newer records
        // enter the window, not only for the first batch.
        queryRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                User user = dataSnapshot.getValue(User.class);
                if(user != null) {
                    // Comparing uniqueId with the auth uid excludes the signed-in user; records
                    // with an empty uniqueId pass through under that empty key.
                    if (StringUtil.isNullOrEmpty(user.getUniqueId()) || !user.getUniqueId().equals(getFirebaseId())) {
                        //not add logged user to list
                        listener.onFoundNewFriend(user.getUniqueId(), user);
                        // Caching here lets the adapter's getView find the profile through
                        // UserInfoUtil without another read.
                        UserInfoUtil.saveUserInfo(user);
                    }
                }
            }
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                if(databaseError!=null) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Reads any user record once by its key. The result, which can be null for an absent record,
     * is saved through UserInfoUtil before the listener gets it; an empty key or a cancelled read
     * reports null without saving.
     */
    public void fetchUserInfo(String uniqueId, final OnFetchUserInfoListener listener) {
        if (StringUtil.isNullOrEmpty(uniqueId)) {
            listener.onCompleted(null);
        } else {
            DatabaseReference queryRef = getFireBase().child(FIREBASE_USER).child(uniqueId);
            queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User user = dataSnapshot.getValue(User.class);
                    UserInfoUtil.saveUserInfo(user);
                    listener.onCompleted(user);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    listener.onCompleted(null);
                }
            });
        }
    }

    /**
     * Seeds 100 records under the keys unique0 to unique99, overwriting any existing ones, each
     * with a GeoFire entry at one shared point. Each GeoFire key joins uniqueId, gender and year
     * of birth with hyphens, e.g. unique7-2-1985.
     */
    public void generateUser() {
        GeoFire geoFire = new GeoFire(getFireBase().child(FIREBASE_LOCATION));
        GeoLocation location = new GeoLocation(10.7672593, 106.6574144);
        for (int i = 0; i < 100; i++) {
            User user = new User();
            user.setName("Name " + i);
            user.setUniqueId("unique" + i);
            // nextInt(2) + 1 gives gender 1 or 2, the same codes the Facebook path writes.
            user.setGender(new Random().nextInt(2) + 1);
            // nextInt(8835876) * 100000L is long arithmetic, so birthdays spread from 1970 to
            // 8835875 * 100000 ms, in 1998.
            user.setBirthday(new Random().nextInt(8835876) * 100000L);
            user.setLastLocation("10.7672593,106.6574144");
            DatabaseReference queryRef = getFireBase().child(FIREBASE_USER).child("unique" + i);
            queryRef.setValue(user);

            String key = user.getUniqueId() + "-" + user.getGender() + "-" + DateTimeUtil.getYearOfBirth(user.getBirthday());
            geoFire.setLocation(key, location, new GeoFire.CompletionListener() {
                @Override
                public void onComplete(String key, DatabaseError error) {
                }
            });
        }
    }

    /**
     * Null until fetchUserDataFromServer has found an accepted record.
     */
    public User getLoggedUser() {
        return loggedUser;
    }

    private void setLoggedUser(User loggedUser) {
        this.loggedUser = loggedUser;
    }

}

// Stand-in for GeoFire (not served here): points stored by key under a place of the database
// replacement, and found again by distance.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

public class GeoFire {
    private final DatabaseReference databaseReference;

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }

    public GeoFire(DatabaseReference databaseReference) {
        this.databaseReference = databaseReference;
    }

    public void setLocation(final String key, GeoLocation location, final CompletionListener completionListener) {
        Map<String, Object> update = new HashMap<>();
        // Stores the GeoLocation object itself under the key, unlike GeoFire, which writes a
        // geohash "g" and an "l" array of latitude and longitude.
        update.put(key, location);
        databaseReference.updateChildren(update, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                completionListener.onComplete(key, databaseError);
            }
        });
    }

    public void removeLocation(String key) {
        databaseReference.child(key).setValue(null);
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(databaseReference, center, radius);
    }
}

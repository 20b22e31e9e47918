// Stand-in for GeoFire (not served here): a search for the stored points within a radius.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final DatabaseReference databaseReference;
    private final GeoLocation center;
    private final double radius;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();

    GeoQuery(DatabaseReference databaseReference, GeoLocation center, double radius) {
        this.databaseReference = databaseReference;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Reports each stored key whose great-circle distance from the center is within the radius in
     * km, then onGeoQueryReady; nothing once the listener is removed.
     */
    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        listeners.add(listener);
        // Unlike GeoFire, whose queries stay live and report keys that exit or move, this reads
        // the points once, so onKeyExited and onKeyMoved are never called.
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!listeners.contains(listener)) {
                    return;
                }
                Map<?, ?> points = dataSnapshot.getValue(Map.class);
                if (points != null) {
                    for (Map.Entry<?, ?> point : points.entrySet()) {
                        Map<?, ?> fields = (Map<?, ?>) point.getValue();
                        // Each point is read from latitude and longitude children, not from the
                        // geohash and coordinate array that GeoFire stores.
                        GeoLocation location = new GeoLocation(((Number) fields.get("latitude")).doubleValue(),
                                ((Number) fields.get("longitude")).doubleValue());
                        if (distanceKm(center, location) <= radius) {
                            listener.onKeyEntered((String) point.getKey(), location);
                        }
                    }
                }
                listener.onGeoQueryReady();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGeoQueryError(databaseError);
            }
        });
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    private static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLatitude = Math.toRadians(b.latitude - a.latitude);
        double dLongitude = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}

// Stand-in for the SmartLocation library (not served here): it hands on to the platform's
// LocationManager and Geocoder, which the host simulates in place of a device.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SmartLocation {
    /**
     * The request that each context has running, as one location control a context.
     */
    private static final Map<Context, LocationListener> REQUESTS = new WeakHashMap<>();
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl(context, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public GeocodingControl geocoding() {
        return new GeocodingControl(context);
    }

    public static class LocationControl {
        private final Context context;
        private final LocationManager locationManager;

        LocationControl(Context context, LocationManager locationManager) {
            this.context = context;
            this.locationManager = locationManager;
        }

        public LocationControl oneFix() {
            return this;
        }

        public LocationState state() {
            return new LocationState(locationManager);
        }

        /**
         * Listens on every enabled provider and reports the first fix only, in place of the
         * context's earlier request.
         */
        public void start(final OnLocationUpdatedListener listener) {
            stop();
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    locationManager.removeUpdates(this);
                    listener.onLocationUpdated(location);
                }
            };
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            }
            REQUESTS.put(context, locationListener);
        }

        /**
         * Ends the context's request, if one runs: its listener gets no fix.
         */
        public void stop() {
            LocationListener locationListener = REQUESTS.remove(context);
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    public static class LocationState {
        private final LocationManager locationManager;

        LocationState(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        public boolean locationServicesEnabled() {
            return locationManager.isLocationEnabled();
        }

        public boolean isAnyProviderAvailable() {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    public static class GeocodingControl {
        private final Context context;

        GeocodingControl(Context context) {
            this.context = context;
        }

        /**
         * Reports the addresses found for the location on the main thread, null when the lookup fails.
         */
        public void reverse(final Location location, final OnReverseGeocodingListener listener) {
            List<Address> addresses;
            try {
                addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                addresses = null;
            }
            final List<Address> results = addresses;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAddressResolved(location, results);
                }
            });
        }
    }
}

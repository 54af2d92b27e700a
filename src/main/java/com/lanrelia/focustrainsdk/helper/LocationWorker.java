/*
 * Process-wide singleton around LocationManager that keeps the most recent position. The position
 * comes from the last known GPS and network fixes in getCurrentLocation, or from live updates of
 * every provider after startDefining. The listener fires only on the first live fix, while
 * lastLocation is still null, so calling getCurrentLocation first with a fix available suppresses
 * that notification. setListener must come before live updates arrive, since the update path calls
 * it directly. Every LocationManager call except isLocationEnabled is skipped without
 * fine-location permission.
 */
package com.lanrelia.focustrainsdk.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class LocationWorker {
    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds and minimum distance in
     * metres between updates.
     */
    private static final long MIN_TIME = 5000;
    private static final float MIN_DISTANCE = 60.96f;
    /**
     * Built from the first context passed; later contexts are ignored.
     */
    private static LocationWorker instance;

    private LocationChangeListener listener;
    private LocationManager locationManager;
    private Location lastLocation;

    public interface LocationChangeListener {
        void onLocationChanged();
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    private LocationWorker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationWorker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationWorker(context);
        }
        return instance;
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the first live fix notifies, and later fixes just replace lastLocation.
            if (lastLocation == null) {
                lastLocation = location;
                listener.onLocationChanged();
            } else {
                lastLocation = location;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public Location getCurrentLocation(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (locationGps != null && locationNetwork != null) {
                // With both fixes present, the network fix wins only if isBetterLocation prefers
                // it over GPS.
                if (isBetterLocation(locationNetwork, locationGps)) {
                    lastLocation = locationNetwork;
                } else {
                    lastLocation = locationGps;
                }
            } else if (locationGps != null) {
                lastLocation = locationGps;
            } else if (locationNetwork != null) {
                lastLocation = locationNetwork;
            }
        }
        // Without permission or without any fix, returns whatever was stored before, possibly
        // null.
        return lastLocation;
    }

    public void stopDefining(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void startDefining(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Registers the same listener with every provider, so fixes from all of them are mixed
            // in lastLocation.
            for (String provider : locationManager.getAllProviders()) {
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener);
            }
        }
    }

    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        // Accuracy is a radius, smaller being better; the cast truncates, so 10.7 against 10.2
        // gives 0 and counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Equal or better accuracy wins; worse wins only by at most 200 and from the same
        // provider: network 30 against GPS 20 gives delta 10 across providers, so GPS is kept.
        if (isMoreAccurate) {
            return true;
        } else if (!isLessAccurate) {
            return true;
        } else if (!isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            // Two null providers count as the same.
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public void setListener(LocationChangeListener listener) {
        this.listener = listener;
    }

    public boolean isLocationEnabled() {
        // True if either GPS or network is enabled; no permission is checked here.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}

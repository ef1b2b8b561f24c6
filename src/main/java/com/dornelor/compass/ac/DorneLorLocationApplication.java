/*
 * Builds one location client per process and routes its fixes. onCreate stores the singleton and
 * the client; the fragment sets the altitude listener and locationText and then calls start, and
 * every fix after that goes to the listener and to the geocoder. The listener is called without a
 * null check, so it must be set before start; a missing locationText only ends in the logged
 * exception.
 */
package com.dornelor.compass.ac;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The application: holds the location client, which reports each fix's altitude to the
 * AltitudeListener and writes its address into locationText.
 */
public class DorneLorLocationApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static DorneLorLocationApplication instance;
    /** The screen's location text, handed over by the fragment. */
    public TextView locationText;
    public LocationClient locationClient;
    private AltitudeListener altitudeListener;

    public interface AltitudeListener {
        void onAltitude(double altitude);
    }

    public static DorneLorLocationApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        locationClient = new LocationClient();
    }

    /**
     * Keeps the listener that gets the altitude of each fix the location client receives.
     */
    public void setAltitudeListener(AltitudeListener listener) {
        altitudeListener = listener;
    }

    /**
     * Takes location updates from every enabled provider once started. The fragment checks the
     * location permission, hands over its listener and its location text before it starts it.
     */
    public class LocationClient implements LocationListener {
        private boolean started = false;

        public boolean isStarted() {
            return started;
        }

        public void start() {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                // One second minimum interval and zero minimum distance for each provider enabled
                // at this moment; providers enabled later are not added by this loop.
                lm.requestLocationUpdates(provider, 1000, 0, this);
            }
            // Set once and never reset, so isStarted tells that start ran, not that updates still
            // arrive.
            started = true;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location.hasAltitude()) {
                altitudeListener.onAltitude(location.getAltitude());
            }
            try {
                // The lookup runs on the thread that delivers the fix and asks for one result; any
                // exception is logged and leaves the text as it was.
                List<Address> addresses = new Geocoder(DorneLorLocationApplication.this, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    // Missing parts concatenate as "null" and are then removed, keeping their
                    // spaces: country and locality alone give "United Kingdom  London ".
                    locationText.setText((address.getCountryName() + " " + address.getAdminArea() + " "
                            + address.getLocality() + " " + address.getFeatureName()).replace("null", ""));
                }
            } catch (Exception e) {
                Log.e("获取地址失败", "application", e);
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
    }
}

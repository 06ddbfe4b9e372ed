/*
 * Keeps the device's latitude and longitude written to the database through
 * DBHelper.updateLocation while the service runs, using two sources. The listener from getListener
 * receives updates from the best enabled provider and records each fix. A Handler loop polls
 * getLocation, which falls back through the last known fixes of the best, GPS, network and passive
 * providers, and writes any result it finds. Both paths overwrite the static lastLocation, so it
 * holds whichever fix was set most recently. Without fine-location permission the service calls
 * stopSelf in onCreate and neither path starts.
 */
package ua.zt.peha84.rtomaker.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import timber.log.Timber;

import ua.zt.peha84.rtomaker.db.DBHelper;

public class LocationListenerService extends Service {

    /**
     * Clients that bind receive this binder and call getLocationListener to reach the running
     * service instance.
     */
    private final IBinder binder = new LocationListenerBinder();
    private DBHelper db;
    /**
     * Drives the polling loop; it stays null when permission was missing in onCreate, which
     * onDestroy checks before using it.
     */
    private Handler handlerLocationUpdate;

    private LocationListener listener;
    private LocationManager locManager;
    /**
     * Chosen once in onCreate; null if no enabled provider exists or permission was missing, in
     * which case getLocation goes straight to the fixed providers.
     */
    private String provider;
    /**
     * Static, so the value is shared by every instance and survives between service lifetimes
     * within the process.
     */
    private static Location lastLocation = null;

    public class LocationListenerBinder extends Binder {
        public LocationListenerService getLocationListener() {
            return LocationListenerService.this;
        }
    }

    public LocationListenerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DBHelper(this);

        Timber.d("onCreate - creating listener");
        listener = getListener();
        Timber.d("onCreate - ..ok");

        Timber.d("onCreate - binding LocationManager");
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Timber.d("onCreate - ..ok");

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Timber.d("onCreate - permiss +");

            Timber.d("onCreate - finding provider");
            // With enabledOnly set to true this returns null when no provider is enabled, which
            // skips both the registration and the startup seed below.
            provider = locManager.getBestProvider(new Criteria(), true);
            Timber.d("onCreate - ..ok");

            if (provider != null) {
                Timber.d("onCreate - provider = %s", provider);

                // Updates come at most every 1000 ms and after at least 1 metre of movement;
                // getListener returns the listener already made above, so a single object is
                // registered.
                locManager.requestLocationUpdates(provider, 1000, 1, getListener());
                Timber.d("onCreate - locManager requestLocationUpdates");

                // Seeds lastLocation at startup by trying the chosen provider, then GPS, network
                // and passive; this seed is only logged and is not written to the database.
                lastLocation = locManager.getLastKnownLocation(provider);

                if (lastLocation == null) {
                    lastLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (lastLocation == null) {
                        lastLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (lastLocation == null) {
                            lastLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            if (lastLocation != null) {
                                Timber.d("onCreate - PASSIVE_PROVIDER location(%s, %s)", lastLocation.getLatitude(), lastLocation.getLongitude());
                            }
                        } else {
                            Timber.d("onCreate - NETWORK_PROVIDER location(%s, %s)", lastLocation.getLatitude(), lastLocation.getLongitude());
                        }
                    } else {
                        Timber.d("onCreate - GPS_PROVIDER location(%s, %s)", lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    Timber.d("onCreate - BEST_PROVIDER location(%s, %s)", lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }

            // new Handler() binds to the looper of the thread running onCreate, which for a
            // service is the main thread. The first run is queued at once, and each run writes a
            // fix only when getLocation finds one.
            handlerLocationUpdate = new Handler();
            handlerLocationUpdate.post (new Runnable () {
                @Override
                public void run () {
                    Location currentLocation = getLocation ();
                    if ( currentLocation != null ) {
                        updateLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
                    }
                    // runs again every 5 seconds until the callbacks are removed in onDestroy
                    handlerLocationUpdate.postDelayed (this,5000);
                }
            });
        } else {
            this.stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns the cached fix from the first provider in the chain that has one, or null. Each
     * lookup sits in its own try, so a provider that throws makes the search move on to the next
     * one.
     */
    private Location getLocation() {
        Timber.d("getLocation");

        // Cleared first so that missing permission or an empty chain returns null rather than an
        // older fix.
        lastLocation = null;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Timber.d("getLocation - provider = %s", provider);

            if (provider != null) {
                try {
                    Timber.d("lastLocation = locManager.getLastKnownLocation(provider) - begin");
                    lastLocation = locManager.getLastKnownLocation(provider);
                    Timber.d("lastLocation = locManager.getLastKnownLocation(provider) - end");
                } catch (Exception ex) {
                    lastLocation = null;
                    Timber.d("lastLocation = locManager.getLastKnownLocation(provider) - ERROR");
                }
            }

            if (lastLocation == null) {
                try {
                    lastLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {
                    Timber.e("ERROR - lastLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);");
                }

                if (lastLocation == null) {
                    try {
                        lastLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                        Timber.e("ERROR - lastLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);");
                    }

                    if (lastLocation == null) {
                        try {
                            lastLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        } catch (Exception ex) {
                            Timber.e("ERROR - lastLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);");
                        }

                        if (lastLocation != null) {
                            Timber.d("getLocation - PASSIVE_PROVIDER location(%s, %s)", lastLocation.getLatitude(), lastLocation.getLongitude());
                        } else {
                            Timber.d("getLocation - location is null");
                        }
                    } else {
                        Timber.d("getLocation - NETWORK_PROVIDER location(%s, %s)", lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    Timber.d("getLocation - GPS_PROVIDER location(%s, %s)", lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            } else {
                Timber.d("getLocation - BEST_PROVIDER location(%s, %s)", lastLocation.getLatitude(), lastLocation.getLongitude());
            }

        }

        return lastLocation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (locManager != null && listener != null) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // getListener returns the existing field here, so the same object registered in
                // onCreate is the one removed.
                locManager.removeUpdates(getListener());
            }
            locManager = null;
            listener = null;
        }
        if (handlerLocationUpdate!=null){
            // A null token removes every pending callback and message, which cancels the next
            // repost and ends the polling loop.
            handlerLocationUpdate.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The single database write path, used by both the polling loop and the listener callback.
     */
    private void updateLocation(Double latitude, Double longitude) {
        db.updateLocation(latitude, longitude);
    }

    /**
     * Creates the listener lazily and caches it in the field, so every caller gets the same
     * object; removeUpdates needs that object to unregister what requestLocationUpdates
     * registered.
     */
    private LocationListener getListener() {
        if (listener == null) {
            //Define a listener that responds to location updates
            try {
                listener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        Timber.d("onLocationChanged location(%s, %s)", location.getLatitude(), location.getLongitude());
                        // Each callback fix replaces the shared lastLocation and is written to the
                        // database at once.
                        lastLocation = location;
                        updateLocation(location.getLatitude(), location.getLongitude());
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras){
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                };
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return listener;
    }
}

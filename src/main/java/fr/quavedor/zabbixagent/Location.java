package fr.quavedor.zabbixagent;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

/**
 * Asks for location updates as soon as it is constructed, and waitForLocation polls for the first
 * fix. Updates arrive on the main looper, so waitForLocation must not run on the main thread. Its
 * sleeping would block delivery of the fix it waits for.
 */
public class Location implements LocationListener {
    private LocationManager locationManager;
    private volatile android.location.Location mLocation;
    private Context ctx;

    public Location(Context context) throws Exception {
        ctx = context;

        // try to get a location by joining a provider
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // Either fine or coarse permission is enough. With neither granted, no updates are
        // requested and the constructor throws.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new Exception("Please accept permission access by going to app settings");
        }

        mLocation = null;

        // Both providers may be registered, and the first fix from either one ends updates in
        // onLocationChanged.
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());

        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
    }

    /**
     * timeout counts one-second polls. For example, 30 waits about 30 s at most, while 0 or a
     * negative value does not wait: without a fix already stored it fails with the timeout exception.
     */
    public android.location.Location waitForLocation(int timeout) throws Exception {
        int found = 0;

        // Check if app is running foreground or background

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);

            // From Android 10, a process that is not in the foreground must also hold background
            // location permission before it waits.
            if (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) { // if not running in foreground, we need background location access
                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(this);
                    throw new Exception("Please allow Zabbix Agent location access from background in your device settings");
                }
            }
        }

        for (int i = 0; i < timeout; i++) {
            if (mLocation != null) {
                found = 1;
                break;
            }

            Thread.sleep(1000);
        }

        // A fix that arrived during the last sleep counts too.
        if (found == 1 || mLocation != null) {
            return mLocation;
        } else {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("Please accept permission access by going to app settings");
            }

            // After a timeout, unregister so the providers stop delivering to this listener.
            locationManager.removeUpdates(this);

            throw new Exception("unable to get location (timeout)");
        }
    }

    public void onLocationChanged(android.location.Location location) {
        this.mLocation = location;

        // Without fine or coarse permission, removeUpdates is skipped, though the fix is still
        // stored.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}

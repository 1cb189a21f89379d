package com.obmevia.eltiempo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the device does for the app under Robolectric: permissions, location, waiting. */
final class Host {
    /**
     * The network state permission is asked for together with the location ones, so all three
     * results are granted or refused together.
     */
    static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE};

    private Host() {
    }

    static void grantLocation() {
        // Granted to the application, so any activity that checks later finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix from that provider, as its listeners and last known location get it. */
    static void fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // A current time, so the fix does not date to the epoch.
        location.setTime(System.currentTimeMillis());
        // simulateLocation sets the provider's last known location and also calls its registered
        // listeners.
        shadowOf(locationManager()).simulateLocation(location);
    }

    /** Runs the main looper, where the downloads end, until done or 20 s have passed. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return run(done, 20000);
    }

    /** Runs the main looper for half a second, long enough for a download that should not start. */
    static void settle() throws InterruptedException {
        run(() -> false, 500);
    }

    private static boolean run(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Idles once before the first check, so a result already posted counts without a sleep.
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            // Gives false on a timeout instead of failing, so each caller decides whether to
            // assert.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The downloads run on other threads; sleeping gives them time, and the next idle
            // delivers their results on this thread.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return true;
    }
}

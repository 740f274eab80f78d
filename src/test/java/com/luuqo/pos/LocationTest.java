/*
 * Drives the "current" method of the luuqo/location channel against Robolectric's location
 * manager, with GPS enabled and location permissions granted. A call starts a GPS listener and a
 * ten-second timeout on the main looper. Whichever comes first, a fix or the timeout, answers the
 * call, and the listener is then removed. The timeout answers with the last known GPS fix, or null
 * when there is none.
 */
package com.luuqo.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

public class LocationTest extends AppHarness {
    private LocationManager locations;

    @Before
    public void enableGps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds a GPS fix with a fixed accuracy and time, so that replies can be compared field by
     * field.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(1700000000000L);
        return location;
    }

    /**
     * Starts the call and runs the looper, so the listener request and the timeout are in place
     * before the test goes on.
     */
    private BinaryMessenger.Call current() {
        BinaryMessenger.Call call = dart.call("luuqo/location", "current", null);
        idle();
        return call;
    }

    /**
     * Advances the main looper's clock and fires each task that falls due within the given number
     * of seconds.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void currentAnswersTheFirstFixAndStopsListening() {
        BinaryMessenger.Call call = current();
        assertTrue(!call.done && !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locations).simulateLocation(fix(3.139, 101.687));
        idle();
        // The reply map carries latitude, longitude, accuracy widened to double (5f becomes 5.0),
        // and time.
        assertEquals(args("latitude", 3.139, "longitude", 101.687, "accuracy", 5.0, "time", 1700000000000L), call.value);
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // No task remains scheduled, which shows the timeout was cancelled together with the
        // listener.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void theTimeoutAnswersTheLastKnownFixOrNull() {
        BinaryMessenger.Call none = current();
        wait(10);
        assertTrue(none.done);
        assertNull(none.value);
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.5, 103.8));
        BinaryMessenger.Call last = current();
        // Nine seconds is not enough. The answer comes at the tenth second, from the last known
        // fix.
        wait(9);
        assertNull(last.value);
        wait(1);
        assertEquals(1.5, map(last.value).get("latitude"));
    }

    @Test
    public void oneCallGetsOneAnswer() {
        BinaryMessenger.Call raced = current();
        // The clock passes the deadline before the fix arrives, and the reply is null, so the late
        // fix does not answer the call.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        shadowOf(locations).simulateLocation(fix(5.0, 99.0));
        idle();
        assertTrue(raced.done);
        assertNull(raced.value);

        BinaryMessenger.Call call = current();
        shadowOf(locations).simulateLocation(fix(3.139, 101.687));
        // The second fix and the later timeout both find the call already answered, and they leave
        // the first fix's reply in place.
        shadowOf(locations).simulateLocation(fix(4.0, 100.0));
        wait(10);
        assertEquals(3.139, map(call.value).get("latitude"));
    }
}

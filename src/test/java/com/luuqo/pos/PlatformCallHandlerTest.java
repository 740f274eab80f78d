/*
 * Checks the replies of the luuqo/autostart and luuqo/device method channels, called through the
 * harness's call helper, and the changes they make to the activity. Those changes are started
 * settings screens, window flags, lock task mode and the WebView version check. Replies are maps
 * built with args, with two exceptions: openSettings answers a boolean, and a method that neither
 * channel knows answers "notImplemented".
 */
package com.luuqo.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebSettings;

public class PlatformCallHandlerTest extends AppHarness {
    private static final String AUTOSTART = "luuqo/autostart";
    private static final String DEVICE = "luuqo/device";

    /**
     * Registers a settings activity that resolves the given action with this app's package URI, so
     * startActivity succeeds for that intent once activity checking is on.
     */
    private void canStart(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Screen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action, Uri.parse("package:com.luuqo.pos")), info);
    }

    @Test
    public void statusReportsSdkAndOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        // The value 35 is the SDK level the harness runs under, and the same value appears in
        // secondScreen's reply.
        assertEquals(args("sdkInt", 35, "overlayAllowed", true), call(AUTOSTART, "status"));
    }

    @Test
    public void openSettingsTriesTheOverlayScreenThenAppDetails() {
        assertEquals(true, call(AUTOSTART, "openSettings"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals("package:com.luuqo.pos", started.getDataString());

        // With activity checking on, an intent that nothing resolves fails to start. The overlay
        // screen then fails, and openSettings answers false until the app details screen can be
        // resolved.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, call(AUTOSTART, "openSettings"));
        canStart(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals(true, call(AUTOSTART, "openSettings"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void keepAwakeSetsAndClearsTheScreenOnFlag() {
        assertEquals(args("ok", true), call(DEVICE, "keepAwake", "on", true));
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call(DEVICE, "keepAwake", "on", false);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void setKioskStartsAndStopsLockTask() {
        assertEquals(args("ok", true, "escapable", true), call(DEVICE, "setKiosk", "on", true));
        assertTrue(shadowOf(app).isLockTask());
        call(DEVICE, "setKiosk", "on", false);
        assertFalse(shadowOf(app).isLockTask());
    }

    @Test
    public void webViewParsesTheChromeMajorVersion() {
        // Each case gives a user agent, the expected major version and the expected tooOld flag.
        // Version 120 passes and 79 is below the required 80. An agent without Chrome/ gives null,
        // and 2147483648 is one past Integer.MAX_VALUE, so it yields null instead of overflowing.
        Object[][] cases = {{"Mozilla/5.0 Chrome/120.0.6099.43 Mobile", 120, false}, {"Chrome/79.0", 79, true},
                {"Mozilla/5.0 Safari", null, false}, {"Chrome/2147483648", null, false}};
        for (Object[] c : cases) {
            ShadowWebSettings.setDefaultUserAgent((String) c[0]);
            Map<String, Object> reply = map(call(DEVICE, "webView"));
            assertEquals(c[0], reply.get("userAgent"));
            assertEquals(c[0].toString(), c[1], reply.get("chromeMajor"));
            assertEquals(c[2], reply.get("tooOld"));
            assertEquals(80, reply.get("required"));
        }
    }

    @Test
    public void scanAndSecondScreenAnswerTheirFixedReplies() {
        assertEquals(false, map(call(DEVICE, "scan")).get("ok"));
        Map<String, Object> second = map(call(DEVICE, "secondScreen"));
        assertEquals(false, second.get("ok"));
        assertEquals(35, second.get("sdkInt"));
        // Only secondScreen's reply carries sdkInt, and scan's reply gives none.
        assertNull(map(call(DEVICE, "scan")).get("sdkInt"));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", call(AUTOSTART, "reboot"));
        assertEquals("notImplemented", call(DEVICE, "reboot"));
    }
}

/*
 * Tests luuqo/auth_tab through AppHarness. "open" is expected to start a browser's Custom Tab when
 * the browser offers the Custom Tabs service, to fall back to a plain browsable view, and to
 * answer ok false with an error code for a bad URL, a pinned app or no browser. Deep links of the
 * app's own scheme and "auth" host are expected to reach Dart through takeLink or the events
 * stream, once each.
 */
package com.luuqo.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AuthTabTest extends AppHarness {
    private static final String AUTH = "luuqo/auth_tab";
    private static final String SERVICE = "android.support.customtabs.action.CustomTabsService";

    /**
     * A browser activity is registered for http views; with customTabs the same package also gets
     * a Custom Tabs service, whose filter carries the ephemeral category when ephemeral is true.
     */
    private void installBrowser(boolean customTabs, boolean ephemeral) {
        ResolveInfo activity = new ResolveInfo();
        activity.activityInfo = new ActivityInfo();
        activity.activityInfo.packageName = "org.browser";
        activity.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), activity);
        if (!customTabs) return;
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.browser";
        service.serviceInfo.name = "Tabs";
        service.filter = new IntentFilter(SERVICE);
        if (ephemeral) service.filter.addCategory("androidx.browser.customtabs.category.EphemeralBrowsing");
        // The service is registered for the query that names the package and for the one that does
        // not, so it resolves either way.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SERVICE).setPackage("org.browser"), service);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SERVICE), service);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void openUsesTheBrowsersCustomTab() {
        installBrowser(true, true);
        assertEquals(args("ok", true, "ephemeral", true), call(AUTH, "open", "url", "https://id.example/login"));
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals("org.browser", tab.getPackage());
        assertEquals("https://id.example/login", tab.getDataString());
        // The tab is expected to ask for title visibility 1 and for ephemeral browsing, which the
        // browser set up at the top of this test supports.
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        assertTrue(tab.getBooleanExtra("androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", false));
    }

    @Test
    public void openFallsBackToAPlainBrowserOrFails() {
        // With no Custom Tabs service, the answer reports ephemeral false and the started intent
        // is a plain browsable view that names no package.
        installBrowser(false, false);
        assertEquals(args("ok", true, "ephemeral", false), call(AUTH, "open", "url", "http://id.example/login"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(view.getPackage());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(args("ok", false, "error", "no_browser"), call(AUTH, "open", "url", "https://id.example/login"));
    }

    @Test
    public void openRefusesBadUrlsAndAPinnedApp() {
        installBrowser(true, false);
        assertEquals(args("ok", false, "error", "bad_url"), call(AUTH, "open"));
        assertEquals(args("ok", false, "error", "bad_url"), call(AUTH, "open", "url", "intent://id.example"));
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertEquals(args("ok", false, "error", "pinned"), call(AUTH, "open", "url", "https://id.example/login"));
        // No activity was started by any of the refused calls above.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theLaunchLinkWaitsForTakeLinkOrALateListener() {
        // The manifest routes a link of the app's scheme with host "auth" to MainActivity.
        assertEquals("com.luuqo.pos.MainActivity", app.getPackageManager().queryIntentActivities(link("com.luuqo.pos://auth/done"), 0).get(0).activityInfo.name);
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, link("com.luuqo.pos://auth/done?code=7")).setup().get();
        BinaryMessenger launchedDart = launched.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // takeLink hands out the launch link once; the second call gets null.
        assertEquals("com.luuqo.pos://auth/done?code=7", launchedDart.call(AUTH, "takeLink", null).value);
        assertNull(launchedDart.call(AUTH, "takeLink", null).value);

        // Only the first of these three links has both the app's scheme and host "auth"; the https
        // link and the "other" host are dropped.
        controller.newIntent(link("com.luuqo.pos://auth/done?code=8"));
        controller.newIntent(link("https://auth/done?code=9"));
        controller.newIntent(link("com.luuqo.pos://other/done?code=10"));
        // A listener that subscribes after the link arrived still receives the held link.
        List<Object> events = dart.listen(AUTH + "/events");
        assertEquals(List.of("com.luuqo.pos://auth/done?code=8"), events);
        // A link handed to a listener is not kept for takeLink as well.
        assertNull(call(AUTH, "takeLink"));
    }

    @Test
    public void aNewLinkGoesStraightToTheListener() {
        List<Object> events = dart.listen(AUTH + "/events");
        controller.newIntent(link("com.luuqo.pos://auth/done?code=11"));
        assertEquals(List.of("com.luuqo.pos://auth/done?code=11"), events);
        // After cancel there is no listener, so the next link is held for takeLink and the event
        // list stays at one.
        dart.cancel(AUTH + "/events");
        controller.newIntent(link("com.luuqo.pos://auth/done?code=12"));
        assertEquals(1, events.size());
        assertEquals("com.luuqo.pos://auth/done?code=12", call(AUTH, "takeLink"));
    }
}

/*
 * Tests luuqo/display against a second 1920 by 1080 display added before each test. It checks how
 * displays are listed and how the events stream debounces changes, the test card with its touch
 * marking, diagnostics and sharing, and the customer view. That view hosts either a Flutter engine
 * started at its own entrypoint or a live web page that falls back to the engine on every failure.
 * Queued show and hide calls are expected to collapse to the latest one, and the touch test to
 * answer either a touch or its timeout.
 */
package com.luuqo.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.lorbeto.CustomerDisplay;
import app.lorbeto.DisplayTestPresentation;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

public class DisplayChannelTest extends AppHarness {
    private static final String DISPLAY = "luuqo/display";
    /**
     * Id of the display added in addScreen, passed as displayId to most calls.
     */
    private int second;

    @Before
    public void addScreen() {
        second = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        // Runs the display-added callback before the test body starts.
        idle();
    }

    /**
     * Finds the entry of "displays" whose id equals the given int; it returns null when none
     * matches, and the id must be stored as an Integer for equals to match.
     */
    private Map<String, Object> display(Object list, int id) {
        for (Object d : (List<?>) map(list).get("displays")) {
            if (map(d).get("id").equals(id)) return map(d);
        }
        return null;
    }

    /**
     * The customer dialog the plugin currently holds, null when none is shown.
     */
    private CustomerDisplay customer() {
        return app.displayPlugin.customerDialog;
    }

    /**
     * A single press at x 10, y 10, enough to count as a touch.
     */
    private static MotionEvent down() {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    @Test
    public void listDescribesEveryDisplay() {
        Map<String, Object> list = map(call(DISPLAY, "list"));
        Map<String, Object> added = display(list, second);
        assertEquals(1920, added.get("widthPx"));
        assertEquals(1080, added.get("heightPx"));
        assertEquals(false, added.get("isDefault"));
        // No touch has been seen on a new display, so it reads "unknown"; a touch later turns it
        // to "yes".
        assertEquals("unknown", added.get("touchInferred"));
        assertEquals(true, display(list, 0).get("isDefault"));
        assertEquals(0, list.get("activityDisplayId"));
    }

    @Test
    public void eventsSendTheListOnListenAndOnceAfterQuietTime() {
        List<Object> events = dart.listen(DISPLAY + "/events");
        // Listening sends the current list at once, which is the first event.
        assertEquals(1, events.size());
        int third = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        // An add and a change both fall inside the same quiet window.
        ShadowDisplayManager.changeDisplay(third, "w1024dp-h768dp");
        idle();
        // At 499 ms nothing more has come and at 500 ms exactly one event arrives, so the quiet
        // time is 500 ms and both changes make a single event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(1, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, events.size());
        assertNotNull(display(events.get(1), third));
    }

    @Test
    public void aRecreatedActivityLeavesNoListenerBehind() {
        List<Object> events = dart.listen(DISPLAY + "/events");
        // After recreate and a new display, only the list sent on listen is in the list: no
        // listener from the destroyed activity sends to it.
        controller.recreate();
        ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, events.size());
    }

    @Test
    public void removingTheDisplayClosesItsViewsFirst() {
        call(DISPLAY, "showTest", "displayId", second);
        DisplayTestPresentation test = app.displayPlugin.testDialog;
        assertTrue(test.isShowing());
        // Removing the display closes the test card on it and clears the plugin's reference.
        ShadowDisplayManager.removeDisplay(second);
        idle();
        assertFalse(test.isShowing());
        assertNull(app.displayPlugin.testDialog);
    }

    @Test
    public void diagnosticsBundlesListDeviceDrmAndTouch() {
        Map<String, Object> diagnostics = map(call(DISPLAY, "diagnostics"));
        assertNotNull(display(diagnostics.get("android"), second));
        // The device section reports sdkInt 35, the API level this test expects to run under.
        assertEquals(35, map(diagnostics.get("device")).get("sdkInt"));
        assertTrue(diagnostics.get("drmConnectors") instanceof List);
        assertTrue(diagnostics.get("touchDevices") instanceof List);
    }

    @Test
    public void shareDiagnosticsStartsAChooserWithTheText() {
        assertEquals(true, map(call(DISPLAY, "shareDiagnostics", "text", "report")).get("ok"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent that carries the given text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("report", send.getStringExtra(Intent.EXTRA_TEXT));

        // Text of only spaces counts as nothing to send: an error is returned and no chooser is
        // started.
        assertEquals("Tiada maklumat untuk dihantar.", map(call(DISPLAY, "shareDiagnostics", "text", "  ")).get("error"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void showTestOpensTheCardAndATouchMarksTheDisplay() {
        List<Object> events = dart.listen(DISPLAY + "/events");
        assertEquals(true, map(call(DISPLAY, "showTest", "displayId", second)).get("ok"));
        DisplayTestPresentation test = app.displayPlugin.testDialog;
        assertEquals(second, test.getDisplay().getDisplayId());
        View root = ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        // The card's content view holds a group whose fourth child, index 3, is the text that
        // names the display id.
        assertTrue(((TextView) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(3)).getText().toString()
                .contains("Display ID: " + second));

        // A touch on the card marks the display "yes" and pushes a second event, after the one
        // sent on listen.
        root.dispatchTouchEvent(down());
        idle();
        assertEquals("yes", display(call(DISPLAY, "list"), second).get("touchInferred"));
        assertEquals(2, events.size());

        // hideTest closes the card and clears the plugin's reference.
        call(DISPLAY, "hideTest");
        assertFalse(test.isShowing());
        assertNull(app.displayPlugin.testDialog);
    }

    @Test
    public void showTestGuardsTheChoice() {
        // A missing id, an id with no display and the cashier's own display 0 are all refused, for
        // the test card and the customer view alike, and neither is opened.
        assertEquals("Tiada display dipilih.", map(call(DISPLAY, "showTest")).get("error"));
        assertEquals("Display 9 tidak wujud lagi.", map(call(DISPLAY, "showTest", "displayId", 9)).get("error"));
        assertTrue(((String) map(call(DISPLAY, "showTest", "displayId", 0)).get("error")).contains("skrin kasier sendiri"));
        assertTrue(((String) map(call(DISPLAY, "customerShow", "displayId", 0)).get("error")).contains("skrin kasier sendiri"));
        assertNull(app.displayPlugin.testDialog);
        assertNull(customer());
    }

    @Test
    public void closingTheTestCardBringsTheLatchedCustomerViewBack() {
        call(DISPLAY, "showTest", "displayId", second);
        // While the test card holds that display, customerShow opens nothing but is remembered.
        call(DISPLAY, "customerShow", "displayId", second);
        assertNull(customer());
        call(DISPLAY, "hideTest");
        // Closing the card brings up the remembered customer view on the same display.
        assertTrue(customer().isShowing());
        assertEquals(second, customer().getDisplay().getDisplayId());
    }

    @Test
    public void customerShowAttachesTheCustomerEngineAndPushesState() {
        call(DISPLAY, "customerShow", "displayId", second);
        CustomerDisplay shown = customer();
        // Without a config the customer view hosts a FlutterEngine attached to its promoView and
        // started at the attachedCustomerMain entrypoint.
        FlutterEngine engine = shown.promo;
        assertSame(engine, shown.promoView.attachedEngine);
        assertEquals("attachedCustomerMain", engine.getDartExecutor().entrypoint.dartEntrypointFunctionName);

        BinaryMessenger customerDart = engine.getDartExecutor().getBinaryMessenger();
        // Once the customer Dart side reports ready, state is pushed to it.
        assertTrue(customerDart.call("luuqo/attached-customer", "ready", null).done);
        Map<String, Object> state = args("state", "paying");
        call(DISPLAY, "customerState", "payload", state);
        // Each sent entry holds the channel, method and arguments; the last one is a "state" call
        // whose payload is the state just set.
        Object[] last = customerDart.sent.get(customerDart.sent.size() - 1);
        assertEquals("state", last[1]);
        assertEquals(state, map(last[2]).get("payload"));
        // saleData hands back the latest state, so the customer side can read it on request.
        assertEquals(state, customerDart.call("luuqo/attached-customer", "saleData", null).value);

        call(DISPLAY, "customerHide");
        // Showing again after a hide reuses the same engine instead of starting another.
        call(DISPLAY, "customerShow", "displayId", second);
        assertSame(engine, customer().promo);
    }

    private WebView showLive() {
        // A liveUrl in the config makes the customer view a WebView that loads that URL with the
        // given user agent.
        call(DISPLAY, "customerShow", "displayId", second, "config", args("liveUrl", "https://shop.test/screen", "userAgent", "PosScreen/1"));
        return customer().webView;
    }

    /**
     * Builds a main-frame GET request for the URL, with the given redirect flag and no user
     * gesture.
     */
    private static WebResourceRequest mainFrame(String url, boolean redirect) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void customerShowLoadsTheLivePageAndLogsItOnceLoaded() {
        WebView page = showLive();
        assertEquals("https://shop.test/screen", shadowOf(page).getLastLoadedUrl());
        assertEquals("PosScreen/1", page.getSettings().getUserAgentString());
        // The finished URL has an extra query, yet the page still counts as loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://shop.test/screen?x=1");
        idle();
        assertTrue(customer().loaded);
        // The source log is written once the page has finished, with no reason attached.
        assertTrue(ShadowLog.getLogsForTag("PosDisplay").stream().anyMatch(l -> l.msg.equals("customer source: live")));
    }

    @Test
    public void everyLiveFailureFallsBackToTheEngineView() {
        // Each reason drives one failure path and is also the text expected in parentheses in the
        // log.
        String[] reasons = {"HTTP 404", "-2 offline", "opened /other instead", "left for https://ads.test/x", "the page did not open in 20 s"};
        for (String reason : reasons) {
            WebView page = showLive();
            WebViewClient client = shadowOf(page).getWebViewClient();
            switch (reason) {
                case "HTTP 404":
                    // An HTTP error on the main frame, here 404.
                    client.onReceivedHttpError(page, mainFrame("https://shop.test/screen", false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
                    break;
                case "-2 offline":
                    // A load error is reported as its code followed by its description, giving "-2
                    // offline".
                    client.onReceivedError(page, mainFrame("https://shop.test/screen", false), new WebResourceError() {
                        public int getErrorCode() { return -2; }
                        public CharSequence getDescription() { return "offline"; }
                    });
                    break;
                case "opened /other instead":
                    // A different path counts as a failure, unlike the extra query above.
                    client.onPageFinished(page, "https://shop.test/other");
                    break;
                case "left for https://ads.test/x":
                    // A redirect of the main frame to another site is blocked,
                    // shouldOverrideUrlLoading returning true, and reported as "left for" that
                    // URL.
                    assertTrue(client.shouldOverrideUrlLoading(page, mainFrame("https://ads.test/x", true)));
                    break;
                default:
                    // With no page event at all, 20 s of waiting triggers the timeout reason.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            }
            idle();
            // After each failure the web view is gone, the engine view is in its place, and the
            // log shows "native" with the reason.
            assertNull(reason, customer().webView);
            assertNotNull(reason, customer().promoView);
            assertTrue(reason, ShadowLog.getLogsForTag("PosDisplay").stream().anyMatch(l -> l.msg.equals("customer source: native (" + reason + ")")));
            // Hiding ends the round, so the next round starts without a customer view.
            call(DISPLAY, "customerHide");
        }
    }

    @Test
    public void customerSampleGoesToTheLoadedPageOrElseToTheEngine() {
        WebView page = showLive();
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://shop.test/screen");
        // With the page loaded, the sample goes as script that posts to the page's
        // BroadcastChannel, tagged with src "luuqo-test", and the label fills a visible banner.
        call(DISPLAY, "customerSample", "payload", args("state", "sample"), "label", "Ujian");
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script.contains("BroadcastChannel('pos-display')"));
        assertTrue(script.contains("\"state\":\"sample\"") && script.contains("\"src\":\"luuqo-test\""));
        assertEquals("Ujian", customer().banner.getText().toString());
        assertEquals(View.VISIBLE, customer().banner.getVisibility());

        // Without a sample the live state is sent, unless it is idle; the label is hidden then.
        call(DISPLAY, "customerState", "payload", args("state", "paying"));
        call(DISPLAY, "customerSample", "label", "Ujian");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"state\":\"paying\""));
        assertEquals(View.GONE, customer().banner.getVisibility());
        call(DISPLAY, "customerState", "payload", args("state", "idle", "total", 5));
        call(DISPLAY, "customerSample");
        // The idle state with total 5 is never sent, so no evaluated script holds it.
        assertFalse(shadowOf(page).getLastEvaluatedJavascript().contains("total"));

        call(DISPLAY, "customerHide");
        call(DISPLAY, "customerShow", "displayId", second);
        BinaryMessenger customerDart = customer().promo.getDartExecutor().getBinaryMessenger();
        customerDart.call("luuqo/attached-customer", "ready", null);
        // Without a live page the sample goes to the engine as a "sample" call.
        call(DISPLAY, "customerSample", "payload", args("state", "sample"));
        Object[] last = customerDart.sent.get(customerDart.sent.size() - 1);
        assertEquals("sample", last[1]);
    }

    @Test
    public void customerHideClosesTheViewAndDropsAQueuedShow() {
        call(DISPLAY, "customerShow", "displayId", second);
        CustomerDisplay shown = customer();
        call(DISPLAY, "customerHide");
        assertFalse(shown.isShowing());

        // Both calls are queued before the looper runs; the hide drops the queued show, so no new
        // dialog opens and the latest dialog is still the earlier one.
        dart.call(DISPLAY, "customerShow", args("displayId", second));
        dart.call(DISPLAY, "customerHide", null);
        idle();
        assertNull(customer());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aQueuedShowForAnEarlierDisplayIsDropped() {
        int third = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        idle();
        // Of two queued shows only the later one is carried out, so the view ends up on the third
        // display.
        dart.call(DISPLAY, "customerShow", args("displayId", second));
        dart.call(DISPLAY, "customerShow", args("displayId", third));
        idle();
        assertEquals(third, customer().getDisplay().getDisplayId());
    }

    @Test
    public void customerTouchTestAnswersATouchOrTheTimeout() {
        // With no customer view shown, the touch test has no display to use.
        assertEquals("Tiada display dipilih.", map(call(DISPLAY, "customerTouchTest")).get("error"));

        call(DISPLAY, "customerShow", "displayId", second);
        // Asks for a touch within 3000 ms; a press through the dialog window's callback answers ok
        // true.
        BinaryMessenger.Call touched = dart.call(DISPLAY, "customerTouchTest", args("text", "Tekan", "timeoutMs", 3000));
        idle();
        ShadowDialog.getLatestDialog().getWindow().getCallback().dispatchTouchEvent(down());
        assertEquals(args("ok", true), touched.value);

        BinaryMessenger.Call untouched = dart.call(DISPLAY, "customerTouchTest", args("timeoutMs", 3000));
        idle();
        // Nothing has come by 2900 ms; by 3100 ms, past the 3000 ms timeout, the answer is ok
        // false with neverSawPress true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(untouched.value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(args("ok", false, "neverSawPress", true), untouched.value);
    }
}

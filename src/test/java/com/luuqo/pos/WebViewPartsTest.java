/*
 * Exercises the app's web-view pieces under Robolectric through the AppHarness context and
 * messenger: the in-app browser's popup path, CachingWebViewClient answering from and clearing
 * SnapshotCache, the customer screen's chrome client handing JavaScript dialogs and file choosing
 * to Dart, ResultReply's reply shapes, and option equality. The caching tests wrap a recording
 * Wrapped client, so each assertion can tell what the caching layer answered itself from what it
 * passed on. SnapshotCache.entries is static and keyed by WebView, so each test puts its entry
 * under a fresh view.
 */
package com.luuqo.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.bridge.ChannelError;
import app.bridge.ResultReply;
import app.lorbeto.CacheEntry;
import app.lorbeto.CachingWebViewClient;
import app.lorbeto.SnapshotCache;
import app.lorbeto.WebViewCallback;
import app.webview.BrowserOptions;
import app.webview.WebViewController;
import app.webview.WebViewOptions;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.ResultKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

public class WebViewPartsTest extends AppHarness {
    /**
     * Builds a fake request in which only the URL, the main-frame flag and the method vary,
     * because those three decide whether a snapshot may answer; it is never a redirect, always has
     * a gesture and has null headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** The wrapped client: records what reaches it. */
    static class Wrapped extends WebViewClient {
        /**
         * Holds, in arrival order, every call the caching client forwarded, so an index such as
         * get(5) counts forwarded calls.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPageFinished(WebView view, String url) { calls.add("finished " + url); }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            calls.add("intercept " + request.getUrl());
            // Returning null means any response a test sees came from the caching client, not from
            // this one.
            return null;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            calls.add("gone");
            // Answers false, so a true from the caching client shows that it decides the outcome
            // itself.
            return false;
        }
    }

    @Test
    public void aPopupWindowLoadsItsNavigationsInTheBrowser() {
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "https://shop.test/")).setup().get();
        // onCreateWindow expects a Message whose obj is a WebViewTransport; the chrome client puts
        // the new popup view into it.
        WebView.WebViewTransport transport = browser.h.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // A true answer means a popup window was made, so the transport now holds the popup.
        assertTrue(shadowOf(browser.h).getWebChromeClient().onCreateWindow(browser.h, false, true, message));
        WebView popup = transport.getWebView();
        // True means the popup does not load the checkout itself; the next two lines show that the
        // opening view loaded it and the popup loaded nothing.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://pay.test/checkout", true, "GET")));
        assertEquals("https://pay.test/checkout", shadowOf(browser.h).getLastLoadedUrl());
        assertNull(shadowOf(popup).getLastLoadedUrl());
    }

    @Test
    public void aSnapshotAnswersOneMatchingMainFrameGet() throws Exception {
        WebView view = new WebView(app);
        Wrapped wrapped = new Wrapped();
        // The 0 and the start time go to WebViewCallback unchanged; these tests only need a client
        // that wraps Wrapped.
        CachingWebViewClient client = new CachingWebViewClient(wrapped, new WebViewCallback(new WebViewController(), SystemClock.elapsedRealtime(), 0));
        byte[] page = "<p>saved</p>".getBytes(StandardCharsets.UTF_8);
        // The snapshot expires 1000 ms of elapsed realtime from now, so it is still valid for the
        // checks below.
        SnapshotCache.entries.put(view, new CacheEntry("https://shop.test/menu", page, SystemClock.elapsedRealtime() + 1000));

        // A different URL, a subframe and a POST each miss the snapshot, return null and are
        // passed on to Wrapped.
        assertNull(client.shouldInterceptRequest(view, request("https://shop.test/other", true, "GET")));
        assertNull(client.shouldInterceptRequest(view, request("https://shop.test/menu", false, "GET")));
        assertNull(client.shouldInterceptRequest(view, request("https://shop.test/menu", true, "POST")));
        // The fragment is ignored, so "menu#top" matches the saved "menu" and the snapshot answers
        // without reaching Wrapped.
        WebResourceResponse served = client.shouldInterceptRequest(view, request("https://shop.test/menu#top", true, "GET"));
        assertEquals("text/html", served.getMimeType());
        assertEquals("no-store", served.getResponseHeaders().get("Cache-Control"));
        assertEquals("1", served.getResponseHeaders().get("X-LK-Snapshot"));
        assertArrayEquals(page, served.getData().readAllBytes());
        // The same GET now misses, since a snapshot answers only once.
        assertNull(client.shouldInterceptRequest(view, request("https://shop.test/menu", true, "GET")));
        // Four forwarded calls: the three misses above and the one after the snapshot was used;
        // the served request is not among them.
        assertEquals(4, wrapped.calls.size());

        // An expiry 1 ms in the past makes the entry already stale.
        SnapshotCache.entries.put(view, new CacheEntry("https://shop.test/menu", page, SystemClock.elapsedRealtime() - 1));
        assertNull(client.shouldInterceptRequest(view, request("https://shop.test/menu", true, "GET")));
        // A stale entry is removed from the cache rather than served, and the request goes on to
        // Wrapped as its fifth call.
        assertFalse(SnapshotCache.entries.containsKey(view));

        client.onPageFinished(view, "https://shop.test/menu");
        // Index 5 follows the five forwarded intercepts, so page-finished events pass through
        // unchanged.
        assertEquals("finished https://shop.test/menu", wrapped.calls.get(5));
    }

    @Test
    public void aLostRendererIsToldAndItsWebViewCleanedUp() {
        FrameLayout parent = new FrameLayout(app);
        WebView view = new WebView(app);
        parent.addView(view);
        // A Long.MAX_VALUE expiry means only the renderer-loss cleanup can remove this entry.
        SnapshotCache.entries.put(view, new CacheEntry("https://shop.test/", new byte[0], Long.MAX_VALUE));
        Wrapped wrapped = new Wrapped();
        CachingWebViewClient client = new CachingWebViewClient(wrapped, new WebViewCallback(new WebViewController(), SystemClock.elapsedRealtime(), 0));
        // The caching client answers true although Wrapped answers false, and still tells Wrapped,
        // detaches the view from its parent, destroys it and drops its snapshot.
        assertTrue(client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals(List.of("gone"), wrapped.calls);
        assertNull(view.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertFalse(SnapshotCache.entries.containsKey(view));
    }

    @Test
    public void theCustomerPageAsksDartToAnswerItsDialogs() {
        int second = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        call("luuqo/display", "customerShow", "displayId", second, "config", args("liveUrl", "https://shop.test/screen"));
        WebView page = app.displayPlugin.customerDialog.webView;
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // Each handler stands in for Dart; element 1 of the message is the dialog text, and the
        // confirm handler answers true only for "Pay?".
        dart.dartHandlers.put("luuqo/web_chrome.onJsConfirm", message -> List.of("Pay?".equals(((List<?>) message).get(1))));
        // A three-element reply is the error shape of code, message and details, as the
        // ResultReply test shows.
        dart.dartHandlers.put("luuqo/web_chrome.onJsAlert", message -> List.of("E1", "no dialogs", "details"));
        // Arrays.asList is used because List.of rejects the null that "Skip" answers with.
        dart.dartHandlers.put("luuqo/web_chrome.onJsPrompt", message -> java.util.Arrays.asList("Skip".equals(((List<?>) message).get(1)) ? null : ((List<?>) message).get(1) + "!"));
        dart.dartHandlers.put("luuqo/web_chrome.onShowFileChooser", message -> List.of(List.of("content://a/1", "content://a/2")));

        List<JsResult> done = new ArrayList<>();
        JsResult confirm = new JsResult(done::add);
        assertTrue(chrome.onJsConfirm(page, "https://shop.test/screen", "Pay?", confirm));
        assertEquals(List.of(confirm), done);
        JsResult quit = new JsResult(done::add);
        chrome.onJsConfirm(page, "https://shop.test/screen", "Quit?", quit);
        assertTrue(shadowOf(quit).wasCancelled());
        JsResult alert = new JsResult(done::add);
        chrome.onJsAlert(page, "https://shop.test/screen", "Hi", alert);
        // After the cancelled "Quit?" and the failed alert, the receiver list still holds only the
        // confirmed result.
        assertEquals(List.of(confirm), done);
        assertFalse(shadowOf(alert).wasCancelled());
        // A Dart error for an alert neither confirms nor cancels it; it is logged under
        // WebChromeClientImpl instead.
        assertTrue(ShadowLog.getLogsForTag("WebChromeClientImpl").get(0).msg.startsWith("ChannelError, Message: no dialogs"));
        JsPromptResult prompt = new JsPromptResult(done::add);
        chrome.onJsPrompt(page, "https://shop.test/screen", "Name", "", prompt);
        assertEquals("Name!", prompt.getStringResult());
        JsPromptResult skipped = new JsPromptResult(done::add);
        chrome.onJsPrompt(page, "https://shop.test/screen", "Skip", "", skipped);
        // A null prompt answer cancels the prompt, while any text is passed back as the result, as
        // "Name!" shows.
        assertTrue(shadowOf(skipped).wasCancelled());

        List<Uri[]> chosen = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(page, chosen::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        assertArrayEquals(new Uri[]{Uri.parse("content://a/1"), Uri.parse("content://a/2")}, chosen.get(0));
        // The arguments of the last message to Dart are the accept types and a true flag; here the
        // mode is MODE_OPEN_MULTIPLE and capture is off.
        assertEquals(List.of(List.of("image/*"), true), dart.sent.get(dart.sent.size() - 1)[2]);
    }

    @Test
    public void resultReplyWrapsValuesAndErrorsForDart() {
        List<Object> replies = new ArrayList<>();
        new ResultReply(replies::add, 0).invoke(true);
        new ResultReply(replies::add, 1).invoke("ok");
        new ResultReply(replies::add, 0).invoke(ResultKt.createFailure(new ChannelError("E2", "bad", 7)));
        new ResultReply(replies::add, 1).invoke(ResultKt.createFailure(new IllegalStateException("broken")));
        assertEquals(List.of(true), replies.get(0));
        assertEquals(List.of("ok"), replies.get(1));
        assertEquals(List.of("E2", "bad", 7), replies.get(2));
        List<?> error = (List<?>) replies.get(3);
        assertEquals("IllegalStateException", error.get(0));
        assertEquals("java.lang.IllegalStateException: broken", error.get(1));
        assertTrue(((String) error.get(2)).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: broken"));
    }

    @Test
    public void optionsCompareAndHashByEveryField() {
        WebViewOptions options = new WebViewOptions(true, false, Map.of("a", "1"));
        assertEquals(options, new WebViewOptions(true, false, Map.of("a", "1")));
        assertEquals(options.hashCode(), new WebViewOptions(true, false, Map.of("a", "1")).hashCode());
        assertNotEquals(options, new WebViewOptions(false, false, Map.of("a", "1")));
        assertNotEquals(options, new WebViewOptions(true, true, Map.of("a", "1")));
        assertNotEquals(options, new WebViewOptions(true, false, Map.of("a", "2")));
        assertNotEquals(options, new BrowserOptions(true));
        assertEquals(new BrowserOptions(true), new BrowserOptions(true));
        assertEquals(new BrowserOptions(true).hashCode(), new BrowserOptions(true).hashCode());
        assertNotEquals(new BrowserOptions(true), new BrowserOptions(false));
        assertSame(options, options);
    }
}

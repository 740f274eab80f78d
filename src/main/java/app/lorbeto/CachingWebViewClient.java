/*
 * Wraps another WebViewClient and hands every callback to it unchanged, with two exceptions. A
 * main-frame GET is answered from SnapshotCache.entries when its WebView has a live snapshot for
 * the same URL, and that hit consumes the snapshot; every other request goes to the delegate. A
 * lost render process is reported to the delegate and to crashHandler, and the client always
 * reports it as handled.
 */
package app.lorbeto;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * Forwards every callback to the wrapped client, and serves a matching main-frame GET
 * request from the snapshot cache instead of the network.
 */
public final class CachingWebViewClient extends WebViewClient {

    public final WebViewClient delegate;
    /**
     * Called from onRenderProcessGone with the WebView and whether the renderer crashed.
     */
    public final Function2 crashHandler;

    public CachingWebViewClient(WebViewClient delegate, Function2 crashHandler) {
        this.delegate = delegate;
        this.crashHandler = crashHandler;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        delegate.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        delegate.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        delegate.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        delegate.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        delegate.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return delegate.shouldOverrideUrlLoading(view, request);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return delegate.shouldOverrideUrlLoading(view, url);
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return delegate.shouldInterceptRequest(view, url);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        delegate.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        delegate.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        delegate.onUnhandledKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        delegate.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        delegate.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        delegate.onPageCommitVisible(view, url);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        delegate.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        delegate.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            // The delegate runs inside a try, so a throw from it cannot stop crashHandler from
            // being told below.
            delegate.onRenderProcessGone(view, detail);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        crashHandler.invoke(view, Boolean.valueOf(detail.didCrash()));
        // Returning true tells WebView the loss is handled, so the app process is not killed along
        // with the renderer; this WebView must not be used afterwards.
        return true;
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        delegate.onSafeBrowsingHit(view, request, threatType, callback);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse snapshot = null;
        // Subresources and non-GET main-frame loads, for example a form POST, always go to the
        // delegate.
        if (request.isForMainFrame() && "GET".equals(request.getMethod())) {
            CacheEntry entry;
            // WebView calls shouldInterceptRequest off the UI thread and WeakHashMap is not
            // thread-safe, so look-up and removal happen under the map's lock as one step.
            synchronized (SnapshotCache.entries) {
                entry = SnapshotCache.entries.get(view);
                if (entry != null) {
                    // savedAt is a deadline on the elapsedRealtime clock. With savedAt 10,000 and
                    // a clock of 10,001 the entry is dropped; at exactly 10,000 it is still
                    // usable.
                    if (SystemClock.elapsedRealtime() > entry.savedAt) {
                        // Expired: drop it and fall through to the delegate.
                        SnapshotCache.entries.remove(view);
                        entry = null;
                    } else if (StringsKt.substringBefore(request.getUrl().toString(), '#', request.getUrl().toString()).equals(entry.url)) {
                        // Matching URL (fragment ignored): served once, then removed.
                        SnapshotCache.entries.remove(view);
                    } else {
                        // A different URL leaves the entry in the map for a later matching
                        // request; only this request skips it.
                        entry = null;
                    }
                }
            }
            if (entry != null) {
                // The response is built outside the lock. no-store keeps WebView from caching the
                // snapshot, and the X-LK-Snapshot header marks the response as served from it.
                snapshot = new WebResourceResponse("text/html", "utf-8", 200, "OK",
                        MapsKt.mapOf(new Pair("Cache-Control", "no-store"), new Pair("X-LK-Snapshot", "1")),
                        new ByteArrayInputStream(entry.body));
            }
        }
        // snapshot is null when the request is not a main-frame GET, when there is no entry, when
        // the entry has expired or when the URL does not match.
        return snapshot != null ? snapshot : delegate.shouldInterceptRequest(view, request);
    }
}

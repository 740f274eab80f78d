/*
 * A WebViewClient whose behaviour is chosen by kind. Kind 0 serves popup windows from
 * PopupChromeClient: every navigation is handed to webViewActivity.h.loadUrl. Kind 1 watches the
 * WebView of a CustomerDisplay. A page that finishes at the expected path marks the display
 * loaded, shows it and posts a "live" DeferredAction to the DisplayChannelPlugin. Main-frame
 * errors, HTTP errors and wrong paths go to onLiveFailed. A lost renderer tears the view down and
 * reports the display lost. Navigations away from the expected host and path are blocked. Kind-1
 * callbacks act only on customerDisplay.webView, so events from a replaced view are dropped.
 */
package app.webview;

import app.bridge.DeferredAction;
import app.bridge.CustomerShowTask;

import app.lorbeto.CustomerDisplay;
import app.lorbeto.DisplayChannelPlugin;

import session.LiveSession;

import checks.Preconditions;

import util.ErrorLog;

import io.flutter.plugins.urllauncher.WebViewActivity;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LiveWebViewClient extends WebViewClient {
    // 0: popup window opened by PopupChromeClient, 1: customer display live page
    public final int kind;
    /**
     * A PopupChromeClient for kind 0 and a CustomerDisplay for kind 1; a mismatch throws
     * ClassCastException on the first callback.
     */
    public final Object owner;

    public LiveWebViewClient(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public void onPageFinished(WebView webView, String url) {
        if (this.kind == 1) {
            Preconditions.requireNonNullParam(webView, "view");
            CustomerDisplay customerDisplay = (CustomerDisplay) this.owner;
            // Identity check against the current view, so a page finishing in an old or replaced
            // WebView changes nothing.
            if (webView == customerDisplay.webView) {
                String expectedUrl = customerDisplay.currentUrl;
                if (expectedUrl != null) {
                    String path = Uri.parse(expectedUrl).getPath();
                    String loadedPath = Uri.parse(url == null ? "" : url).getPath();
                    if (Preconditions.areEqual(loadedPath, path)) {
                        // The loaded flag keeps repeated finish events, such as reloads, from
                        // running the open sequence more than once.
                        if (webView == customerDisplay.webView && !customerDisplay.loaded) {
                            View view = customerDisplay.root;
                            if (view != null) {
                                // Cancels the pending hideRunnable before the display is marked
                                // loaded.
                                view.removeCallbacks(customerDisplay.hideRunnable);
                            }
                            customerDisplay.loaded = true;
                            // 0 is View.VISIBLE.
                            webView.setVisibility(0);
                            customerDisplay.clearPromo();
                            Log.i("ShopDisplay", "customer live: open");
                            LiveSession liveSession = customerDisplay.listener;
                            // Throws NullPointerException here if the display has no listener.
                            liveSession.getClass();
                            DisplayChannelPlugin displayChannelPlugin = (DisplayChannelPlugin) liveSession.plugin;
                            // "live" is posted only while this display is still the plugin's
                            // customerDialog. The post runs it later on the plugin's handler, not
                            // inside this callback.
                            if (customerDisplay == displayChannelPlugin.customerDialog) {
                                displayChannelPlugin.handler.post(new DeferredAction(displayChannelPlugin, "live", null, 2));
                            }
                        }
                    } else if (url != null && url.length() != 0 && !url.equals("about:blank")) {
                        StringBuilder sb = new StringBuilder("opened ");
                        sb.append(loadedPath);
                        sb.append(" instead");
                        customerDisplay.onLiveFailed(sb.toString());
                    }
                }
            }
        } else {
            super.onPageFinished(webView, url);
        }
    }

    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (this.kind == 1) {
            Preconditions.requireNonNullParam(webView, "view");
            Preconditions.requireNonNullParam(webResourceRequest, "request");
            Preconditions.requireNonNullParam(webResourceError, "error");
            CustomerDisplay customerDisplay = (CustomerDisplay) this.owner;
            // Subresource failures are ignored; only main-frame errors fail the live page. The
            // message is the error code, a space and the description.
            if (webView == customerDisplay.webView && webResourceRequest.isForMainFrame()) {
                StringBuilder sb = new StringBuilder();
                sb.append(webResourceError.getErrorCode());
                sb.append(' ');
                sb.append(webResourceError.getDescription());
                customerDisplay.onLiveFailed(sb.toString());
                return;
            }
            return;
        }
        super.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        if (this.kind == 1) {
            Preconditions.requireNonNullParam(webView, "view");
            Preconditions.requireNonNullParam(webResourceRequest, "request");
            Preconditions.requireNonNullParam(webResourceResponse, "errorResponse");
            CustomerDisplay customerDisplay = (CustomerDisplay) this.owner;
            if (webView == customerDisplay.webView && webResourceRequest.isForMainFrame()) {
                // For example, status 404 is reported as "HTTP 404".
                customerDisplay.onLiveFailed("HTTP " + webResourceResponse.getStatusCode());
                return;
            }
            return;
        }
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        if (this.kind == 1) {
            Preconditions.requireNonNullParam(webView, "view");
            Preconditions.requireNonNullParam(renderProcessGoneDetail, "detail");
            CustomerDisplay customerDisplay = (CustomerDisplay) this.owner;
            // Returning true below tells WebView the app handled the renderer loss, so the process
            // is not killed. The view must not be used after destroy.
            if (webView == customerDisplay.webView) {
                ViewGroup viewGroup = customerDisplay.root;
                if (viewGroup != null) {
                    viewGroup.removeView(webView);
                }
                // State is cleared before destroy and before the listener runs, so any later
                // callback sees no current view.
                customerDisplay.webView = null;
                customerDisplay.loaded = false;
                customerDisplay.currentUrl = null;
                View view = customerDisplay.root;
                if (view != null) {
                    view.removeCallbacks(customerDisplay.hideRunnable);
                }
                // Errors from destroy are passed to ErrorLog.onError instead of escaping the
                // callback.
                try {
                    webView.destroy();
                } catch (Throwable error) {
                    ErrorLog.onError(error);
                }
                Log.w("ShopDisplay", "customer live: renderer gone, crash=" + renderProcessGoneDetail.didCrash());
                // The listener is told last, after the display has been fully reset.
                customerDisplay.listener.onDisplayLost(customerDisplay, "renderer gone");
            } else {
                try {
                    // A view that is not the current one is still destroyed, but nothing is
                    // reported.
                    webView.destroy();
                } catch (Throwable error) {
                    ErrorLog.onError(error);
                }
            }
            return true;
        }
        return super.onRenderProcessGone(webView, renderProcessGoneDetail);
    }

    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        switch (this.kind) {
            case 0:
                WebViewActivity webViewActivity = ((PopupChromeClient) this.owner).activity;
                webViewActivity.h.loadUrl(webResourceRequest.getUrl().toString());
                // Always returns true, so the popup WebView itself never loads anything.
                return true;
            default:
                Preconditions.requireNonNullParam(webView, "view");
                Preconditions.requireNonNullParam(webResourceRequest, "request");
                CustomerDisplay customerDisplay = (CustomerDisplay) this.owner;
                String expectedUrl = customerDisplay.currentUrl;
                // With no currentUrl, every navigation is blocked.
                boolean override = true;
                if (expectedUrl != null) {
                    Uri expected = Uri.parse(expectedUrl);
                    Uri url = webResourceRequest.getUrl();
                    if (Preconditions.areEqual(url.getHost(), expected.getHost()) && Preconditions.areEqual(url.getPath(), expected.getPath())) {
                        override = false;
                    } else if (webResourceRequest.isRedirect() || !webResourceRequest.hasGesture()) {
                        webView.post(new CustomerShowTask(2, customerDisplay, url));
                    }
                }
                return override;
        }
    }
}

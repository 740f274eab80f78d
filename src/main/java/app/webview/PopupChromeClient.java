/*
 * Answers pages that open a new window by making a fresh WebView on the activity's context with a
 * kind-0 LiveWebViewClient. That client sends every URL the popup tries to load to
 * webViewActivity.h.
 */
package app.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.flutter.plugins.urllauncher.WebViewActivity;

public final class PopupChromeClient extends WebChromeClient {
    public final WebViewActivity activity;

    public PopupChromeClient(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        Object obj = message.obj;
        WebView webView2 = new WebView(this.activity.h.getContext());
        webView2.setWebViewClient(new LiveWebViewClient(0, this));
        ((WebView.WebViewTransport) obj).setWebView(webView2);
        // The new view must be set in the transport before the message is sent, or WebView
        // receives none.
        message.sendToTarget();
        return true;
    }
}

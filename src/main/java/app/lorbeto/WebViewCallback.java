/*
 * Adapts a two-argument callback to WebViewController.handleWebViewEvent. invoke casts its
 * arguments to a WebView and a Boolean, passes them on with the stored timestamp, returns Unit.
 */
package app.lorbeto;

import android.webkit.WebView;

import app.webview.WebViewController;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class WebViewCallback implements Function2 {
    public final int kind;
    public final WebViewController handler;
    public final Long timestamp;

    public WebViewCallback(WebViewController webViewController, Long timestamp, int kind) {
        this.kind = kind;
        this.handler = webViewController;
        this.timestamp = timestamp;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        int kind = this.kind;
        WebView webView = (WebView) first;
        boolean booleanValue = ((Boolean) second).booleanValue();
        // Both branches make the same call, so kind does not change behaviour. A null timestamp or
        // second argument fails on unboxing with a NullPointerException.
        switch (kind) {
            case 0:
                this.handler.handleWebViewEvent(this.timestamp.longValue(), webView, booleanValue);
                break;
            default:
                this.handler.handleWebViewEvent(this.timestamp.longValue(), webView, booleanValue);
                break;
        }
        return Unit.INSTANCE;
    }
}

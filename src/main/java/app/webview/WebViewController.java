/*
 * Cleans up after a WebView whose renderer is gone: the view leaves its parent, is destroyed, and
 * its snapshot is dropped.
 */
package app.webview;

import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.lorbeto.SnapshotCache;

public final class WebViewController {
    public final void handleWebViewEvent(long since, WebView webView, boolean crashed) {
        Log.w("WebViewController", "renderer gone after " + (SystemClock.elapsedRealtime() - since) + " ms, crashed=" + crashed);
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
        synchronized (SnapshotCache.entries) {
            SnapshotCache.entries.remove(webView);
        }
    }
}

/*
 * Stand-in for url_launcher's in-app browser: it shows the "url" extra in its WebView h, and a page
 * that opens a new window is served by PopupChromeClient.
 */
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import app.webview.PopupChromeClient;

public class WebViewActivity extends Activity {
    public WebView h;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        h = new WebView(this);
        h.getSettings().setSupportMultipleWindows(true);
        h.setWebChromeClient(new PopupChromeClient(this));
        setContentView(h);
        String url = getIntent().getStringExtra("url");
        if (url != null) h.loadUrl(url);
    }
}

/*
 * Shows a live WebView page or a promo view on the customer-facing display, plus the overlay of a
 * touch test. Requests that arrive before onCreate are stored in pendingAction and replayed once
 * root exists. A live load posts a 20 s timeout that ends in onLiveFailed and onDisplayLost. The
 * touch test ends in finishTouchTest, which hands its result to the waiting TouchTestCallback.
 * onStop reports an unfinished test as null and tears down both views.
 */
package app.lorbeto;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.bridge.ChromeClient;
import app.webview.LiveWebViewClient;

import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import session.LiveSession;

import java.util.Objects;

/**
 * Presentation on the customer display. It shows a live WebView, or a Flutter
 * view attached to an engine, and the overlay of a running touch test.
 */
public final class CustomerDisplay extends Presentation {
    public static final int DEFAULT_FLAGS;

    public final LiveSession listener;

    public FrameLayout root;
    public TextView banner;

    public WebView webView;
    /**
     * Non-null while a promo view is on screen. A WebView created meanwhile starts invisible.
     */
    public FlutterView promoView;
    public boolean loaded;
    public String currentUrl;
    public FlutterEngine promo;
    public final DisplayRunnable hideRunnable;

    // Work requested before onCreate built the layout.
    public Function0 pendingAction;

    // Touch test: the overlay and the callback waiting for its result.
    public FrameLayout touchOverlay;
    public final DisplayRunnable touchTimeout;
    public TouchTestCallback touchTest;

    public CustomerDisplay(Context host, Display display, LiveSession listener) {
        super(host, display);
        this.listener = listener;
        // Both runnables are kept as fields so the same instances can be passed to
        // removeCallbacks.
        this.hideRunnable = new DisplayRunnable(this, 0);
        this.touchTimeout = new DisplayRunnable(this, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context ctx = this.getContext();
        final Window w = getWindow();
        if (w != null) {
            w.addFlags(40); // FLAG_NOT_FOCUSABLE (0x08) | FLAG_NOT_TOUCH_MODAL (0x20)
            w.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFBF5")));
        }
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        FrameLayout container = new FrameLayout(ctx);
        container.setBackgroundColor(Color.parseColor("#FFFBF5"));

        TextView tv = new TextView(ctx);
        tv.setVisibility(View.GONE);
        tv.setBackgroundColor(Color.parseColor("#E0245E"));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 14, 0, 14);
        // Full width and wrapped height at the top. Views added later at index 0 sit beneath it.
        container.addView(tv, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        this.root = container;
        this.banner = tv;
        this.setContentView(container);

        Function0 action = this.pendingAction;
        if (action != null) {
            // Cleared before running, so the stored action runs only once.
            this.pendingAction = null;
            action.invoke();
        }
    }

    public void showLive(String url, String userAgent) {
        Function0 pending;
        if (this.root == null) {
            pending = new DeferredTask(this, url, userAgent, 0);
            this.pendingAction = pending;
        } else {
            WebView w = this.webView;
            // A request for the URL already loaded in an existing WebView does nothing. A new URL,
            // or no WebView, rebuilds it.
            if (w == null || !Objects.equals(this.currentUrl, url)) {
                this.clearWebView();

                FrameLayout container = this.root;
                if (container != null) {
                    final Context context = this.getContext();
                    WebView webView = new WebView(context);
                    webView.setBackgroundColor(Color.parseColor("#FFFBF5"));
                    webView.setFocusable(false);
                    webView.setFocusableInTouchMode(false);
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setMediaPlaybackRequiresUserGesture(false);
                    // The user agent is replaced only for a non-null value that is not blank,
                    // so a null value keeps the WebView default.
                    if (userAgent != null && !StringsKt.isBlank(userAgent)) {
                        settings.setUserAgentString(userAgent);
                    }
                    CookieManager.getInstance().setAcceptCookie(true);
                    webView.setWebViewClient(new LiveWebViewClient(1, this));
                    webView.setWebChromeClient(new ChromeClient(this.listener.plugin.webApi));

                    this.currentUrl = url;
                    this.loaded = false;
                    // Invisible while a promo view is present, visible otherwise.
                    webView.setVisibility(this.promoView != null ? 4 : 0);
                    // Index 0 places the page under the banner and any overlay.
                    container.addView(webView, 0, new FrameLayout.LayoutParams(-1, -1));
                    this.webView = webView;
                    // If the page has not finished within 20000 ms, hideRunnable calls
                    // onLiveFailed.
                    container.postDelayed(this.hideRunnable, 20000L);
                    Log.i("PosDisplay", "customer live: loading " + url);
                    webView.loadUrl(url);
                    return;
                }

                return;
            }

        }
    }

    public void onLiveFailed(String reason) {
        // A late timeout after the WebView was cleared does nothing, so onDisplayLost runs once per
        // failed load.
        if (this.webView != null) {
            Log.w("PosDisplay", "customer live failed: " + reason);
            this.clearWebView();
            this.listener.onDisplayLost(this, reason);
        }
    }

    public void showPromo(FlutterEngine addon) {
        if (this.root == null) {
            // Stored for onCreate like showLive. This replaces any load that was waiting.
            this.pendingAction = new DeviceCommandTask(2, this, addon);
        } else {
            // Any live page is always removed first, even when the same promo stays.
            this.clearWebView();
            FrameLayout container = this.root;
            if (container == null) return;
            // The same addon with its view still present is left as is. Otherwise the old promo is
            // torn down before the new view is added.
            if (this.promoView == null || this.promo != addon) {
                this.clearPromo();

                FlutterView view = new FlutterView(this.getContext(), new FlutterSurfaceView(this.getContext(), false));
                container.addView(view, 0, new FrameLayout.LayoutParams(-1, -1));
                view.attachToFlutterEngine(addon);
                this.promoView = view;
                this.promo = addon;
                LifecycleChannel addonLink = addon.getLifecycleChannel();
                addonLink.appIsResumed();
                return;
            }
        }
    }

    public void clearWebView() {
        FrameLayout container = this.root;
        // The timeout is removed first, so it cannot fire against a WebView that is being
        // destroyed.
        if (container != null) container.removeCallbacks(this.hideRunnable);
        WebView v = this.webView;
        if (v != null) {
            FrameLayout roots = this.root;
            if (roots != null) roots.removeView(v);
            // The view leaves the layout before stopLoading and destroy. A throw from either goes
            // to ResultKt.createFailure and is dropped.
            try {
                v.stopLoading();
                v.destroy();
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
        }
        this.webView = null;
        this.loaded = false;
        // Resetting currentUrl makes the next showLive build a new WebView even for the same URL.
        this.currentUrl = null;
    }

    public void clearPromo() {
        FlutterView promoView = this.promoView;
        if (promoView != null) {
            try {
                // A throw from detachFromFlutterEngine is dropped, and the view is still removed.
                promoView.detachFromFlutterEngine();
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
            FrameLayout root = this.root;
            if (root != null) root.removeView(promoView);
        }
        this.promoView = null;
        FlutterEngine engine = this.promo;
        if (engine != null) {
            LifecycleChannel link = engine.getLifecycleChannel();
            if (link != null) {
                // Runs for the outgoing promo before the promo field is cleared.
                link.appIsPaused();
            }
        }
        this.promo = null;
    }

    /**
     * Ends a running touch test: removes its overlay and reports the result,
     * null when the display stops first.
     */
    public void finishTouchTest(Boolean touched) {
        TouchTestCallback test = this.touchTest;
        if (test != null) {
            // Cleared before anything else, so a touch and the timeout racing each other produce
            // one result only.
            this.touchTest = null;
            FrameLayout root = this.root;
            if (root != null) root.removeCallbacks(this.touchTimeout);

            FrameLayout overlay = this.touchOverlay;
            if (overlay != null) {
                FrameLayout roots = this.root;
                if (roots != null) roots.removeView(overlay);
            }
            this.touchOverlay = null;
            Log.i("PosDisplay", "customer touch test: touched=" + touched);
            test.invoke(touched);
        }
    }

    @Override
    public void onStop() {
        // Reports null to any waiting test before both views are torn down and the presentation
        // stops.
        this.finishTouchTest(null);
        this.clearWebView();
        this.clearPromo();
        super.onStop();
    }

    static {
        DEFAULT_FLAGS = 0;
    }
}

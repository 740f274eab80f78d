/*
 * Serves three roles, chosen by constructor, and the untyped fields are reinterpreted per role.
 * The activity constructor makes it the handler for the auth tab method channel and event stream.
 * The storage constructor makes it a completion callback that re-encrypts stored data under a new
 * cipher. The messenger constructor holds a codec-backed channel, a Context and an ApiProvider.
 * For the auth tab, b validates and opens a URL, handleIntent catches the returning deep link, and
 * the link reaches Dart either through the event sink or through a later takeLink call. Each
 * method casts fields to the types its own constructor stored, so it must only run on an instance
 * built by the matching constructor.
 */
package app.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.luuqo.pos.MainActivity;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public final class AuthTabHandler implements g0.k_2, y0.o_2, y0.i_2 {
    /**
     * Holds the event channel, a lazily made HandlerWrapper, or SharedPreferences, depending on
     * the constructor.
     */
    public Object streamHandler;
    public final Object messenger;
    /**
     * Holds a deep link waiting for a listener, the ApiProvider, or the g0.f_2 storage, depending
     * on the constructor.
     */
    public Object pendingLink;
    public final Object methodChannel;
    /**
     * Holds the active event sink, a Context, or the G.m_2 completion callback. It starts as null
     * in the activity constructor.
     */
    public Object eventSink;

    public AuthTabHandler(y0.g_2 binaryMessenger, Context context, ApiProvider provider) {
        S0.g_2.e(binaryMessenger, "binaryMessenger");
        this.messenger = binaryMessenger;
        MessageCodecHolder codecHolder = new MessageCodecHolder(binaryMessenger);
        A0.a_2 wrapped = new A0.a_2(4, codecHolder);
        this.methodChannel = new ManagerChannel(wrapped);
        this.eventSink = context;
        this.pendingLink = provider;
    }

    AuthTabHandler(MainActivity activity, n0.m_2 messenger) {
        S0.g_2.e(activity, "activity");
        S0.g_2.e(messenger, "messenger");
        this.messenger = activity;
        // Registers this instance as the call handler for luuqo/auth_tab and as the stream handler
        // for its events channel.
        y0.j_2 channel = new y0.j_2(messenger, "luuqo/auth_tab", 1);
        channel.b(this);
        this.methodChannel = channel;
        y0.j_2 eventChannel = new y0.j_2(messenger, "luuqo/auth_tab/events", 0);
        eventChannel.c(this);
        this.streamHandler = eventChannel;
    }

    public static void logError(Throwable e) {
        Log.e("WebChromeClientImpl",
                e.getClass().getSimpleName() + ", Message: " + e.getMessage() + ", Stacktrace: "
                + Log.getStackTraceString(e));
    }

    @Override
    public void b(y0.a_2 call, g0.h_2 result) {
        S0.g_2.e(call, "call");
        // Only "open" and "takeLink" are handled; every other method name goes to result.b().
        String method = (String) call.g;
        boolean isOpen = S0.g_2.a(method, "open");
        Object parsed = null;
        if (!isOpen) {
            if (S0.g_2.a(method, "takeLink")) {
                String link = (String) this.pendingLink;
                // Hands over the queued link once and clears it, so a second takeLink returns null
                // until handleIntent queues another.
                this.pendingLink = null;
                result.d(link);
                return;
            }
            result.b();
            return;
        }
        Activity activity = (Activity) this.messenger;
        String url = (String) call.a("url");
        // A missing url, a parse failure and an H0.d_2 result all leave parsed null, and the
        // scheme check then rejects it.
        if (url != null) {
            try {
                parsed = Uri.parse(url);
            } catch (Throwable th) {
                parsed = a.a_2.j(th);
            }
            if (parsed instanceof H0.d_2) {
                parsed = null;
            }
        }
        if (parsed == null || (!S0.g_2.a(((Uri) parsed).getScheme(), "https") && !S0.g_2.a(((Uri) parsed).getScheme(), "http"))) {
            result.d(I0.t_2.Y(new H0.c_2("ok", false), new H0.c_2("error", "bad_url")));
            return;
        }
        Uri uri = (Uri) parsed;
        Object pinned;
        try {
            ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
            // A missing ActivityManager is read as state 0, and any nonzero lock task state counts
            // as pinned. If the lookup throws, pinned ends as null and the tab is still attempted.
            pinned = Boolean.valueOf((activityManager != null ? activityManager.getLockTaskModeState() : 0) != 0);
        } catch (Throwable th) {
            pinned = a.a_2.j(th);
        }

        if (pinned instanceof H0.d_2) {
            pinned = null;
        }
        if (S0.g_2.a(pinned, Boolean.TRUE)) {
            Log.w("PosAuthTab", "the app is pinned, a browser tab cannot open over it");
            result.d(I0.t_2.Y(new H0.c_2("ok", false), new H0.c_2("error", "pinned")));
            return;
        }
        Object packageResult;
        try {
            packageResult = h1.a_2.q(activity, null);
        } catch (Throwable th) {
            packageResult = a.a_2.j(th);
        }

        // When no package name comes back, whether null or from a failed lookup, the custom tab is
        // skipped and a plain browser is used.
        String browserPackage = (String) (packageResult instanceof H0.d_2 ? null : packageResult);
        if (browserPackage == null) {
            result.d(openInBrowser(uri));
            return;
        }
        Object ephemeralResult;
        try {
            ephemeralResult = h1.a_2.u(activity, browserPackage);
        } catch (Throwable th) {
            ephemeralResult = a.a_2.j(th);
        }

        if (ephemeralResult instanceof H0.d_2) {
            // A failed ephemeral check defaults to false and does not stop the open.
            ephemeralResult = Boolean.FALSE;
        }
        boolean ephemeral = ((Boolean) ephemeralResult).booleanValue();
        Object reply;
        try {
            k.a_2 builder = new k.a_2();
            Intent intent = builder.a;
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
            intent.putExtra("androidx.browser.customtabs.extra.ENABLE_EPHEMERAL_BROWSING", ephemeral);
            A0.c_2 customTab = builder.a();
            ((Intent) customTab.g).setPackage(browserPackage);
            Intent tabIntent = (Intent) customTab.g;
            tabIntent.setData(uri);
            activity.startActivity(tabIntent, (Bundle) customTab.h_3);
            Log.i("PosAuthTab", "google tab opened in " + browserPackage + ", ephemeral=" + ephemeral);
            reply = I0.t_2.Y(new H0.c_2("ok", true), new H0.c_2("ephemeral", Boolean.valueOf(ephemeral)));
        } catch (ActivityNotFoundException e) {
            Log.w("PosAuthTab", "custom tab refused, trying a plain browser");
            reply = openInBrowser(uri);
        } catch (RuntimeException e2) {
            Log.w("PosAuthTab", "custom tab failed, trying a plain browser", e2);
            reply = openInBrowser(uri);
        }

        result.d(reply);
    }

    public Map openInBrowser(Uri url) {
        // Sends VIEW plus BROWSABLE on the same Uri. The success reply always says ephemeral false
        // because this intent carries no ephemeral extra.
        Intent intentAddFlags = new Intent("android.intent.action.VIEW", url).addCategory("android.intent.category.BROWSABLE").addFlags(268435456);
        S0.g_2.d(intentAddFlags, "addFlags(...)");
        try {
            ((Activity) this.messenger).startActivity(intentAddFlags);
            Log.i("PosAuthTab", "google page opened in a plain browser, not ephemeral");
            return I0.t_2.Y(new H0.c_2("ok", true), new H0.c_2("ephemeral", false));
        } catch (ActivityNotFoundException e) {
            Log.w("PosAuthTab", "no browser on this device");
            return I0.t_2.Y(new H0.c_2("ok", false), new H0.c_2("error", "no_browser"));
        } catch (RuntimeException e) {
            Log.w("PosAuthTab", "cannot open a browser", e);
            return I0.t_2.Y(new H0.c_2("ok", false), new H0.c_2("error", "no_browser"));
        }
    }

    @Override
    public void i(Object o) {
        A.f_2.t(o);
        G.m_2 callback = (G.m_2) this.eventSink;
        g0.f_2 storage = (g0.f_2) this.pendingLink;
        try {
            Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...");
            G.m_2 cipher = storage.e.d(storage.b, (Cipher) this.messenger);
            Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...");
            g0.f_2.e((HashMap) this.methodChannel, (SharedPreferences) this.streamHandler, cipher);
            // Assigned after the rewrite, so an exception in either earlier step leaves storage.d
            // untouched and goes to callback.j instead of callback.i.
            storage.d = cipher;
            Log.i("FlutterSecureStorage", "Non-biometric\u2192Biometric migration completed! Data now requires biometric authentication.");
            callback.i(null);
        } catch (Exception e) {
            Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e);
            callback.j(e);
        }
    }

    @Override
    public void j(Exception e) {
        Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", e);
        // Keeps the original exception as the cause, so the callback sees why authentication
        // failed.
        Exception exc = new Exception("Migration cancelled: Biometric authentication failed", e);
        ((G.m_2) this.eventSink).j(exc);
    }

    public void runOnUiThread2(Runnable action) {
        Context context = (Context) this.eventSink;
        // Activity.runOnUiThread runs the action at once when already on the UI thread. Any other
        // Context falls back to posting on the main looper, which always defers the action.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity != null) {
            activity.runOnUiThread(action);
            return;
        }
        new Handler(Looper.getMainLooper()).post(action);
    }

    // Accepts only the app's auth deep link; it goes to the listener or waits for "takeLink".
    public boolean handleIntent(Intent intent) {
        if (!S0.g_2.a(intent != null ? intent.getAction() : null, "android.intent.action.VIEW")) {
            return false;
        }
        Uri data = intent.getData();
        // For example, a VIEW intent with the app's scheme and host auth is taken. An https link
        // or an intent without data returns false and is left for other handlers.
        if (data == null || !S0.g_2.a(data.getScheme(), "com.luuqo.pos") || !S0.g_2.a(data.getHost(), "auth")) {
            return false;
        }
        S0.g_2.b(intent);
        String link = String.valueOf(intent.getData());
        y0.h_2 sink = (y0.h_2) this.eventSink;
        // With a listener the link is sent at once. Otherwise it is queued, and a later link
        // overwrites an earlier unread one.
        if (sink != null) {
            sink.a(link);
        } else {
            this.pendingLink = link;
        }
        return true;
    }

    public y0.n_2 handlerWrapper() {
        // Created on first use and reused afterwards, so every caller gets the same
        // HandlerWrapper.
        if ((HandlerWrapper) this.streamHandler == null) {
            this.streamHandler = new HandlerWrapper(this);
        }
        HandlerWrapper wrapper = (HandlerWrapper) this.streamHandler;
        S0.g_2.b(wrapper);
        return wrapper;
    }

    @Override
    public void onCancel() {
        // Dropping the sink makes handleIntent queue links again until the next listen.
        this.eventSink = null;
    }

    /**
     * Builds the migration callback. Each argument lands in a field named for the auth tab role,
     * in the slots that i and j read back.
     */
    public AuthTabHandler(g0.f_2 storage, Cipher cipher, HashMap hashMap, SharedPreferences sharedPreferences, G.m_2 callback) {
        this.pendingLink = storage;
        this.messenger = cipher;
        this.methodChannel = hashMap;
        this.streamHandler = sharedPreferences;
        this.eventSink = callback;
    }

    @Override
    public void a(y0.h_2 eventSink) {
        this.eventSink = eventSink;
        String message = (String) this.pendingLink;
        if (message == null) {
            return;
        }
        // Cleared before sending, so the same link is never delivered twice, whether through the
        // sink or through takeLink.
        this.pendingLink = null;
        eventSink.a(message);
    }
}

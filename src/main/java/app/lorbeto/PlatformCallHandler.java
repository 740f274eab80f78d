/*
 * Answers method-channel calls from Flutter for one of two channels, picked by kind when the
 * handler is built. The autostart branch reports the platform level and whether drawing over other
 * apps is allowed, or opens a settings screen for that permission. The device branch toggles
 * keep-screen-on and lock task mode through ScreenActionRunnable on the UI thread, and reads the
 * WebView user agent to pull out the Chrome major version. It also sends fixed replies for camera
 * scan and the built-in second screen. Every call gets exactly one reply through result.d or
 * result.b.
 */
package app.lorbeto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;

import com.luuqo.pos.MainActivity;

import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles calls on the luuqo/autostart or the luuqo/device method channel.
 * Kind 0 answers the autostart calls, any other kind the device calls.
 */
public final class PlatformCallHandler implements y0.o_2 {

    public final int kind;
    public final Activity activity;
    public final y0.j_2 channel;

    /**
     * Only kind 1 opens "luuqo/device"; every other kind opens "luuqo/autostart", while b sends
     * only kind 0 down the autostart branch.
     */
    public PlatformCallHandler(MainActivity activity, n0.m_2 messenger, int kind) {
        this.kind = kind;
        this.activity = activity;
        if (kind == 1) {
            channel = new y0.j_2(messenger, "luuqo/device", 1);
        } else {
            channel = new y0.j_2(messenger, "luuqo/autostart", 1);
        }
        // Runs last, after kind, activity and channel are assigned, so the handler is complete
        // when channel.b receives it.
        channel.b(this);
    }

    @Override
    public final void b(y0.a_2 call, g0.h_2 result) {
        String method = (String) call.g;
        if (kind == 0) {
            if ("status".equals(method)) {
                boolean overlay;
                Object attempt;
                // If canDrawOverlays throws, the Throwable goes to a.a_2.j and the status reply
                // still goes out.
                try {
                    attempt = Settings.canDrawOverlays(activity);
                } catch (Throwable t) {
                    attempt = a.a_2.j(t);
                }
                // A value that came back as an H0.d_2 counts as not allowed, so a failed check
                // reports overlayAllowed false and does not throw.
                overlay = attempt instanceof H0.d_2 ? false : (Boolean) attempt;
                result.d(I0.t_2.Y(
                        new H0.c_2("sdkInt", Build.VERSION.SDK_INT),
                        new H0.c_2("overlayAllowed", overlay)));
            } else if ("openSettings".equals(method)) {
                String pkg = activity.getPackageName();
                // The "package:" URI points both screens at this app's own entry.
                Uri uri = Uri.parse("package:" + pkg);
                J0.c_2 candidates = new J0.c_2(10);
                // The order sets priority: the overlay permission screen is tried first, and the
                // app details screen is the fallback.
                candidates.add(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri));
                candidates.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));

                candidates = h1.a_2.e(candidates);

                // Opens the first settings screen that starts.
                boolean opened = false;
                ListIterator iterator = candidates.listIterator(0);
                while (iterator.hasNext()) {
                    Intent intent = (Intent) iterator.next();
                    Object started;
                    try {
                        activity.startActivity(intent);
                        started = true;
                    } catch (Throwable t) {
                        started = a.a_2.j(t);
                    }
                    // A Throwable from H0.e_2.a means startActivity threw. It is logged with the
                    // intent action and counted as not started, and the loop goes on to the next
                    // candidate.
                    Throwable failure = H0.e_2.a(started);
                    if (failure != null) {
                        Log.w("PosAutoStart", "cannot open " + intent.getAction(), failure);
                        started = false;
                    }
                    if ((Boolean) started) {
                        opened = true;
                        break;
                    }
                }
                // False when the list is empty or every candidate failed to start.
                result.d(opened);
            } else {
                // An unknown or null method on the autostart channel is answered with result.b.
                result.b();
            }
            return;
        }

        // Checked before the switch, because switching on a null String throws
        // NullPointerException.
        if (method == null) {
            result.b();
            return;
        }
        switch (method) {
            case "keepAwake": {
                // Anything other than Boolean.TRUE from call.a for "on", including a missing
                // value, counts as off.
                boolean on = Boolean.TRUE.equals(call.a("on"));
                // Window flags are changed on the UI thread. The reply reports ok without waiting
                // for the flag change.
                activity.runOnUiThread(new ScreenActionRunnable(on, this, 0));
                result.d(I0.t_2.X(new H0.c_2("ok", Boolean.TRUE)));
                break;
            }

            // Always answers ok false with a fixed message and starts no scan.
            case "scan":
                result.d(I0.t_2.Y(
                        new H0.c_2("ok", Boolean.FALSE),
                        new H0.c_2("error", "Scan kamera belum disokong. Scanner USB atau Bluetooth (HID) berfungsi terus tanpa tetapan.")
                ));
                break;

            case "setKiosk": {
                boolean on = Boolean.TRUE.equals(call.a("on"));
                Map map;
                try {
                    // When runOnUiThread runs the action at once because the caller is already on
                    // the UI thread, a throw from startLockTask or stopLockTask lands in the catch
                    // below and is reported as ok false.
                    activity.runOnUiThread(new ScreenActionRunnable(on, this, 1));
                    map = I0.t_2.Y(new H0.c_2("ok", Boolean.TRUE), new H0.c_2("escapable", Boolean.TRUE));
                } catch (Throwable t) {
                    String message = t.getMessage();
                    if (message == null) {
                        // Replaces a null message so concat below gets a non-null argument.
                        message = "";
                    }
                    map = I0.t_2.Y(
                            new H0.c_2("ok", Boolean.FALSE),
                            new H0.c_2("error", "Peranti ini tidak membenarkan mod kiosk. ".concat(message)));
                }
                result.d(map);
                break;
            }

            case "secondScreen":
                // Always answers ok false with a fixed message and the platform level, and shows
                // nothing on a second screen.
                result.d(I0.t_2.Y(
                        new H0.c_2("ok", Boolean.FALSE),
                        new H0.c_2("error", "Skrin kedua terbina dalam belum disokong. Guna tablet berasingan dengan peranan Customer Display."),
                        new H0.c_2("sdkInt", Build.VERSION.SDK_INT)
                ));
                break;

            case "webView":
                String ua;
                Object attempt;
                try {
                    // A throw here, or a value that comes back as an H0.d_2, leaves ua empty, so
                    // the regex then finds no match and chromeMajor stays null.
                    attempt = WebSettings.getDefaultUserAgent(activity);
                } catch (Throwable t) {
                    attempt = a.a_2.j(t);
                }
                ua = attempt instanceof H0.d_2 ? null : (String) attempt;
                if (ua == null) {
                    ua = "";
                }

                Integer chrome = null;
                Pattern pattern = Pattern.compile("Chrome/([0-9]+)");
                Matcher matcher = pattern.matcher(ua);
                A0.c_2 m = matcher.find(0) ? new A0.c_2(matcher, ua) : null;
                if (m != null) {
                    // The list of group values is created lazily on the match.
                    if (m.h_3 == null) {
                        m.h_3 = new X0.c_2(m);
                    }
                    X0.c_2 groups = (X0.c_2) m.h_3;
                    // Group 1 is read only when groups.a() is above 1, otherwise v stays null and
                    // so does chrome.
                    String v = (String) (1 < groups.a() ? groups.get(1) : null);
                    // Decimal parse that leaves chrome null for anything that is not a valid int.
                    parse:
                    if (v != null && v.length() != 0) {
                        int length = v.length();
                        char first = v.charAt(0);
                        // Accumulating in negatives, the positive bound is -2147483647 and the
                        // negative bound is Integer.MIN_VALUE.
                        int limit = -Integer.MAX_VALUE;
                        int index = 0;
                        boolean negative = false;
                        if (first < '0') {
                            if (length == 1) {
                                break parse;
                            }
                            if (first == '+') {
                                index = 1;
                            } else if (first == '-') {
                                limit = Integer.MIN_VALUE;
                                index = 1;
                                negative = true;
                            } else {
                                break parse;
                            }
                        }
                        // Accumulates negatively so that Integer.MIN_VALUE still fits.
                        int value = 0;
                        // Starts at a loose bound. The first time value drops below it, the bound
                        // is tightened to limit / 10, and a second drop means the next multiply
                        // would overflow.
                        int limitBeforeMultiply = Integer.MIN_VALUE / 36;
                        while (true) {
                            if (index >= length) {
                                // Flips the sign back. For "120", value goes 0, -1, -12, -120, and
                                // chrome becomes 120.
                                chrome = negative ? value : -value;
                                break;
                            }
                            int digit = Character.digit(v.charAt(index), 10);
                            if (digit < 0) {
                                break;
                            }
                            if (value < limitBeforeMultiply) {
                                if (limitBeforeMultiply != Integer.MIN_VALUE / 36) {
                                    break;
                                }
                                limitBeforeMultiply = limit / 10;
                                if (value < limitBeforeMultiply) {
                                    break;
                                }
                            }
                            int shifted = value * 10;
                            // Catches overflow on the final digit. For "2147483648", shifted is
                            // -2147483640 and limit + 8 is -2147483639, so parsing stops and
                            // chrome stays null.
                            if (shifted < limit + digit) {
                                break;
                            }
                            value = shifted - digit;
                            index++;
                        }
                    }
                }

                // tooOld is true only for a parsed version below 80. An unknown version reports
                // false.
                result.d(I0.t_2.Y(
                        new H0.c_2("ok", Boolean.TRUE),
                        new H0.c_2("userAgent", ua),
                        new H0.c_2("chromeMajor", chrome),
                        new H0.c_2("required", 80),
                        new H0.c_2("tooOld", chrome != null && chrome < 80)
                ));
                break;

            default:
                result.b();
                break;
        }
    }

}

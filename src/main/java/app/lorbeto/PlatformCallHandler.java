/*
 * Answers method-channel calls from Flutter for one of two channels, picked by kind when the
 * handler is built. The autostart branch reports the platform level and whether drawing over other
 * apps is allowed, or opens a settings screen for that permission. The device branch toggles
 * keep-screen-on and lock task mode through ScreenActionRunnable on the UI thread, and reads the
 * WebView user agent to pull out the Chrome major version. It also sends fixed replies for camera
 * scan and the built-in second screen. Every call gets exactly one reply through result.success
 * or result.notImplemented.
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

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

/**
 * Handles calls on the luuqo/autostart or the luuqo/device method channel.
 * Kind 0 answers the autostart calls, any other kind the device calls.
 */
public final class PlatformCallHandler implements MethodChannel.MethodCallHandler {

    public final int kind;
    public final Activity activity;
    public final MethodChannel channel;

    /**
     * Kind 1 opens "luuqo/device" and any other kind "luuqo/autostart", while onMethodCall sends
     * only kind 0 down the autostart branch.
     */
    public PlatformCallHandler(MainActivity activity, BinaryMessenger messenger, int kind) {
        this.kind = kind;
        this.activity = activity;
        if (kind == 1) {
            channel = new MethodChannel(messenger, "luuqo/device");
        } else {
            channel = new MethodChannel(messenger, "luuqo/autostart");
        }
        // Runs last, after kind, activity and channel are assigned, so the handler is complete
        // when setMethodCallHandler receives it.
        channel.setMethodCallHandler(this);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (kind == 0) {
            if ("status".equals(method)) {
                boolean overlay;
                Object attempt;
                // If canDrawOverlays throws, the Throwable is caught and the status reply
                // still goes out.
                try {
                    attempt = Settings.canDrawOverlays(activity);
                } catch (Throwable t) {
                    attempt = ResultKt.createFailure(t);
                }
                // A value that came back as a failure counts as not allowed, so a failed check
                // reports overlayAllowed false and does not throw.
                overlay = attempt instanceof Result.Failure ? false : (Boolean) attempt;
                result.success(MapsKt.mapOf(
                        new Pair("sdkInt", Build.VERSION.SDK_INT),
                        new Pair("overlayAllowed", overlay)));
            } else if ("openSettings".equals(method)) {
                String pkg = activity.getPackageName();
                // The "package:" URI points both screens at this app's own entry.
                Uri uri = Uri.parse("package:" + pkg);
                ArrayList candidates = new ArrayList(10);
                // The order sets priority: the overlay permission screen is tried first, and the
                // app details screen is the fallback.
                candidates.add(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri));
                candidates.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));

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
                        started = ResultKt.createFailure(t);
                    }
                    // A failure's exception means startActivity threw. It is logged with the
                    // intent action and counted as not started, and the loop goes on to the next
                    // candidate.
                    Throwable failure = started instanceof Result.Failure ? ((Result.Failure) started).exception : null;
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
                result.success(opened);
            } else {
                // An unknown or null method on the autostart channel gets result.notImplemented().
                result.notImplemented();
            }
            return;
        }

        // Checked before the switch, because switching on a null String throws
        // NullPointerException.
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "keepAwake": {
                // Anything other than Boolean.TRUE from call.argument for "on", including a missing
                // value, counts as off.
                boolean on = Boolean.TRUE.equals(call.argument("on"));
                // Window flags are changed on the UI thread. The reply reports ok without waiting
                // for the flag change.
                activity.runOnUiThread(new ScreenActionRunnable(on, this, 0));
                result.success(MapsKt.mapOf(new Pair("ok", Boolean.TRUE)));
                break;
            }

            // Always answers ok false with a fixed message and starts no scan.
            case "scan":
                result.success(MapsKt.mapOf(
                        new Pair("ok", Boolean.FALSE),
                        new Pair("error", "Scan kamera belum disokong. Scanner USB atau Bluetooth (HID) berfungsi terus tanpa tetapan.")
                ));
                break;

            case "setKiosk": {
                boolean on = Boolean.TRUE.equals(call.argument("on"));
                Map map;
                try {
                    // When runOnUiThread runs the action at once because the caller is already on
                    // the UI thread, a throw from startLockTask or stopLockTask lands in the catch
                    // below and is reported as ok false.
                    activity.runOnUiThread(new ScreenActionRunnable(on, this, 1));
                    map = MapsKt.mapOf(new Pair("ok", Boolean.TRUE), new Pair("escapable", Boolean.TRUE));
                } catch (Throwable t) {
                    String message = t.getMessage();
                    if (message == null) {
                        // Replaces a null message so concat below gets a non-null argument.
                        message = "";
                    }
                    map = MapsKt.mapOf(
                            new Pair("ok", Boolean.FALSE),
                            new Pair("error", "Peranti ini tidak membenarkan mod kiosk. ".concat(message)));
                }
                result.success(map);
                break;
            }

            case "secondScreen":
                // Always answers ok false with a fixed message and the platform level, and shows
                // nothing on a second screen.
                result.success(MapsKt.mapOf(
                        new Pair("ok", Boolean.FALSE),
                        new Pair("error", "Skrin kedua terbina dalam belum disokong. Guna tablet berasingan dengan peranan Customer Display."),
                        new Pair("sdkInt", Build.VERSION.SDK_INT)
                ));
                break;

            case "webView":
                String ua;
                Object attempt;
                try {
                    // A throw here, or a value that comes back as a failure, leaves ua empty, so
                    // the regex then finds no match and chromeMajor stays null.
                    attempt = WebSettings.getDefaultUserAgent(activity);
                } catch (Throwable t) {
                    attempt = ResultKt.createFailure(t);
                }
                ua = attempt instanceof Result.Failure ? null : (String) attempt;
                if (ua == null) {
                    ua = "";
                }

                Integer chrome = null;
                Pattern pattern = Pattern.compile("Chrome/([0-9]+)");
                Matcher matcher = pattern.matcher(ua);
                Matcher m = matcher.find(0) ? matcher : null;
                if (m != null) {
                    // Group 1 is read only when the match has it, otherwise v stays null and so
                    // does chrome.
                    String v = 1 <= m.groupCount() ? m.group(1) : null;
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
                result.success(MapsKt.mapOf(
                        new Pair("ok", Boolean.TRUE),
                        new Pair("userAgent", ua),
                        new Pair("chromeMajor", chrome),
                        new Pair("required", 80),
                        new Pair("tooOld", chrome != null && chrome < 80)
                ));
                break;

            default:
                result.notImplemented();
                break;
        }
    }

}

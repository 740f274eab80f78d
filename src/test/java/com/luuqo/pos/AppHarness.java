/*
 * Starts MainActivity under Robolectric and plays Dart through the Flutter stand-in's messenger.
 */
package com.luuqo.pos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric runs each test on a simulated Android, with every Looper task run by the idle
 * helpers below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected ActivityController<MainActivity> controller;
    protected MainActivity app;
    protected BinaryMessenger dart;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so configureFlutterEngine
        // has registered every channel before a test starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        dart = app.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    protected static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate: args("url", "x") gives {url=x}, args() an empty map, and an
        // odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Calls a method as Dart does, runs the main looper until Android answers, and returns the answer. */
    protected Object call(String channel, String method, Object... keysAndValues) {
        BinaryMessenger.Call call = await(dart.call(channel, method, args(keysAndValues)));
        // notImplemented comes back as that string, so a test can compare it like any other
        // answer.
        if (call.notImplemented) return "notImplemented";
        // An error reply fails the test with its code and message instead of being returned.
        if (call.errorCode != null) throw new AssertionError(call.errorCode + ": " + call.errorMessage);
        return call.value;
    }

    protected static BinaryMessenger.Call await(BinaryMessenger.Call call) {
        // The wait is bounded at 10 s of wall-clock time; a call still not done after that is
        // returned as it is, with done false.
        long end = System.currentTimeMillis() + 10000;
        while (!call.done && System.currentTimeMillis() < end) {
            idle();
            Thread.yield();
        }
        // One last idle runs whatever the answer itself posted.
        idle();
        return call;
    }

    protected static void idle() {
        // idle() runs only the tasks already due; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }
}

/*
 * Starts the app under Robolectric and plays Dart's part: it adds a customer screen, calls `list`
 * on luuqo/display and prints the reply. Run it with the README's start command.
 */
package com.luuqo.pos;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = app.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        System.out.println("luuqo/display list -> " + dart.call("luuqo/display", "list", null).value);
    }
}

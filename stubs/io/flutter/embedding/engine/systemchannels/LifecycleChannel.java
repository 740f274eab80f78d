/*
 * Stand-in for Flutter's LifecycleChannel: tells Dart the app's lifecycle state on flutter/lifecycle.
 */
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

public class LifecycleChannel {
    private final BasicMessageChannel<String> channel;

    public LifecycleChannel(BinaryMessenger messenger) {
        // Flutter's LifecycleChannel gives StringCodec here; this stub passes no codec.
        channel = new BasicMessageChannel<>(messenger, "flutter/lifecycle", null);
    }

    public void appIsResumed() {
        channel.send("AppLifecycleState.resumed", null);
    }

    public void appIsPaused() {
        channel.send("AppLifecycleState.paused", null);
    }
}

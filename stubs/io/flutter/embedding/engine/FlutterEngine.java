/*
 * Stand-in for Flutter's FlutterEngine: no Dart runs. It holds the in-process messenger that a test
 * or the example answers for Dart, and the system channels and JNI object that the app's code uses.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel(dartExecutor.getBinaryMessenger());
    private final PlatformChannel platformChannel = new PlatformChannel(dartExecutor.getBinaryMessenger());
    private final FlutterJNI flutterJNI = new FlutterJNI();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public PlatformChannel getPlatformChannel() {
        return platformChannel;
    }

    public FlutterJNI getFlutterJNI() {
        return flutterJNI;
    }
}

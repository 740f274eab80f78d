/*
 * Stand-in for Flutter's FlutterJNI: it keeps the accessibility features the engine was last given.
 */
package io.flutter.embedding.engine;

public class FlutterJNI {
    public volatile int accessibilityFeatures;

    public void setAccessibilityFeatures(int flags) {
        accessibilityFeatures = flags;
    }
}

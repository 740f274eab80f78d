/*
 * Stand-in for Flutter's FlutterActivity: it creates the app's engine, sets up the platform plugin
 * and accessibility bridge as the engine would, and hands the engine to configureFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import engine.EngineHolder;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.view.AccessibilityBridge;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    public PlatformPlugin platformPlugin;
    public AccessibilityBridge accessibilityBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        platformPlugin = new PlatformPlugin(this, flutterEngine.getPlatformChannel());
        accessibilityBridge = new AccessibilityBridge(getContentResolver(), new EngineHolder(flutterEngine.getFlutterJNI()));
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}

/*
 * Stand-in for Flutter's AccessibilityBridge, with the fields under the names the app's code reads:
 * b the accessibility channel (an EngineHolder), f the content resolver, l the accessibility feature
 * mask, u whether the bridge is released. As the engine does, it watches the transition animation
 * scale setting with a ChangeObserver (kind 1), after reading it once.
 */
package io.flutter.view;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.observer.ChangeObserver;

public class AccessibilityBridge {
    public final Object b;
    public final ContentResolver f;
    public int l;
    public boolean u;

    public AccessibilityBridge(ContentResolver contentResolver, Object accessibilityChannel) {
        this.b = accessibilityChannel;
        this.f = contentResolver;
        ChangeObserver observer = new ChangeObserver(this, new Handler(Looper.getMainLooper()), 1);
        observer.onChange(false);
        contentResolver.registerContentObserver(Settings.Global.getUriFor("transition_animation_scale"), false, observer);
    }
}

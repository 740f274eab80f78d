/*
 * A ContentObserver whose reaction to a change depends on the kind set at construction, with owner
 * cast to a different type for each kind. Kind 0 requeries the cursor of a CursorWrapper when
 * autoRequery is on and stores the result in dataValid. Kind 1 reads the global transition
 * animation scale and sends an updated feature mask from an AccessibilityBridge to FlutterJNI. Any
 * other kind forwards the change to a PendingNotifier that has a listener. If owner does not match
 * kind, the cast throws ClassCastException when the first change arrives.
 */
package app.observer;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import adapter.CursorWrapper;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.AccessibilityBridge;

import monitor.PendingNotifier;

import engine.EngineHolder;

public final class ChangeObserver extends ContentObserver {
    // 0: cursor requery, 1: animation scale for accessibility, 2: notifier refresh
    public final int kind;
    public final Object owner;

    public ChangeObserver(Object owner, Handler handler, int kind) {
        super(handler);
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Kinds 0 and 2 also receive changes made by this observer's own process; kind 1 keeps the
     * platform default.
     */
    public boolean deliverSelfNotifications() {
        switch (this.kind) {
            case 0:
            case 2:
                return true;
            default:
                return super.deliverSelfNotifications();
        }
    }

    public final void onChange(boolean selfChange) {
        switch (this.kind) {
            case 0:
                CursorWrapper cursorWrapper = (CursorWrapper) this.owner;
                if (cursorWrapper.autoRequery) {
                    Cursor cursor = cursorWrapper.cursor;
                    // Only an open cursor is requeried; a null or closed cursor leaves dataValid
                    // unchanged.
                    if (cursor != null && !cursor.isClosed()) {
                        cursorWrapper.dataValid = cursorWrapper.cursor.requery();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Kind 1 does its work in the Uri overload, so both entry points behave the same.
                onChange(selfChange, null);
                return;
            default:
                super.onChange(selfChange);
                // Every kind other than 0 and 1 lands here, so those observers must have been
                // built with a PendingNotifier owner.
                PendingNotifier pendingNotifier = (PendingNotifier) this.owner;
                if (pendingNotifier.listener != null) {
                    pendingNotifier.onContentChanged();
                    return;
                }
                return;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
     * that has one.
     */
    public ChangeObserver(CursorWrapper cursorWrapper) {
        super(new Handler());
        this.kind = 0;
        this.owner = cursorWrapper;
    }

    public void onChange(boolean selfChange, Uri uri) {
        switch (this.kind) {
            case 1:
                AccessibilityBridge bridge = (AccessibilityBridge) this.owner;
                // When bridge.u is true the change is ignored and nothing is sent.
                if (!bridge.u) {
                    // A scale of 0.0 sets the bit with value 4, and any other value clears it,
                    // because -5 is ~4. A missing setting reads as 1.0 and so also clears it. The
                    // whole mask is then sent, not only that bit.
                    if (Settings.Global.getFloat(bridge.f, "transition_animation_scale", 1.0f) == 0.0f) {
                        bridge.l |= 4;
                    } else {
                        bridge.l &= -5;
                    }
                    ((FlutterJNI) ((EngineHolder) bridge.b).flutterJNI).setAccessibilityFeatures(bridge.l);
                    return;
                }
                return;
            default:
                super.onChange(selfChange, uri);
                return;
        }
    }
}

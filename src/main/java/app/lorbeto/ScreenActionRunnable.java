/*
 * Changes the host activity's window or task on the UI thread for PlatformCallHandler. Kind 0 adds
 * or clears FLAG_KEEP_SCREEN_ON, any other kind starts or stops lock task mode, following enable.
 */
package app.lorbeto;

import android.view.WindowManager;

/** Runs on the UI thread: keeps the screen on (kind 0) or toggles lock task mode. */
public final class ScreenActionRunnable implements Runnable {
    public final int kind;
    public final boolean enable;
    public final PlatformCallHandler owner;

    public ScreenActionRunnable(boolean on, PlatformCallHandler ctx, int kind) {
        this.kind = kind;
        this.enable = on;
        this.owner = ctx;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (enable) {
                    // owner.activity is read when run runs, on whatever thread posted
                    // runOnUiThread chose.
                    owner.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    owner.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            default:
                if (enable) {
                    // startLockTask and stopLockTask can throw. When this runs later on the UI
                    // thread, the throw does not reach the caller's catch in PlatformCallHandler.
                    owner.activity.startLockTask();
                } else {
                    owner.activity.stopLockTask();
                }
                break;
        }
    }
}

/*
 * Posted work chosen by kind. Kind 5 runs a printer task on the printer thread it was posted to and
 * replies its value to Flutter on the main thread. Kind 2 logs which source the customer display
 * now shows, with the reason when there is one.
 */
package app.bridge;

import android.util.Log;

import app.lorbeto.PrinterPlugin;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object argument1;
    public final Object argument2;

    public DeferredAction(Object owner, Object argument1, Object argument2, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument1 = argument1;
        this.argument2 = argument2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                Log.i("PosDisplay", "customer source: " + argument1 + (argument2 != null ? " (" + argument2 + ")" : ""));
                return;
            default:
                Object value = ((Function0) owner).invoke();
                MethodChannel.Result result = (MethodChannel.Result) argument2;
                ((PrinterPlugin) argument1).activity.runOnUiThread(() -> result.success(value));
        }
    }
}

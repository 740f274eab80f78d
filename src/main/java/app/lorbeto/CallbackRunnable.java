/*
 * Runnable that, whatever its mode, passes value to sink.success once when run.
 */
package app.lorbeto;

import io.flutter.plugin.common.MethodChannel;

public final class CallbackRunnable implements Runnable {

    public final int mode;
    public final MethodChannel.Result sink;
    public final String value;

    public CallbackRunnable(MethodChannel.Result methodResult, String str, int i2) {
        this.mode = i2;
        this.sink = methodResult;
        this.value = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches make the same call, so mode does not change the outcome.
        switch (this.mode) {
            case 0:
                this.sink.success(this.value);
                return;
            default:
                this.sink.success(this.value);
                return;
        }
    }

}

/*
 * Runnable that, whatever its mode, passes value to sink.d once when run.
 */
package app.lorbeto;

public final class CallbackRunnable implements Runnable {

    public final int mode;
    public final g0.h_2 sink;
    public final String value;

    public CallbackRunnable(g0.h_2 methodResult, String str, int i2) {
        this.mode = i2;
        this.sink = methodResult;
        this.value = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches make the same call, so mode does not change the outcome.
        switch (this.mode) {
            case 0:
                this.sink.d(this.value);
                return;
            default:
                this.sink.d(this.value);
                return;
        }
    }

}

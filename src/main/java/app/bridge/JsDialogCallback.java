/*
 * Finishes a JavaScript dialog once its result arrives as a CallResult. Kind 0 answers a
 * confirm-style dialog by its Boolean value, and any other kind only confirms. On failure the
 * error is logged through AuthTabHandler.logError, and the JsResult gets neither confirm nor
 * cancel.
 */
package app.bridge;

import android.webkit.JsResult;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class JsDialogCallback implements Function1 {
    public final int kind;
    public final ChromeClient owner;
    public final JsResult result;

    public JsDialogCallback(ChromeClient owner, JsResult jsResult, int i) {
        this.kind = i;
        this.owner = owner;
        this.result = jsResult;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                CallResult callResult = (CallResult) obj;
                if (callResult.failed) {
                    AuthTabHandler authTabHandler = this.owner.api.registrar;
                    Throwable error = callResult.error;
                    Objects.requireNonNull(error);
                    // getClass() throws a NullPointerException before the static log call if
                    // registrar is null.
                    authTabHandler.getClass();
                    AuthTabHandler.logError(error);
                } else if (Boolean.TRUE.equals(callResult.value)) {
                    this.result.confirm();
                } else {
                    this.result.cancel();
                }
                return null;
            default:
                if (((CallResult) obj).failed) {
                    AuthTabHandler authTabHandler2 = this.owner.api.registrar;
                    Throwable error2 = ((CallResult) obj).error;
                    Objects.requireNonNull(error2);
                    authTabHandler2.getClass();
                    AuthTabHandler.logError(error2);
                } else {
                    // The value is ignored, so any success confirms.
                    this.result.confirm();
                }
                return null;
        }
    }
}

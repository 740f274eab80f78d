/*
 * The outcome of a call to Dart, read from a raw result value: either a failure with its error or a
 * success with its value.
 */
package app.bridge;

import kotlin.Result;

public final class CallResult {
    public final boolean failed;
    public final Throwable error;
    public final Object value;

    public CallResult(Object raw) {
        this.failed = raw instanceof Result.Failure;
        this.error = failed ? ((Result.Failure) raw).exception : null;
        this.value = failed ? null : raw;
    }
}

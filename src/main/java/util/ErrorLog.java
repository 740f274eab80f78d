/*
 * Null-safe equality and hashing for the value classes, and the failure value that stands for a
 * caught error.
 */
package util;

import checks.Preconditions;

import kotlin.ResultKt;

public final class ErrorLog {
    private ErrorLog() {
    }

    public static boolean isEqual(Object first, Object second) {
        return Preconditions.areEqual(first, second);
    }

    public static int hashOf(Object value) {
        return value == null ? 0 : value.hashCode();
    }

    public static Object onError(Throwable error) {
        return ResultKt.createFailure(error);
    }
}

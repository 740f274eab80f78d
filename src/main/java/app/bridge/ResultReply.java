/*
 * Adapts a completion result into one reply.t call on A0.c_2: h receives an H0.e_2, reads its
 * field f, and sends either an error list or the wrapped value. Both kind branches follow the same
 * path and differ only in the cast applied to the value.
 */
package app.bridge;

import android.util.Log;

// Forwards a call's outcome to the reply: kind 0 carries a Boolean, any other kind a String.
// An error is sent as a [code, message, details] list.
public final class ResultReply implements R0.l_2 {
    public final int kind;
    public final A0.c_2 reply;

    public ResultReply(A0.c_2 reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override
    public final Object h(Object obj) {
        switch (this.kind) {
            case 0:
                H0.e_2 result = (H0.e_2) obj;
                // The error is read from f first. When it is non-null, the value branch is skipped
                // entirely.
                Throwable error = H0.e_2.a(result.f);
                A0.c_2 callback = this.reply;
                if (error != null) {
                    // A ChannelError keeps its own code, errorMessage and details. Any other
                    // Throwable becomes [simple class name, toString(), a "Cause: …, Stacktrace:
                    // …" string], so an IllegalStateException sends "IllegalStateException" as its
                    // code.
                    callback.t(error instanceof ChannelError ? I0.j_2.L(new Object[]{((ChannelError) error).code, ((ChannelError) error).errorMessage, ((ChannelError) error).details}) : I0.j_2.L(new String[]{error.getClass().getSimpleName(), error.toString(), D0.f_2.h("Cause: ", error.getCause(), ", Stacktrace: ", Log.getStackTraceString(error))}));
                } else {
                    Object value = result.f;
                    // An H0.d_2 instance in f is sent as null, so the Boolean cast below never
                    // sees it.
                    if (value instanceof H0.d_2) {
                        value = null;
                    }
                    callback.t(h1.a_2.w((Boolean) value));
                }
                return H0.h_2.a;
            default:
                H0.e_2 stringResult = (H0.e_2) obj;
                Throwable stringError = H0.e_2.a(stringResult.f);
                A0.c_2 stringCallback = this.reply;
                if (stringError != null) {
                    stringCallback.t(stringError instanceof ChannelError ? I0.j_2.L(new Object[]{((ChannelError) stringError).code, ((ChannelError) stringError).errorMessage, ((ChannelError) stringError).details}) : I0.j_2.L(new String[]{stringError.getClass().getSimpleName(), stringError.toString(), D0.f_2.h("Cause: ", stringError.getCause(), ", Stacktrace: ", Log.getStackTraceString(stringError))}));
                } else {
                    Object stringValue = stringResult.f;
                    if (stringValue instanceof H0.d_2) {
                        stringValue = null;
                    }
                    // This applies the same null substitution as kind 0. A value that is not a
                    // String would fail this cast with ClassCastException.
                    stringCallback.t(h1.a_2.w((String) stringValue));
                }
                return H0.h_2.a;
        }
    }
}

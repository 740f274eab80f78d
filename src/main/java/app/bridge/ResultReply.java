/*
 * Adapts a completion result into one call on a BasicMessageChannel.Reply: invoke takes the raw
 * result and sends an error list or the wrapped value. Both kind branches follow the same
 * path and differ only in the cast applied to the value.
 */
package app.bridge;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

// Forwards a call's outcome to the reply: kind 0 carries a Boolean, any other kind a String.
// An error is sent as a [code, message, details] list.
public final class ResultReply implements Function1 {
    public final int kind;
    public final BasicMessageChannel.Reply reply;

    public ResultReply(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override
    public final Object invoke(Object result) {
        switch (this.kind) {
            case 0:
                // The error is read first. When it is non-null, the value branch is skipped
                // entirely.
                Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (error != null) {
                    // A ChannelError keeps its own code, errorMessage and details. Any other
                    // Throwable becomes [simple class name, toString(), a "Cause: …, Stacktrace:
                    // …" string], so an IllegalStateException sends "IllegalStateException" as its
                    // code.
                    this.reply.reply(error instanceof ChannelError ? ArraysKt.asList(new Object[]{((ChannelError) error).code, ((ChannelError) error).errorMessage, ((ChannelError) error).details}) : ArraysKt.asList(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                } else {
                    Object value = result;
                    // A Result.Failure is sent as null, so the Boolean cast below never
                    // sees it.
                    if (value instanceof Result.Failure) {
                        value = null;
                    }
                    this.reply.reply(CollectionsKt.listOf((Boolean) value));
                }
                return Unit.INSTANCE;
            default:
                Throwable stringError = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                if (stringError != null) {
                    this.reply.reply(stringError instanceof ChannelError ? ArraysKt.asList(new Object[]{((ChannelError) stringError).code, ((ChannelError) stringError).errorMessage, ((ChannelError) stringError).details}) : ArraysKt.asList(new String[]{stringError.getClass().getSimpleName(), stringError.toString(), "Cause: " + stringError.getCause() + ", Stacktrace: " + Log.getStackTraceString(stringError)}));
                } else {
                    Object stringValue = result;
                    if (stringValue instanceof Result.Failure) {
                        stringValue = null;
                    }
                    // This applies the same null substitution as kind 0. A value that is not a
                    // String would fail this cast with ClassCastException.
                    this.reply.reply(CollectionsKt.listOf((String) stringValue));
                }
                return Unit.INSTANCE;
        }
    }
}

/*
 * Uses one callback shape for two cases chosen by constructor. Kind 0 answers a JavaScript prompt
 * from a CallResult, and kind 1 replies to a method call with a location. callback and input hold
 * either the ChromeClient and the JsPromptResult, or the method result and the starting Location.
 */
package app.bridge;

import android.location.Location;
import android.webkit.JsPromptResult;

import java.util.Objects;

import handlers.HandlerHolder;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PromptOrLocationCallback implements Function1 {
    public final int kind;
    public final Object callback;
    public final Object input;

    public PromptOrLocationCallback(ChromeClient owner, JsPromptResult promptResult) {
        this.kind = 0;
        this.callback = owner;
        this.input = promptResult;
    }

    /**
     * The converter argument is not stored; conversion goes through the static HandlerHolder.toMap.
     */
    public PromptOrLocationCallback(MethodChannel.Result methodResult, Location location, HandlerHolder converter) {
        this.kind = 1;
        this.callback = methodResult;
        this.input = location;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ChromeClient owner = (ChromeClient) this.callback;
                JsPromptResult jsPromptResult = (JsPromptResult) this.input;
                CallResult callResult = (CallResult) obj;
                // A failed result is only logged, and the prompt gets neither confirm nor cancel.
                if (callResult.failed) {
                    AuthTabHandler authTabHandler = owner.api.registrar;
                    Throwable error = callResult.error;
                    Objects.requireNonNull(error);
                    authTabHandler.getClass();
                    AuthTabHandler.logError(error);
                } else {
                    String str = (String) callResult.value;
                    // A null string cancels the prompt, while an empty string still confirms with
                    // empty text.
                    if (str != null) {
                        jsPromptResult.confirm(str);
                    } else {
                        jsPromptResult.cancel();
                    }
                }
                return null;
            default:
                MethodChannel.Result methodResult = (MethodChannel.Result) this.callback;
                Location location = (Location) this.input;
                Location location2 = (Location) obj;
                // A non-null location passed to invoke wins over the one given at creation. If both
                // are null, the method result receives null.
                if (location2 != null) {
                    location = location2;
                }
                methodResult.success(location != null ? HandlerHolder.toMap(location) : null);
                return Unit.INSTANCE;
        }
    }
}

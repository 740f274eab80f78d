/*
 * The codec of the registrar's channels to Dart, made once per registrar.
 */
package app.bridge;

import io.flutter.plugin.common.MessageCodec;

public final class HandlerWrapper implements MessageCodec<Object> {
    public final AuthTabHandler registrar;

    public HandlerWrapper(AuthTabHandler registrar) {
        this.registrar = registrar;
    }
}

/*
 * Holds the registrar through which the app's WebView callbacks reach Dart.
 */
package app.bridge;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public final class ApiProvider {
    public final AuthTabHandler registrar;

    public ApiProvider(BinaryMessenger messenger, Context context) {
        this.registrar = new AuthTabHandler(messenger, context, this);
    }
}

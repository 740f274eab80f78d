/*
 * Delivers the file chooser's picked paths to the WebView callback once a CallResult arrives.
 * Failures are logged through AuthTabHandler.logError and leave the callback unanswered.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class FileChooserCallback implements Function1 {
    public final ChromeClient owner;
    public final boolean multiple;
    public final ValueCallback callback;

    public FileChooserCallback(ChromeClient owner, boolean z, ValueCallback valueCallback) {
        this.owner = owner;
        this.multiple = z;
        this.callback = valueCallback;
    }

    @Override
    public final Object invoke(Object obj) {
        CallResult callResult = (CallResult) obj;
        if (callResult.failed) {
            AuthTabHandler authTabHandler = this.owner.api.registrar;
            Throwable error = callResult.error;
            Objects.requireNonNull(error);
            authTabHandler.getClass();
            AuthTabHandler.logError(error);
        } else {
            List list = (List) callResult.value;
            // A successful result must carry a list; a null one throws here.
            Objects.requireNonNull(list);
            // onReceiveValue is called only when multiple is true. Each string then becomes one
            // Uri in list order, so two paths give a two-element array.
            if (this.multiple) {
                Uri[] uriArr = new Uri[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    uriArr[i] = Uri.parse((String) list.get(i));
                }
                this.callback.onReceiveValue(uriArr);
            }
        }
        return null;
    }
}

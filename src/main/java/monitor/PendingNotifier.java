/*
 * Watches a content Uri and tells its listener, when it has one, that the content changed.
 */
package monitor;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.observer.ChangeObserver;

public class PendingNotifier {
    public Runnable listener;

    public PendingNotifier(ContentResolver resolver, Uri uri) {
        resolver.registerContentObserver(uri, true, new ChangeObserver(this, new Handler(Looper.getMainLooper()), 2));
    }

    public void onContentChanged() {
        listener.run();
    }
}

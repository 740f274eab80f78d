/*
 * Holds the shared snapshot map. Entries are keyed weakly by WebView, so a collected WebView's
 * snapshot goes with it.
 */
package app.lorbeto;

import android.webkit.WebView;

import java.util.WeakHashMap;

/**
 * Per-WebView HTML snapshots. A snapshot is served back once for a main-frame GET of the
 * same URL via `shouldInterceptRequest`, as long as it has not expired.
 */
public abstract class SnapshotCache {
    /**
     * The map is unsynchronized; CachingWebViewClient locks on this instance while it reads.
     */
    public static final WeakHashMap<WebView, CacheEntry> entries = new WeakHashMap<>();
}

/*
 * Immutable value that CachingWebViewClient reads under the SnapshotCache lock.
 */
package app.lorbeto;

/** Snapshot cache entry: page URL, HTML body and the elapsed-realtime deadline after which it is discarded. */
public final class CacheEntry {
    public final String url;
    public final byte[] body;
    /**
     * Despite its name, this is compared as a deadline: the entry is used only while
     * elapsedRealtime is at most this value.
     */
    public final long savedAt;

    public CacheEntry(String url, byte[] body, long savedAt) {
        this.url = url;
        this.body = body;
        this.savedAt = savedAt;
    }
}

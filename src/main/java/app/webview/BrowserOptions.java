/*
 * Immutable value holding one flag, showTitle, with equality, hashing and text form based on that
 * flag alone.
 */
package app.webview;

import util.ErrorLog;

public final class BrowserOptions {
    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public final boolean equals(Object obj) {
        // Requires the exact class, so an object of any other class is never equal.
        if (obj != null && obj.getClass().equals(BrowserOptions.class)) {
            if (this == obj) {
                return true;
            }
            return ErrorLog.isEqual(Boolean.valueOf(this.showTitle), Boolean.valueOf(((BrowserOptions) obj).showTitle));
        }
        return false;
    }

    public final int hashCode() {
        // The class hash is mixed in, and equal flags always give equal hashes.
        return ErrorLog.hashOf(Boolean.valueOf(this.showTitle)) + (BrowserOptions.class.hashCode() * 31);
    }

    public final String toString() {
        return "BrowserOptions(showTitle=" + this.showTitle + ')';
    }
}

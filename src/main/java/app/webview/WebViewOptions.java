/*
 * Immutable value holding the JavaScript and DOM storage flags and a map of request headers, with
 * equality, hashing and text form over all three fields.
 */
package app.webview;

import java.util.Map;

import util.ErrorLog;

public final class WebViewOptions {
    public final boolean enableDomStorage;
    public final boolean enableJavaScript;
    /**
     * The map is stored as passed, not copied, so later changes to it change equals, hashCode and
     * toString.
     */
    public final Map headers;

    public WebViewOptions(boolean enableJavaScript, boolean enableDomStorage, Map headers) {
        this.enableJavaScript = enableJavaScript;
        this.enableDomStorage = enableDomStorage;
        this.headers = headers;
    }

    public final boolean equals(Object obj) {
        // Requires the exact class, so an object of any other class is never equal.
        if (obj != null && obj.getClass().equals(WebViewOptions.class)) {
            if (this == obj) {
                return true;
            }
            WebViewOptions webViewOptions = (WebViewOptions) obj;
            // Fields are compared in order, and the first mismatch returns false; headers go
            // through ErrorLog.isEqual like the flags.
            if (!ErrorLog.isEqual(Boolean.valueOf(this.enableJavaScript), Boolean.valueOf(webViewOptions.enableJavaScript)) || !ErrorLog.isEqual(Boolean.valueOf(this.enableDomStorage), Boolean.valueOf(webViewOptions.enableDomStorage)) || !ErrorLog.isEqual(this.headers, webViewOptions.headers)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Uses the usual 31-multiplier chain seeded with the class hash: ((h(js) + 31·C)·31 +
        // h(dom))·31 + h(headers). Equal objects therefore hash equally.
        return ((((ErrorLog.hashOf(Boolean.valueOf(this.enableJavaScript)) + (WebViewOptions.class.hashCode() * 31)) * 31) + ErrorLog.hashOf(Boolean.valueOf(this.enableDomStorage))) * 31) + ErrorLog.hashOf(this.headers);
    }

    public final String toString() {
        return "WebViewOptions(enableJavaScript=" + this.enableJavaScript + ", enableDomStorage=" + this.enableDomStorage + ", headers=" + this.headers + ')';
    }
}

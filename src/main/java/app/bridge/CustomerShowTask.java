/*
 * Posted by the customer page's client when the page tries to leave for another page by redirect
 * or script (kind 2): the live page is reported failed, naming that URL.
 */
package app.bridge;

import android.net.Uri;

import app.lorbeto.CustomerDisplay;

public final class CustomerShowTask implements Runnable {
    public final int kind;
    public final CustomerDisplay display;
    public final Uri url;

    public CustomerShowTask(int kind, CustomerDisplay display, Uri url) {
        this.kind = kind;
        this.display = display;
        this.url = url;
    }

    @Override
    public final void run() {
        display.onLiveFailed("left for " + url);
    }
}

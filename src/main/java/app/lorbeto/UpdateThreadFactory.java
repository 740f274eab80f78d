/*
 * Creates daemon threads named "acme-update", so they never on their own keep the process alive.
 */
package app.lorbeto;

import java.util.concurrent.ThreadFactory;

public final class UpdateThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "acme-update");
        thread.setDaemon(true);
        return thread;
    }
}

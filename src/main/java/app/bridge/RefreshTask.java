/*
 * A Runnable that runs a task when posted; the location request posts one as its timeout.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

public final class RefreshTask implements Runnable {
    public final Function0 task;

    public RefreshTask(Function0 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.invoke();
    }
}

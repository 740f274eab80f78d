/*
 * Posted work for CustomerDisplay, with kind choosing the action.
 */
package app.lorbeto;

/**
 * Posted by the customer display: the page load timeout (0), the touch test
 * timeout (1) or a detected touch (2).
 */
public final class DisplayRunnable implements Runnable {
    public final int kind;
    public final CustomerDisplay owner;

    public DisplayRunnable(CustomerDisplay owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Fires only if CustomerDisplay has not removed it within the 20000 ms it was
                // posted with for a page load.
                owner.onLiveFailed("the page did not open in 20 s");
                return;
            case 1:
                // Reaching the timeout first reports the touch test as not touched.
                owner.finishTouchTest(Boolean.FALSE);
                return;
            default:
                owner.finishTouchTest(Boolean.TRUE);
        }
    }
}

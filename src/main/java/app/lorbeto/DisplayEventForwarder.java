/*
 * Relays display added, changed and removed callbacks to DisplayChannelPlugin.sendDisplayEvent as
 * "added", "changed" or "removed" with the display id. On removal it first dismisses whichever of
 * the plugin's test or customer presentations was showing on that display, so neither dialog
 * outlives its screen, and only then sends the event.
 */
package app.lorbeto;

import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.view.Display;

public final class DisplayEventForwarder implements DisplayManager.DisplayListener {
    public final DisplayChannelPlugin receiver;

    public DisplayEventForwarder(DisplayChannelPlugin displayChannelPlugin) {
        this.receiver = displayChannelPlugin;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        DisplayChannelPlugin.sendDisplayEvent(this.receiver, "added", displayId);
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        DisplayChannelPlugin.sendDisplayEvent(this.receiver, "changed", displayId);
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
        DisplayChannelPlugin displayChannelPlugin = this.receiver;
        Presentation presentation = displayChannelPlugin.testDialog;
        if (presentation != null) {
            Display display = presentation.getDisplay();
            if (display != null && display.getDisplayId() == displayId) {
                displayChannelPlugin.dismissTestView();
            }
        }
        presentation = displayChannelPlugin.customerDialog;
        if (presentation != null) {
            Display display = presentation.getDisplay();
            if (display != null && display.getDisplayId() == displayId) {
                // The stored customer display id is cleared before dismissing, so it no longer
                // names a display that is gone.
                displayChannelPlugin.lastCustomerDisplayId = null;
                displayChannelPlugin.dismissCustomerView();
            }
        }
        // Sent last and for every removed display, whether or not a dialog matched.
        DisplayChannelPlugin.sendDisplayEvent(displayChannelPlugin, "removed", displayId);
    }
}

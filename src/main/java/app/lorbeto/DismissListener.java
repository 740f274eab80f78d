/*
 * Reacts to a presentation being dismissed by dropping DisplayChannelPlugin's reference to it.
 * When the test presentation closes, it also re-shows the customer display on the stored display
 * id. Each instance holds the dialog it was built for, and only clears the plugin field if that
 * field still points at the same dialog.
 */
package app.lorbeto;

import android.app.Presentation;
import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final DisplayChannelPlugin owner;
    public final Presentation dialog;

    public DismissListener(DisplayChannelPlugin owner, Presentation dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                DisplayChannelPlugin plugin = owner;
                DisplayTestPresentation t = (DisplayTestPresentation)this.dialog;
                // The identity check keeps the dismiss of an older test dialog from clearing a
                // newer one.
                if (plugin.testDialog == t) plugin.testDialog = null;
                Number id = plugin.lastCustomerDisplayId;
                if (id != null) {
                    int displayId = id.intValue();
                    // Posted rather than called directly, so showCustomerOn runs after this
                    // dismiss callback returns. Nothing is shown when no customer display id is
                    // stored.
                    plugin.handler.post(new SystemUiRunnable(plugin, displayId, 0));
                }
                return;
            default:
                plugin = owner;
                CustomerDisplay c = (CustomerDisplay)this.dialog;
                // Same identity rule for the customer presentation.
                if (plugin.customerDialog == c) {
                    plugin.customerDialog = null;
                }
        }
    }
}

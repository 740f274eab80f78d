/*
 * The customer display's listener. When the live page is lost, it shows the native customer engine
 * on that display instead and logs the source with the reason.
 */
package session;

import app.bridge.DeferredAction;
import app.lorbeto.CustomerDisplay;
import app.lorbeto.DisplayChannelPlugin;

public final class LiveSession {
    public final DisplayChannelPlugin plugin;

    public LiveSession(DisplayChannelPlugin plugin) {
        this.plugin = plugin;
    }

    public final void onDisplayLost(CustomerDisplay display, String reason) {
        display.showPromo(plugin.ensureCustomerEngine());
        plugin.handler.post(new DeferredAction(plugin, "native", reason, 2));
    }
}

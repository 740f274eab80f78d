/*
 * Runnable carrying a target and an int value for one of two jobs chosen by kind.
 */
package app.lorbeto;

import java.util.Arrays;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

/**
 * Shows the customer display on a display id (kind 0), or reports to Flutter
 * whether the system UI is visible after a visibility change.
 */
public final class SystemUiRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public SystemUiRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((DisplayChannelPlugin)target).showCustomerOn(value);
                return;
            default:
                PlatformChannel platformChannel = ((PlatformPlugin)target).platformChannel;
                // A clear bit 4 in value sends true on "SystemChrome.systemUIChange", and a set
                // bit sends false. Both pass null as the last argument.
                if ((value & 4) == 0) {
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                } else  {
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                }
        }

    }
}

/*
 * Holds the messenger of the registrar's instance-manager channel.
 */
package app.bridge;

import io.flutter.plugin.common.BinaryMessenger;

public final class MessageCodecHolder {
    public final BinaryMessenger messenger;

    public MessageCodecHolder(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}

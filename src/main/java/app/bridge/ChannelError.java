/*
 * An error that Dart sent back over a channel, with its code, message and details.
 */
package app.bridge;

public final class ChannelError extends Throwable {
    public final String code;
    public final String errorMessage;
    public final Object details;

    public ChannelError(String code, String errorMessage, Object details) {
        super(errorMessage);
        this.code = code;
        this.errorMessage = errorMessage;
        this.details = details;
    }
}

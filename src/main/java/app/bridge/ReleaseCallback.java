/*
 * The registrar's callback for released instances, bound to its MessageCodecHolder.
 */
package app.bridge;

public final class ReleaseCallback {
    public final int kind;
    public final MessageCodecHolder holder;

    public ReleaseCallback(int kind, MessageCodecHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }
}

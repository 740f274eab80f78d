/*
 * The registrar's instance-manager channel, which tells its release callback when an instance goes.
 */
package app.bridge;

public final class ManagerChannel {
    public final ReleaseCallback releaseCallback;

    public ManagerChannel(ReleaseCallback releaseCallback) {
        this.releaseCallback = releaseCallback;
    }
}

/*
 * The accessibility channel's hold on the engine: the FlutterJNI that feature flags are sent to.
 */
package engine;

public final class EngineHolder {
    public final Object flutterJNI;

    public EngineHolder(Object flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}

/*
 * Stand-in for Flutter's FlutterEngineGroup: each engine it creates gets its own messenger and
 * remembers the Dart entrypoint it was asked to run.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {
    public FlutterEngineGroup(Context context, String[] dartVmArgs) {
    }

    public FlutterEngine createEngine(Options options) {
        FlutterEngine engine = new FlutterEngine(options.context);
        engine.getDartExecutor().executeDartEntrypoint(options.dartEntrypoint);
        return engine;
    }

    public static class Options {
        private final Context context;
        private DartExecutor.DartEntrypoint dartEntrypoint;

        public Options(Context context) {
            this.context = context;
        }

        public Options setDartEntrypoint(DartExecutor.DartEntrypoint dartEntrypoint) {
            this.dartEntrypoint = dartEntrypoint;
            return this;
        }

        /** The stand-in registers no plugins on any engine. */
        public Options setAutomaticallyRegisterPlugins(boolean automaticallyRegisterPlugins) {
            return this;
        }
    }
}

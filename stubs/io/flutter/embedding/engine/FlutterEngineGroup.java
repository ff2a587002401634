// Stand-in for the Flutter embedding's FlutterEngineGroup: makes engines and runs their entrypoint.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {
    private final Context context;

    public FlutterEngineGroup(Context context) {
        this.context = context.getApplicationContext();
    }

    public FlutterEngine createAndRunEngine(Options options) {
        // Each engine is made on its own, whereas the real group spawns later engines from its
        // first one so they share resources.
        FlutterEngine engine = new FlutterEngine(options.getContext());
        DartExecutor.DartEntrypoint entrypoint = options.getDartEntrypoint();
        engine.getDartExecutor().executeDartEntrypoint(
                entrypoint != null ? entrypoint : DartExecutor.DartEntrypoint.createDefault());
        return engine;
    }

    public static class Options {
        private final Context context;
        private DartExecutor.DartEntrypoint dartEntrypoint;

        public Options(Context context) {
            this.context = context;
        }

        public Context getContext() { return context; }

        public DartExecutor.DartEntrypoint getDartEntrypoint() { return dartEntrypoint; }

        public Options setDartEntrypoint(DartExecutor.DartEntrypoint dartEntrypoint) {
            this.dartEntrypoint = dartEntrypoint;
            return this;
        }
    }
}

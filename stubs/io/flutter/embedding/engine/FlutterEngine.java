// Stand-in for the Flutter embedding's FlutterEngine: no Dart VM runs here; the engine holds the
// DartExecutor (the messenger that plays the Dart side), the plugins, the platform view registry.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final ActivityControlSurface activityControlSurface = new ActivityControlSurface();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final PluginRegistry plugins;
    private boolean destroyed;

    public FlutterEngine(Context context) {
        // Unlike the real constructor, this loads no native library, starts no engine and
        // registers no GeneratedPluginRegistrant plugins; plugins come only from getPlugins().add.
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this));
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public PluginRegistry getPlugins() { return plugins; }

    public FlutterRenderer getRenderer() { return renderer; }

    public ActivityControlSurface getActivityControlSurface() { return activityControlSurface; }

    public PlatformViewsController getPlatformViewsController() { return platformViewsController; }

    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        plugins.removeAll();
    }

    public boolean isDestroyed() { return destroyed; }
}

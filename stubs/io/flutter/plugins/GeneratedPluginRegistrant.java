// Stand-in for the Flutter tool's GeneratedPluginRegistrant: it registers the app's pub plugins,
// and none is named here, so it registers nothing.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}

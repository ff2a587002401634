// Stand-in for the Flutter embedding's FlutterLoader: where the app's Dart bundle would be.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    /**
     * A fixed path with no startInitialization needed, which the real loader requires first.
     */
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}

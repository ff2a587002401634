// Stand-in for the Flutter embedding's FlutterRenderer: no renderer runs here.
package io.flutter.embedding.engine.renderer;

/**
 * Empty: no surface, textures or frames, unlike the real renderer.
 */
public class FlutterRenderer {
}

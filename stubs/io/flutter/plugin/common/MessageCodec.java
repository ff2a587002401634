// Stand-in for the Flutter embedding's MessageCodec (the stand-in's messages are passed as objects).
package io.flutter.plugin.common;

/**
 * No encode or decode methods here, unlike the real codec interface.
 */
public interface MessageCodec<T> {
}

// Stand-in for the Flutter embedding's StandardMessageCodec: named by platform view factories; the
// stand-in's messenger passes values as they are.
package io.flutter.plugin.common;

/**
 * Empty: it encodes nothing, unlike the real codec.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}

// Stand-in for the Flutter embedding's BinaryMessenger: the Flutter engine and the Dart side are not
// here, so messages travel as objects, keyed by channel name, between the platform code and the Dart
// side that DartExecutor plays.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Platform -> Dart: a MethodCall (invokeMethod) or an event envelope (EventChannel). */
    void send(String channel, Object message);

    /** Dart -> platform: the handler a channel registered, or null to remove it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        /** null: not implemented; otherwise a MethodChannel envelope. */
        void reply(Object reply);
    }
}

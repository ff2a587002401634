// Stand-in for the Flutter embedding's EventChannel: the Dart side's listen / cancel reach the
// StreamHandler through the messenger; the sink sends each event back by channel name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                // A second listen leaves the first sink live, where the real channel first calls
                // onCancel on the active stream.
                handler.onListen(call.arguments, new EventSink() {
                    @Override public void success(Object event) { messenger.send(name, new Event(event)); }
                    @Override public void error(String code, String message, Object details) {
                        Map<String, Object> error = new HashMap<>();
                        error.put("code", code);
                        error.put("message", message);
                        error.put("details", details);
                        // The Dart side gets this map as a plain event, where the real channel
                        // sends a stream error.
                        messenger.send(name, new Event(error));
                    }
                    @Override public void endOfStream() { }
                });
            } else {
                handler.onCancel(call.arguments);
            }
            reply.reply(new Object[] {null});
        });
    }

    /** One event as it travels to the Dart side. */
    public static final class Event {
        public final Object value;

        Event(Object value) {
            this.value = value;
        }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}

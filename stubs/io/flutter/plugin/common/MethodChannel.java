// Stand-in for the Flutter embedding's MethodChannel: platform handlers answer the Dart side through
// the messenger; invokeMethod sends a MethodCall to the Dart side (DartExecutor records it).
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            Result result = new Result() {
                @Override public void success(Object value) { reply.reply(new Object[] {value}); }
                @Override public void error(String code, String message, Object details) {
                    reply.reply(new Object[] {code, message, details});
                }
                @Override public void notImplemented() { reply.reply(null); }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // Details stay null, where the real channel puts the exception's stack trace in
                // the error envelope.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}

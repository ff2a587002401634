// Stand-in for the Flutter embedding's DartExecutor. The Dart side is not here: this executor is the
// engine's messenger and plays the Dart side for the start example and tests through callFromDart,
// listenFromDart and callsToDart.
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import io.flutter.FlutterInjector;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> callsToDart = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> listeners = new ConcurrentHashMap<>();
    private volatile DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        // A second start throws here, where the real DartExecutor only logs a warning and returns.
        if (this.entrypoint != null) throw new IllegalStateException("Dart is already executing");
        this.entrypoint = entrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message) {
        if (message instanceof EventChannel.Event) {
            List<Object> events = listeners.get(channel);
            if (events != null) events.add(((EventChannel.Event) message).value);
        } else {
            list(callsToDart, channel).add((MethodCall) message);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    // ---- the Dart side ----

    /**
     * Dart's invokeMethod: a channel with no handler answers notImplemented (a MissingPluginException).
     * As in the engine, a reply from any thread but the platform (main) thread throws there.
     */
    public DartReply callFromDart(String channel, String method, Object arguments) {
        DartReply reply = new DartReply();
        // The handler runs at once on the calling thread, and a handler that replies later leaves
        // the returned reply pending until then; the engine itself dispatches Dart messages to
        // handlers on the platform thread.
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) reply.fill(null);
        else handler.onMessage(new MethodCall(method, arguments), envelope -> {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("reply to " + channel + " sent off the platform thread, on "
                        + Thread.currentThread().getName());
            }
            reply.fill(envelope);
        });
        return reply;
    }

    /** Dart's receiveBroadcastStream().listen: the returned list receives each event. */
    public List<Object> listenFromDart(String channel, Object arguments) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        listeners.put(channel, events);
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler != null) handler.onMessage(new MethodCall("listen", arguments), reply -> { });
        return events;
    }

    /** Every invokeMethod the platform sent to Dart on this channel, in order. */
    public List<MethodCall> callsToDart(String channel) {
        return list(callsToDart, channel);
    }

    /** The channels that have a platform handler now. */
    public Set<String> handledChannels() {
        return new TreeSet<>(handlers.keySet());
    }

    private static <T> List<T> list(Map<String, List<T>> map, String channel) {
        return map.computeIfAbsent(channel, c -> Collections.synchronizedList(new ArrayList<>()));
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunction;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunction) {
            this(pathToBundle, null, dartEntrypointFunction);
        }

        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunction) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = dartEntrypointLibrary;
            this.dartEntrypointFunction = dartEntrypointFunction;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main");
        }
    }
}

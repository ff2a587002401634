// Stand-in for the Flutter embedding's MethodCall: a method name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value of key in a Map argument; null when absent or when the arguments are no Map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        throw new ClassCastException("arguments are not a map: " + arguments.getClass());
    }

    public boolean hasArgument(String key) {
        // Non-Map arguments give false; the real class reads a JSONObject's keys and throws
        // ClassCastException for other types.
        return arguments instanceof Map && ((Map<?, ?>) arguments).containsKey(key);
    }

    @Override
    public String toString() {
        return method + "(" + arguments + ")";
    }
}

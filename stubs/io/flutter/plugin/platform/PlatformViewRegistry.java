// Stand-in for the Flutter embedding's platform view registry: plugins register factories by view
// type; the Dart side (tests, the start example) looks them up with getFactory to create a view.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** False when the view type is already taken. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}

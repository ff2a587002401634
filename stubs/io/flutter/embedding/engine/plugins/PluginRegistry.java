// Stand-in for the Flutter embedding's plugin registry: attaches each added plugin to its engine.
package io.flutter.embedding.engine.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    /** A plugin of a class already added is ignored, as the engine does. */
    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) return;
        plugins.put(plugin.getClass(), plugin);
        // Only onAttachedToEngine runs; the real registry also attaches ActivityAware plugins to
        // an attached activity.
        plugin.onAttachedToEngine(binding);
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins.values()) plugin.onDetachedFromEngine(binding);
        plugins.clear();
    }
}

// Stand-in for the Flutter embedding's ActivityControlSurface: hands activity results on to the
// listeners that plugins added; true when one of them handled it.
package io.flutter.embedding.engine.plugins.activity;

import android.content.Intent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityControlSurface {
    private final List<ActivityResultListener> listeners = new CopyOnWriteArrayList<>();

    public void addActivityResultListener(ActivityResultListener listener) {
        listeners.add(listener);
    }

    /**
     * This runs the listeners with no activity attached, where the real surface returns false
     * without calling them.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (ActivityResultListener listener : listeners) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    public interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}

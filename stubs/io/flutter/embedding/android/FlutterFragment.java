// Stand-in for the Flutter embedding's FlutterFragment: shows a cached engine's surface, here a
// TextureView (texture mode) or SurfaceView, transparent when asked; nothing is drawn on it.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

/**
 * The missing-engine check runs here, when the view is made. The real fragment looks the cached
 * engine up and throws in onAttach.
 */
public class FlutterFragment extends Fragment {
    private static final String ARG_ENGINE_ID = "cached_engine_id";
    private static final String ARG_RENDER_MODE = "flutterview_render_mode";
    private static final String ARG_TRANSPARENCY_MODE = "flutterview_transparency_mode";

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(engineId);
    }

    public FlutterEngine getFlutterEngine() {
        String id = requireArguments().getString(ARG_ENGINE_ID);
        FlutterEngine engine = FlutterEngineCache.getInstance().get(id);
        if (engine == null) {
            throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '" + id + "'");
        }
        return engine;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getFlutterEngine();
        Bundle args = requireArguments();
        boolean transparent = TransparencyMode.transparent.name().equals(args.getString(ARG_TRANSPARENCY_MODE));
        FrameLayout flutterView = new FrameLayout(requireContext());
        if (RenderMode.texture.name().equals(args.getString(ARG_RENDER_MODE))) {
            TextureView texture = new TextureView(requireContext());
            texture.setOpaque(!transparent);
            flutterView.addView(texture);
        } else {
            // Transparency is ignored in the surface case. The real fragment's FlutterSurfaceView
            // goes on top with a translucent format when transparent.
            flutterView.addView(new SurfaceView(requireContext()));
        }
        return flutterView;
    }

    public static class CachedEngineFragmentBuilder {
        private final String engineId;
        private RenderMode renderMode = RenderMode.surface;
        private TransparencyMode transparencyMode = TransparencyMode.opaque;

        CachedEngineFragmentBuilder(String engineId) {
            this.engineId = engineId;
        }

        public CachedEngineFragmentBuilder renderMode(RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        public CachedEngineFragmentBuilder transparencyMode(TransparencyMode transparencyMode) {
            this.transparencyMode = transparencyMode;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            FlutterFragment fragment = new FlutterFragment();
            Bundle args = new Bundle();
            args.putString(ARG_ENGINE_ID, engineId);
            args.putString(ARG_RENDER_MODE, renderMode.name());
            args.putString(ARG_TRANSPARENCY_MODE, transparencyMode.name());
            fragment.setArguments(args);
            return (T) fragment;
        }
    }
}

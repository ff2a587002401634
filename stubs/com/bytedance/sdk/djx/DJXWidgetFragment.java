// Stand-in for the drama SDK's widget fragment: shows its widget's view and tells the widget when
// it resumes and pauses.
package com.bytedance.sdk.djx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class DJXWidgetFragment extends Fragment {
    DJXWidget widget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return widget != null ? widget.createView(inflater.getContext()) : new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (widget != null) widget.onHostResume();
    }

    @Override
    public void onPause() {
        if (widget != null) widget.onHostPause();
        super.onPause();
    }
}

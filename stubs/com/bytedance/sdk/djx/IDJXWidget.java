// Stand-in for the drama SDK's widget (IDJXWidget): a fragment to host and the player controls
// the app calls (also by reflection: setCurrentDramaIndex, getCurrentDramaIndex).
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public interface IDJXWidget {
    Fragment getFragment();

    void destroy();

    void seekTo(long positionMs);

    void setSpeedPlay(float speed, DJXPlaySpeedScope scope);

    void setCurrentDramaIndex(int index);

    int getCurrentDramaIndex();
}

// Stand-in for the drama SDK's widget implementation. The draw feed widget only hosts an empty
// fragment (its content comes from servers that are not rebuilt). The drama detail widget plays
// the drama it was given on the main looper's clock: episodes of EPISODE_MS each, reported to the
// config's IDJXDramaListener (play, pause when its fragment pauses or its player view is paused,
// continue, over at the end, then a page change to the next episode). Episodes past the config's
// free count are locked until the unlock flow of the config's IDJXDramaUnlockListener unlocks them.
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode;
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo;
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class DJXWidget implements IDJXWidget {

    /** Length of one episode on the main looper's clock. */
    static final long EPISODE_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DJXWidgetFragment fragment = new DJXWidgetFragment();
    private final DJXDramaDetailConfig config;   // null for the draw feed
    private final DJXDrama drama;
    private final Set<Integer> unlocked = new HashSet<>();
    private final Runnable episodeEnd = new Runnable() {
        @Override
        public void run() {
            onEpisodeEnd();
        }
    };

    private int index;
    private long positionMs;
    private long playingSince;
    private float speed = 1f;
    private boolean hostResumed;
    private boolean heldByPlayerView;
    private boolean playing;
    private boolean started;       // onDJXVideoPlay reported for the current episode
    private boolean unlockRunning;
    private int declinedIndex;     // an episode whose unlock failed: no new flow until the page changes
    private boolean muted;
    private boolean destroyed;

    DJXWidget(DJXWidgetDramaDetailParams params) {
        this.config = params == null ? null : params.getConfig();
        this.drama = params == null ? null : new DJXDrama(params.getDramaId());
        this.index = params == null ? 0 : Math.max(1, params.getIndex());
        fragment.widget = this;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public void destroy() {
        destroyed = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void seekTo(long positionMs) {
        if (config == null || destroyed) return;
        this.positionMs = Math.max(0L, Math.min(EPISODE_MS, positionMs));
        if (playing) restartClock();
    }

    @Override
    public void setSpeedPlay(float speed, DJXPlaySpeedScope scope) {
        if (config == null || destroyed || speed <= 0f) return;
        positionMs = currentPositionMs();
        this.speed = speed;
        if (playing) restartClock();
    }

    @Override
    public void setCurrentDramaIndex(int index) {
        if (config == null || destroyed || index < 1) return;
        if (index != this.index) {
            // Like a real player, the page change and the play are reported once the call has returned.
            final int episode = index;
            handler.removeCallbacks(episodeEnd);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    goTo(episode);
                }
            });
            return;
        }
        // Same episode: from its start, without a page change.
        positionMs = 0L;
        if (playing) restartClock(); else tryPlay();
    }

    @Override
    public int getCurrentDramaIndex() {
        return index;
    }

    View createView(Context context) {
        FrameLayout root = new FrameLayout(context);
        if (config != null) {
            root.addView(new DJXPlayerView(context, this), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return root;
    }

    void onHostResume() {
        hostResumed = true;
        tryPlay();
    }

    void onHostPause() {
        hostResumed = false;
        halt();
    }

    void playerStart() {
        heldByPlayerView = false;
        tryPlay();
    }

    void playerPause() {
        heldByPlayerView = true;
        halt();
    }

    void playerMute(boolean mute) {
        muted = mute;
    }

    private boolean isLocked(int episode) {
        return episode > config.getFreeSet() && !unlocked.contains(episode);
    }

    private void tryPlay() {
        if (config == null || destroyed || playing || !hostResumed || heldByPlayerView || unlockRunning) return;
        if (isLocked(index)) {
            if (declinedIndex != index) runUnlockFlow();
            return;
        }
        playing = true;
        restartClock();
        IDJXDramaListener l = config.getDramaListener();
        if (started) {
            if (l != null) l.onDJXVideoContinue(info());
        } else {
            started = true;
            if (l != null) l.onDJXVideoPlay(info());
        }
    }

    private void halt() {
        if (!playing) return;
        positionMs = currentPositionMs();
        playing = false;
        handler.removeCallbacks(episodeEnd);
        IDJXDramaListener l = config.getDramaListener();
        if (l != null) l.onDJXVideoPause(info());
    }

    /**
     * Each episode ends after the fixed EPISODE_MS divided by the speed. For example, at position
     * 0 and speed 2, ceil(60000 / 2) gives a 30000 ms timer. A real episode ends when its video
     * does, at its own length.
     */
    private void restartClock() {
        playingSince = SystemClock.uptimeMillis();
        handler.removeCallbacks(episodeEnd);
        handler.postDelayed(episodeEnd, (long) Math.ceil((EPISODE_MS - positionMs) / speed));
    }

    private long currentPositionMs() {
        if (!playing) return positionMs;
        long played = (long) ((SystemClock.uptimeMillis() - playingSince) * speed);
        return Math.min(EPISODE_MS, positionMs + played);
    }

    private void onEpisodeEnd() {
        if (destroyed || !playing) return;
        positionMs = EPISODE_MS;
        playing = false;
        IDJXDramaListener l = config.getDramaListener();
        if (l != null) l.onDJXVideoOver(info());
        goTo(index + 1);
    }

    private void goTo(int episode) {
        handler.removeCallbacks(episodeEnd);
        playing = false;
        started = false;
        positionMs = 0L;
        speed = 1f;   // DJX_VIDEO_SPEED_SCOPE_EPISODE: a speed lasts for its episode
        declinedIndex = 0;
        index = episode;
        IDJXDramaListener l = config.getDramaListener();
        if (l != null) l.onDJXPageChange(episode - 1, info());
        tryPlay();
    }

    private void runUnlockFlow() {
        final IDJXDramaUnlockListener l = config.getUnlockListener();
        if (l == null) return;
        unlockRunning = true;
        final int lockedIndex = index;
        final Map<String, Object> map = info();
        l.unlockFlowStart(drama, new IDJXDramaUnlockListener.UnlockCallback() {
            private boolean answered;

            @Override
            public void onConfirm(final DJXDramaUnlockInfo info) {
                if (answered || destroyed) return;
                answered = true;
                if (info == null || info.isCancel() || info.getMethod() != DJXDramaUnlockMethod.METHOD_AD
                        || config.getAdMode() != DJXDramaUnlockAdMode.MODE_SPECIFIC) {
                    endUnlock(l, lockedIndex, IDJXDramaUnlockListener.UnlockErrorStatus.CANCELLED, map);
                    return;
                }
                l.showCustomAd(drama, new IDJXDramaUnlockListener.CustomAdCallback() {
                    private boolean settled;

                    @Override
                    public void onShow(String cpm) {}

                    @Override
                    public void onRewardVerify(DJXRewardAdResult result) {
                        if (settled || destroyed) return;
                        settled = true;
                        if (result != null && result.isVerify()) {
                            for (int i = 0; i < Math.max(1, info.getLockSet()); i++) unlocked.add(lockedIndex + i);
                            endUnlock(l, lockedIndex, null, map);
                        } else {
                            endUnlock(l, lockedIndex, IDJXDramaUnlockListener.UnlockErrorStatus.AD_FAILED, map);
                        }
                    }

                    @Override
                    public void onError() {
                        if (settled || destroyed) return;
                        settled = true;
                        endUnlock(l, lockedIndex, IDJXDramaUnlockListener.UnlockErrorStatus.AD_FAILED, map);
                    }
                });
            }
        }, map);
    }

    private void endUnlock(IDJXDramaUnlockListener l, int lockedIndex,
                           IDJXDramaUnlockListener.UnlockErrorStatus status, Map<String, Object> map) {
        unlockRunning = false;
        if (status != null) declinedIndex = lockedIndex;
        l.unlockFlowEnd(drama, status, map);
        // Plays on (or stays locked) once the app's callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tryPlay();
            }
        });
    }

    private Map<String, Object> info() {
        Map<String, Object> map = new HashMap<>();
        map.put("index", index);
        map.put("drama_id", drama.getId());
        return map;
    }
}

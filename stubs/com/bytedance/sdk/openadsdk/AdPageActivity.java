// Stand-in for the ad SDK's own full-screen ad page (base of RewardVideoActivity and
// FullScreenVideoActivity): plays the shown ad for its length on the main looper's clock with a
// countdown and, where the slot allows it, a skip control; at the end the control turns into a
// close button. It reports to the ad what happened: shown on first resume, completed at the end,
// skipped when left before the end (skip control, back, or finished from outside), closed when it
// goes away.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.util.HashMap;

public abstract class AdPageActivity extends Activity {

    /** What a shown ad hears from its page; each ad kind turns these into its listener's calls. */
    interface Session {
        AdSlot slot();

        long lengthMs();

        void shown();

        void completed();

        void skipped();

        void closed();
    }

    private static final String EXTRA_SESSION = "ad_page_session";
    private static final HashMap<Integer, Session> SESSIONS = new HashMap<>();
    private static int lastId;

    /** Starts the page for one showing of an ad. */
    static void open(Activity from, Class<? extends AdPageActivity> page, Session session) {
        int id;
        synchronized (SESSIONS) {
            id = ++lastId;
            SESSIONS.put(id, session);
        }
        try {
            from.startActivity(new Intent(from, page).putExtra(EXTRA_SESSION, id));
        } catch (RuntimeException e) {
            synchronized (SESSIONS) {
                SESSIONS.remove(id);
            }
            throw e;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Session session;
    private TextView countdown;
    private TextView control;
    private boolean shown;
    private boolean ended;
    private boolean left;
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long remaining = session.lengthMs() - (SystemClock.uptimeMillis() - startedAt);
            if (remaining <= 0) {
                end();
                return;
            }
            countdown.setText(((remaining + 999) / 1000) + "s");
            handler.postDelayed(this, Math.min(1000L, remaining));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (SESSIONS) {
            session = SESSIONS.remove(getIntent().getIntExtra(EXTRA_SESSION, 0));
        }
        if (session == null) {
            // Nothing to play (e.g. the page was recreated after its showing ended).
            finish();
            return;
        }
        AdSlot slot = session.slot();
        setRequestedOrientation(slot.getOrientation() == 2
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MediationAdSlot mediation = slot.getMediationAdSlot();
        boolean skippable = mediation == null || mediation.isAllowShowCloseBtn();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        TextView body = new TextView(this);
        // Only the slot's code id on a black screen is shown in this stub, where the real SDK's ad
        // page plays the ad's video.
        body.setText("AD " + slot.getCodeId());
        body.setTextColor(Color.WHITE);
        body.setGravity(Gravity.CENTER);
        root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        countdown = new TextView(this);
        countdown.setTextColor(Color.WHITE);
        root.addView(countdown, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        control = new TextView(this);
        control.setTextColor(Color.WHITE);
        control.setPadding(24, 24, 24, 24);
        control.setText("跳过");
        control.setContentDescription("skip");
        control.setVisibility(skippable ? View.VISIBLE : View.GONE);
        control.setOnClickListener(v -> finish());
        root.addView(control, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session == null || shown || left) return;
        shown = true;
        startedAt = SystemClock.uptimeMillis();
        session.shown();
        handler.post(tick);
    }

    private void end() {
        ended = true;
        countdown.setVisibility(View.GONE);
        control.setText("×");
        control.setContentDescription("close");
        control.setVisibility(View.VISIBLE);
        session.completed();
    }

    @Override
    public void finish() {
        super.finish();
        leave();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        leave();
    }

    private void leave() {
        if (left || session == null) return;
        left = true;
        handler.removeCallbacksAndMessages(null);
        if (shown && !ended) session.skipped();
        session.closed();
    }
}

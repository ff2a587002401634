/*
 * Robolectric tests of the drama player flow. MainActivity starts the cinema_engine. Dart calls on
 * the drama_feed channel open PlayerActivity, and the player's own player_engine talks back over
 * the player_overlay channel. Each test sends Dart calls through callFromDart and advances the
 * main looper's virtual clock so playback runs. It then reads what native code sent to Dart
 * through callsToDart. Unlock and check-in state is static, so reset clears it before MainActivity
 * is built. Every ActivityController is recorded so tearDown can destroy them newest first.
 */
package com.belnera.browser

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The fixed 400x900 dp screen keeps the dp-based touch panels and the height check in the touch
 * test predictable.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class DramaJobsTest {

    private val feed = "com.belnera.browser/drama_feed"
    private val overlay = "com.belnera.browser/player_overlay"
    private val mainCh = "com.belnera.browser/main"
    /**
     * Every controller built here, the ad pages included, is recorded in start order so tearDown
     * can shut it down.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    private lateinit var main: MainActivity

    @Before
    fun reset() {
        FlutterEngineCache.getInstance().clear()
        // PendingUnlockHolder and CheckinRewardActivity hold static fields that outlive a test.
        // Without these resets an unlock count, a pending ad callback or a running check-in would
        // carry into the next test.
        PendingUnlockHolder.adCompleted = false
        PendingUnlockHolder.lastAdFinishMs = 0L
        PendingUnlockHolder.unlockAdCount = 0
        PendingUnlockHolder.pendingCustomAdCallback = null
        CheckinRewardActivity.running = false
        CheckinRewardActivity.pendingResult = null
        // Building MainActivity is what puts "cinema_engine" into the just-cleared cache, so this
        // must come after the clear and before any dart("cinema_engine") call.
        main = Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }.setup().get()
        // Drops whatever MainActivity started by itself, so the nextStartedActivity read in
        // openPlayer is the player intent.
        shadowOf(main.application).clearNextStartedActivities()
    }

    @After
    fun tearDown() {
        // Newest first, so players and ad pages close before MainActivity. Failures are ignored
        // because a test may already have finished or destroyed a controller, as the playback test
        // does with its player.
        controllers.reversed().forEach { c -> try { c.pause().stop().destroy() } catch (_: Exception) {} }
        idle(0)
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due on the way;
     * idle(0) runs only what is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun dart(id: String): DartExecutor = FlutterEngineCache.getInstance().get(id)!!.dartExecutor

    /**
     * The reply must be complete when callFromDart returns. A handler that answers later fails
     * here, which is why the check-in test makes its first request with callFromDart directly.
     */
    private fun call(engine: String, channel: String, method: String, args: Any? = null): DartReply =
        dart(engine).callFromDart(channel, method, args).also { assertTrue("$method answered", it.isDone) }

    /** Dart opens the player through DramaFeedPlugin; the started intent is launched as Android would. */
    private fun openPlayer(vararg args: Pair<String, Any>): ActivityController<PlayerActivity> {
        // The arguments go in as one map, as Dart passes them, and the plugin must answer true
        // before the started intent is examined.
        val reply = call("cinema_engine", feed, "openPlayer", mapOf(*args))
        assertEquals(true, reply.result)
        val intent = shadowOf(main.application).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // The controller is returned rather than the activity so tests can pause, resume and
        // destroy the player; setup runs create, start and resume.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).also { controllers.add(it) }.setup()
    }

    /**
     * Starts whatever activity the intent names, so the ad pages the player starts run as real
     * activities.
     */
    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup()
    }

    /**
     * playbackProgress is dropped because it comes from a once-a-second timer, which would make
     * the ordered action lists depend on real time.
     */
    private fun actions(): List<Map<*, *>> =
        dart("player_engine").callsToDart(overlay).filter { it.method == "onDramaAction" }
            .map { it.arguments as Map<*, *> }.filter { it["action"] != "playbackProgress" }

    /**
     * Depth-first search matched on the class's simple name; it returns the first DJXPlayerView
     * found, or null when the tree has none.
     */
    private fun playerViewIn(v: View?): View? {
        if (v == null) return null
        if (v.javaClass.simpleName == "DJXPlayerView") return v
        if (v is ViewGroup) for (i in 0 until v.childCount) playerViewIn(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun openPlayerFromDart_showsDetailAndOverlay_invalidDramaFinishes() {
        // Episode 3 with 5 free episodes, so no unlock step comes before playback.
        val player = openPlayer("dramaId" to 77, "episode" to 3, "freeEpisodes" to 5, "unlockEpisodes" to 2,
            "member" to false, "joinCode" to "J1").get()
        val detail = player.supportFragmentManager.findFragmentById(R.id.drama_container)
        assertNotNull(playerViewIn(detail?.view))
        assertTrue(player.supportFragmentManager.findFragmentById(R.id.player_flutter_container) is FlutterFragment)
        val first = actions().first()
        // dramaId goes in as the Int 77 and comes back as the Long 77L, so the player widens it.
        assertEquals("videoPlay", first["action"]); assertEquals(3, first["episode"]); assertEquals(77L, first["dramaId"])

        // A dramaId of 0 is refused, and this second player is already finishing right after
        // setup.
        val bad = openPlayer("dramaId" to 0).get()
        assertTrue(bad.isFinishing)
    }

    @Test
    fun overlayChannel_paramsPendingTogetherAndUnknown() {
        openPlayer("dramaId" to 5L, "episode" to 2, "joinCode" to "ROOM")
        val params = call("player_engine", overlay, "getParams").result as Map<*, *>
        // freeEpisodes and unlockEpisodes were not passed and come back as 10 each; the map holds
        // exactly these five keys and nothing else.
        assertEquals(mapOf("dramaId" to 5L, "episode" to 2, "freeEpisodes" to 10, "unlockEpisodes" to 10,
            "joinCode" to "ROOM"), params)

        assertEquals(true, call("player_engine", overlay, "setPendingTogether", mapOf("pending" to "t1")).result)
        assertEquals("t1", call("player_engine", overlay, "getPendingTogether").result)
        // The first read clears the stored value, so a second read gets null.
        assertNull("read once", call("player_engine", overlay, "getPendingTogether").result)

        // older than 3 minutes: dropped
        main.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.pending_together", "old")
            .putLong("flutter.pending_together_ts", System.currentTimeMillis() - 4 * 60_000L).commit()
        // The timestamp is 4 × 60 000 ms = 240 s old, past the limit, so null comes back although
        // a value is stored.
        assertNull(call("player_engine", overlay, "getPendingTogether").result)

        main.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.access_token", "tok").commit()
        // getToken reads the flutter.access_token key under the prefix that Dart's shared
        // preferences use.
        assertEquals("tok", call("player_engine", overlay, "getToken").result)
        // An unknown method is answered with notImplemented, not an error.
        assertTrue(call("player_engine", overlay, "noSuchMethod").isNotImplemented)
    }

    @Test
    fun switchDrama_sameInPlace_otherRebuilt_invalidError() {
        val player = openPlayer("dramaId" to 9, "episode" to 1).get()
        val fm = player.supportFragmentManager
        val first = fm.findFragmentById(R.id.drama_container)

        // The same dramaId 9 keeps the detail fragment and only changes the episode inside it.
        assertEquals(true, call("player_engine", overlay, "switchDrama", mapOf("dramaId" to 9, "episode" to 4)).result)
        idle(100)
        assertSame(first, fm.findFragmentById(R.id.drama_container))
        // index and episode are both 4, and duration_ms is 0 because nothing of episode 4 has
        // played yet.
        assertEquals(mapOf("action" to "pageChange", "dramaId" to 9L, "index" to 4, "episode" to 4, "duration_ms" to 0),
            actions().first { it["action"] == "pageChange" })
        // episode 4 plays through from the switch, without a restart by the start watchdog
        idle(59_900)
        // 100 ms plus 59 900 ms is 60 000 ms since the switch. The reported duration lies near
        // that, so episode 4 played once from the switch.
        val over = actions().first { it["action"] == "videoOver" }
        assertTrue((over["duration_ms"] as Int) in 59_500..60_500)
        // dropWhile removes episode 1's earlier actions, leaving the switch and the automatic move
        // to episode 5 after videoOver.
        assertEquals(listOf("pageChange:4", "videoPlay:4", "videoOver:4", "pageChange:5", "videoPlay:5"),
            actions().map { "${it["action"]}:${it["episode"]}" }.dropWhile { it != "pageChange:4" })

        // A different dramaId replaces the detail fragment with a new one holding its own player
        // view.
        call("player_engine", overlay, "switchDrama", mapOf("dramaId" to 10, "episode" to 2))
        idle(100)
        val rebuilt = fm.findFragmentById(R.id.drama_container)
        assertNotSame(first, rebuilt)
        assertNotNull(playerViewIn(rebuilt?.view))
        // The main channel on the cinema engine reports the new drama, again widened to a Long.
        assertEquals(mapOf<String, Any>("dramaId" to 10L, "episode" to 2), call("cinema_engine", mainCh, "getActivePlayer").result)

        val bad = call("player_engine", overlay, "switchDrama", mapOf("dramaId" to 0, "episode" to 1))
        // An invalid dramaId is answered with an error whose code is INVALID, rather than with
        // false.
        assertTrue(bad.isError); assertEquals("INVALID", bad.errorCode)
    }

    @Test
    fun goLoginAndRequestOpenChat_markAndClose() {
        val p1 = openPlayer("dramaId" to 21, "episode" to 6).get()
        // goLogin leaves a record for the main screen and then closes the player.
        assertEquals(true, call("player_engine", overlay, "goLogin").result)
        val sp = main.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // pending_login is stored as the string "1", the drama as a long and the episode as an
        // int, all under flutter.-prefixed keys.
        assertEquals("1", sp.getString("flutter.pending_login", null))
        assertEquals(21L, sp.getLong("flutter.pending_back_drama", 0))
        assertEquals(6, sp.getInt("flutter.pending_back_ep", 0))
        assertTrue(p1.isFinishing)

        val p2 = openPlayer("dramaId" to 22, "episode" to 1).get()
        call("player_engine", overlay, "requestOpenChat", mapOf("convId" to "c9"))
        // The chat request reaches the main engine with the player's drama and episode added to
        // convId, and the player closes.
        val open = dart("cinema_engine").callsToDart(mainCh).last { it.method == "openChat" }
        assertEquals(mapOf("convId" to "c9", "dramaId" to 22L, "episode" to 1), open.arguments)
        assertTrue(p2.isFinishing)

        val p3 = openPlayer("dramaId" to 23).get()
        // finish closes the player directly.
        call("player_engine", overlay, "finish")
        assertTrue(p3.isFinishing)
    }

    @Test
    fun dramaActions_followPlayback_overIgnoredJustAfterPause_closedToMain() {
        // Ten free episodes, so episodes 1 to 3 all play without an unlock.
        val c = openPlayer("dramaId" to 31, "episode" to 1, "freeEpisodes" to 10)
        // 60 s of looper time carries episode 1 to its end.
        idle(60_000)
        val over = actions().first { it["action"] == "videoOver" }
        assertEquals(1, over["episode"])
        assertTrue((over["duration_ms"] as Int) in 59_000..61_000)
        val names = actions().map { "${it["action"]}:${it["episode"]}" }
        // After videoOver the player advances by itself: pageChange and then videoPlay for episode
        // 2.
        assertEquals(listOf("videoPlay:1", "videoOver:1", "pageChange:2", "videoPlay:2"), names.take(4))

        // paused 300 ms before the episode's end: that end is not reported as watched
        idle(59_700)
        // The pause and resume land 59 700 ms into episode 2. The next 400 ms passes its 60 000 ms
        // end, yet the tail holds no videoOver:2, only the move to episode 3.
        c.pause(); c.resume()
        idle(400)
        val tail = actions().map { "${it["action"]}:${it["episode"]}" }.drop(4)
        assertEquals(listOf("videoPause:2", "videoContinue:2", "pageChange:3", "videoPlay:3"), tail)

        // Destroying the player tells the main engine that the solo player has closed.
        c.pause().stop().destroy()
        assertTrue(dart("cinema_engine").callsToDart(mainCh).any { it.method == "onSoloPlayerClosed" })
    }

    @Test
    fun lockedEpisode_runsUnlockThroughAdActivities_unlocksAfterReward() {
        // 30 s of clock pass before opening, so a progress position counted from boot would be far
        // above 1.
        idle(30_000)
        // With 1 free episode, episode 2 is locked, so opening it starts an unlock instead of
        // playback.
        openPlayer("dramaId" to 41, "episode" to 2, "freeEpisodes" to 1, "unlockEpisodes" to 1)
        val app = shadowOf(main.application)
        // unlock #1 -> the reward video page; nothing plays while locked
        val heavy = app.nextStartedActivity
        assertEquals(CustomAdActivity::class.java.name, heavy.component?.className)
        assertTrue(actions().none { it["action"] == "videoPlay" })
        // the start watchdog's view-tree start counts progress from then on, not from boot
        idle(1_000)
        // The sleep lets real time pass for at least one tick. The idle(0) after it runs what is
        // due on the main looper so those calls reach the list.
        Thread.sleep(1_100)   // playbackProgress runs on a timer thread, once a second
        idle(0)
        val progress = dart("player_engine").callsToDart(overlay).map { it.arguments }
            .filterIsInstance<Map<*, *>>().filter { it["action"] == "playbackProgress" }
        assertTrue(progress.isNotEmpty())
        // Every position is at most 1 s, although 31 s of looper clock lie behind it.
        assertTrue(progress.toString(), progress.all { (it["position"] as Int) <= 1 })
        launch(heavy)                     // CustomAdActivity loads and shows the ad
        idle(1_000)
        launch(app.nextStartedActivity)   // the ad SDK's reward video page, watched to its end
        idle(41_000)
        // Delivering the reward clears the static callback. Episode 2 then plays, and the feed
        // channel is asked to resume playback.
        assertNull(PendingUnlockHolder.pendingCustomAdCallback)
        assertEquals(2, actions().last { it["action"] == "videoPlay" }["episode"])
        assertTrue(dart("cinema_engine").callsToDart(feed).any { it.method == "resumePlayback" })

        // episode 3: an ad finished under 5 s ago (wall clock) -> passed at once, no ad
        PendingUnlockHolder.lastAdFinishMs = System.currentTimeMillis()
        idle(60_000)
        assertEquals(3, actions().last { it["action"] == "videoPlay" }["episode"])
        // The count stays at 1: passing episode 3 because of the recent ad did not raise it.
        assertEquals(1, PendingUnlockHolder.unlockAdCount)

        // episode 4: unlock #2 -> the light full-screen ad; its error leaves the episode locked
        PendingUnlockHolder.lastAdFinishMs = 0L
        idle(60_000)
        var started: Intent? = app.nextStartedActivity
        // Skips any other activity started meanwhile until the light ad page turns up.
        while (started != null && started.component?.className != LightFullscreenAdActivity::class.java.name) {
            started = app.nextStartedActivity
        }
        assertNotNull(started)
        // The error goes through the same static callback that the ad pages answer.
        PendingUnlockHolder.pendingCustomAdCallback!!.onError()
        idle(5_000)
        assertTrue("stays locked after an error", actions().none { it["action"] == "videoPlay" && it["episode"] == 4 })

        // a room member passes at once, without an ad
        call("player_engine", overlay, "setRoomMemberMode", mapOf("member" to true))
        call("player_engine", overlay, "switchDrama", mapOf("dramaId" to 41, "episode" to 5))
        idle(1_000)
        assertEquals(5, actions().last { it["action"] == "videoPlay" }["episode"])
        // The count is 2 after the failed light ad and the member pass, so the failed attempt was
        // counted and the member pass was not.
        assertEquals(2, PendingUnlockHolder.unlockAdCount)
    }

    @Test
    fun relayAndActivePlayer_seeTheOpenPlayerOnly() {
        val relay = "com.belnera.browser/notify_relay"
        val msg = mapOf("title" to "T", "body" to "B", "convId" to "c1")
        // With no player open, the relay answers false and the main channel reports no active
        // player.
        assertEquals(false, call("cinema_engine", relay, "relayPrivateMessage", msg).result)
        assertNull(call("cinema_engine", mainCh, "getActivePlayer").result)

        val c = openPlayer("dramaId" to 51, "episode" to 7)
        assertEquals(true, call("cinema_engine", relay, "relayPrivateMessage", msg).result)
        idle(0)
        // The relay passes the same map unchanged to the player's overlay as
        // showPrivateMessageBanner.
        val banner = dart("player_engine").callsToDart(overlay).last { it.method == "showPrivateMessageBanner" }
        assertEquals(msg, banner.arguments)
        assertEquals(mapOf<String, Any>("dramaId" to 51L, "episode" to 7), call("cinema_engine", mainCh, "getActivePlayer").result)

        // finishPlayer on the main channel closes the open player.
        call("cinema_engine", mainCh, "finishPlayer")
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun feedPlatformView_addsDrawFragmentWhenAttached_soloFlagAndCheckin() {
        val engine = FlutterEngineCache.getInstance().get("cinema_engine")!!
        // The factory comes from the engine's platform view registry under the plugin's view type;
        // create gets id 1 and no creation arguments.
        val factory = engine.platformViewsController.registry.getFactory(DramaFeedPlugin.VIEW_TYPE)
        val pv = factory.create(main, 1, null)
        main.findViewById<ViewGroup>(R.id.flutter_container).addView(pv.view)
        idle(100)
        // Once the view is attached and the looper runs, a fragment sits in a container whose id
        // is the platform view's id. Its view is a direct child of that view.
        val frag = main.supportFragmentManager.findFragmentById(pv.view.id)
        assertNotNull(frag); assertSame(pv.view, frag!!.view!!.parent)
        pv.dispose()
        idle(0)
        // Disposing the platform view also removes its fragment.
        assertFalse("removed with its view", frag.isAdded)

        call("cinema_engine", feed, "setSoloPlayerActive", mapOf("active" to true))
        assertTrue(main.isSoloPlayerActive)

        // check-in: one ad page at a time, a second request answered at once
        val first = dart("cinema_engine").callFromDart(feed, "startCheckinAd", null)
        // The first request stays open until the ad page answers. It is made with callFromDart
        // because call would fail on an unfinished reply.
        assertFalse("answered by the ad page", first.isDone)
        assertTrue(CheckinRewardActivity.running)
        val app = shadowOf(main.application)
        assertEquals(CheckinRewardActivity::class.java.name, app.nextStartedActivity.component?.className)
        // While running is true, a second request is answered at once with rewarded false, and no
        // second page is started.
        val second = call("cinema_engine", feed, "startCheckinAd")
        assertEquals(false, (second.result as Map<*, *>)["rewarded"])
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun touchRouting_panelsOverlay_restDetail_pausedAndBlockedSwipes() {
        val player = openPlayer("dramaId" to 61).get()
        idle(500)   // the layout becomes active 400 ms after the detail
        val root = player.findViewById<PlayerTouchRedirectLayout>(R.id.player_root)!!
        val got = ArrayList<String>()
        // Each listener returns true, so its container consumes the whole gesture and the list
        // shows exactly which one received each event.
        fun record(id: Int, name: String) = player.findViewById<View>(id)!!.setOnTouchListener { _, e ->
            got.add("$name:${e.actionMasked}"); true
        }
        record(R.id.drama_container, "drama"); record(R.id.player_flutter_container, "overlay")
        // Sizes are in pixels; panel positions in dp are multiplied by the density.
        val w = root.width.toFloat(); val h = root.height.toFloat()
        assertTrue(h > 600)
        // Down, move and up share one timestamp; with toY left at y the gesture is a tap at one
        // point.
        fun gesture(x: Float, y: Float, toY: Float = y) {
            val t = SystemClock.uptimeMillis()
            for ((a, yy) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to toY, MotionEvent.ACTION_UP to toY)) {
                val e = MotionEvent.obtain(t, t, a, x, yy, 0); root.dispatchTouchEvent(e); e.recycle()
            }
        }
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        gesture(50f, h / 2)                       // middle -> detail
        gesture(50f, 100f * density)              // top panel
        gesture(50f, h - 10f)                     // bottom panel
        gesture(w - 10f, h / 2)                   // right panel
        // actionMasked 0, 2 and 1 are down, move and up. Only the middle tap reaches the detail,
        // and all three panel taps go to the overlay.
        assertEquals(listOf("drama:0", "drama:2", "drama:1", "overlay:0", "overlay:2", "overlay:1",
            "overlay:0", "overlay:2", "overlay:1", "overlay:0", "overlay:2", "overlay:1"), got)

        got.clear()
        // With routing turned off, the middle tap also goes to the overlay.
        call("player_engine", overlay, "setTouchRouting", mapOf("enabled" to false))
        gesture(50f, h / 2)
        assertEquals(listOf("overlay:0", "overlay:2", "overlay:1"), got)

        got.clear()
        call("player_engine", overlay, "setTouchRouting", mapOf("enabled" to true))
        call("player_engine", overlay, "setRoomMemberMode", mapOf("member" to true))
        gesture(50f, h / 2, h / 2 - 200f * density)   // vertical swipe over the detail
        gesture(50f, h / 2)                           // a tap still reaches it
        // The blocked swipe ends for the detail as a down followed by 3, a cancel, while the tap
        // after it arrives as down, move, up.
        assertEquals(listOf("drama:0", "drama:3", "drama:0", "drama:2", "drama:1"), got)
        idle(0)
        // The blocked swipe is reported to the overlay as a swipeBlocked action.
        assertTrue(actions().any { it["action"] == "swipeBlocked" })
    }
}

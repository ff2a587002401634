/*
 * Robolectric tests of the episode-unlock and check-in ad flows, driven by advancing the main
 * looper's clock. Before each test the shared state in PendingUnlockHolder and
 * CheckinRewardActivity is reset, the TTAdSdk load hooks are cleared, the SDKs are started and the
 * preload caches are emptied; afterwards every built activity is torn down. Tests either start an
 * ad activity directly with a Recorder as the pending unlock callback, or go through Dart calls on
 * the cached engines, then launch whatever activity the app started and step time across each
 * timing rule.
 */
package com.belnera.browser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.openadsdk.FullScreenVideoActivity
import com.bytedance.sdk.openadsdk.RewardVideoActivity
import com.bytedance.sdk.openadsdk.TTAdSdk
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// The app's classes are instrumented so that their System.currentTimeMillis() (the ads' watch and
// exposure rules) follows the main looper's clock as the tests advance it.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.belnera.browser", "com.tencent.mm.opensdk"])
class AdJobsTest {

    private val feed = "com.belnera.browser/drama_feed"
    private val overlay = "com.belnera.browser/player_overlay"
    /**
     * Compared by exact text with the ad page's tip bar and toast.
     */
    private val tipWaiting = "精彩广告播放中，看完即可上滑继续观看"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds every built activity so tearDown can destroy it; the reversed order closes ad pages
     * before the activities below them.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    /** The drama SDK's unlock callback as the ad activities see it. */
    private class Recorder : IDJXDramaUnlockListener.CustomAdCallback {
        // Keeps callbacks in order, so assertions check both which ones fired and their sequence.
        val events = ArrayList<String>()
        override fun onShow(cpm: String) { events += "show" }
        override fun onRewardVerify(result: DJXRewardAdResult) { events += "verify:${result.isVerify}" }
        override fun onError() { events += "error" }
    }

    @Before
    fun reset() {
        // A cleared cache makes each test's activities create fresh engines, so Dart calls
        // recorded by an earlier test cannot leak in.
        FlutterEngineCache.getInstance().clear()
        PendingUnlockHolder.adCompleted = false
        PendingUnlockHolder.lastAdFinishMs = 0L
        PendingUnlockHolder.unlockAdCount = 0
        PendingUnlockHolder.pendingCustomAdCallback = null
        PendingUnlockHolder.swipeCloseAllowed = false
        CheckinRewardActivity.running = false
        CheckinRewardActivity.pendingResult = null
        // Clears forced ad types and load delay so every test starts from the same load behavior.
        TTAdSdk.setNextAdTypes()
        TTAdSdk.setNextLoadDelayMs(-1L)
        // as MainActivity does at start: AppLog, then the ad SDK, then the drama SDK
        (app as CinemaApp).initPangleSDKsAfterAppLog()
        // Running the due tasks lets the SDK start callbacks finish, including the preloads, which
        // is why the caches are cleared right after.
        idle(0)
        clearAdCaches()
        // Drops activities started during setup so launchStarted sees only the test's own starts.
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun tearDown() {
        // Errors are ignored because an activity the flow already finished or destroyed may refuse
        // those transitions.
        controllers.reversed().forEach { c -> try { c.pause().stop().destroy() } catch (_: Exception) {} }
        idle(0)
    }

    /**
     * Advances the looper clock by ms and runs every task that falls due within it.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The ad activities' preload caches, so a test's load hooks reach the next load. */
    private fun clearAdCaches() = listOf(CustomAdActivity::class.java, LightFullscreenAdActivity::class.java).forEach {
        // set is called with a null receiver, which only works because cachedAd is a static field
        // on each class.
        it.getDeclaredField("cachedAd").apply { isAccessible = true }.set(null, null)
    }

    /** Launches the last started activity of [cls] as Android would (other starts are skipped). */
    private fun <T : Activity> launchStarted(cls: Class<T>): ActivityController<T> {
        val shadowApp = shadowOf(app)
        var intent = shadowApp.nextStartedActivity
        // Takes the first matching intent in start order; intents before it are discarded and
        // later ones stay queued.
        while (intent != null && intent.component?.className != cls.name) intent = shadowApp.nextStartedActivity
        assertNotNull("${cls.simpleName} started", intent)
        return Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup()
    }

    /** As PlayerActivity.showCustomAd: the pending callback, then the ad activity's intent. */
    private fun <T : Activity> unlockAd(cls: Class<T>, rec: Recorder = Recorder()): Pair<Recorder, T> {
        // The callback is set before the activity is created, since the ad activity settles
        // through it.
        PendingUnlockHolder.pendingCustomAdCallback = rec
        val a = Robolectric.buildActivity(cls, Intent(app, cls)).also { controllers.add(it) }.setup().get()
        return rec to a
    }

    private fun dart(engine: String): DartExecutor = FlutterEngineCache.getInstance().get(engine)!!.dartExecutor

    private fun startMain() {
        Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }.setup()
        shadowOf(app).clearNextStartedActivities()
    }

    private fun findText(v: View, match: (String) -> Boolean): TextView? {
        if (v is TextView && match(v.text.toString())) return v
        // Depth-first search that returns the first match in child order.
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * The `!!` fails the test if the page has no view with the skip text.
     */
    private fun tapSkip(page: Activity) = assertTrue(findText(page.window.decorView) { it == "跳过" }!!.performClick())

    /** A finger going up the ad page, through its window as the system delivers it. */
    private fun swipeUp(page: Activity) {
        val t = SystemClock.uptimeMillis()
        // All three events share one time and x = 100; y goes 400, 300, 200, a 200 px upward
        // swipe.
        listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 200f)
            .forEach { (action, y) -> page.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0)) }
    }

    /**
     * Sent through the decor view so the activity's own back handling runs.
     */
    private fun back(page: Activity) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { page.window.decorView.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    @Test
    fun episodeUnlock_rewardAdPageWatched_unlocks_nextWithin5sPassesAtOnce() {
        startMain()
        // With one free episode, episode 2 is locked, so opening it starts an unlock ad.
        val open = dart("cinema_engine").callFromDart(feed, "openPlayer",
            mapOf("dramaId" to 41, "episode" to 2, "freeEpisodes" to 1, "unlockEpisodes" to 1))
        assertEquals(true, open.result)
        val player = launchStarted(PlayerActivity::class.java)
        // unlock #1 (n % 3 == 1) -> the reward video activity, which covers the player
        val ad = launchStarted(CustomAdActivity::class.java).get()
        // The player is paused while the ad page covers it and resumed once the ad finishes.
        player.pause()
        idle(500)
        launchStarted(RewardVideoActivity::class.java)
        // 40 s covers the full watch time after which the reward video settles as rewarded.
        idle(40_000)
        assertTrue(ad.isFinishing)
        player.resume()
        idle(1_000)
        // Episodes the player engine reported to Dart as videoPlay actions, in order.
        fun plays() = dart("player_engine").callsToDart(overlay)
            .filter { it.method == "onDramaAction" && (it.arguments as Map<*, *>)["action"] == "videoPlay" }
            .map { (it.arguments as Map<*, *>)["episode"] }
        assertEquals(2, plays().last())

        // another locked episode under 5 s after that ad: passed at once, no ad
        shadowOf(app).clearNextStartedActivities()
        // This switch comes well under 5 s after the ad finished; unlockAdCount staying at 1 shows
        // no second ad was counted.
        dart("player_engine").callFromDart(overlay, "switchDrama", mapOf("dramaId" to 41, "episode" to 5))
        idle(1_000)
        assertEquals(5, plays().last())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, PendingUnlockHolder.unlockAdCount)
    }

    @Test
    fun rewardAd_watchedToTheEnd_rewardsOnce_nextShownFromPreload() {
        val (rec, ad) = unlockAd(CustomAdActivity::class.java)
        idle(500)
        val page = launchStarted(RewardVideoActivity::class.java).get()
        assertEquals(listOf("show"), rec.events)
        // The reward lands between 39 s and 40 s after the ad page came up, not before.
        idle(39_000)
        assertFalse(ad.isFinishing)
        idle(1_000)
        assertEquals(listOf("show", "verify:true"), rec.events)
        assertTrue(ad.isFinishing)
        assertTrue("the ad page is closed with it", page.isFinishing)
        assertTrue(PendingUnlockHolder.adCompleted)
        // A further minute brings no more callbacks, so the reward was reported only once.
        idle(60_000)
        assertEquals(2, rec.events.size)

        // the preload after it: the next reward ad is shown at once, without a load
        PendingUnlockHolder.adCompleted = false   // as unlockFlowEnd does
        unlockAd(CustomAdActivity::class.java)
        // Checked with no idle after unlockAd, so the page start can only come from the preloaded
        // ad.
        assertEquals(RewardVideoActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun rewardAd_swipeBeforeGateSwallowed_backAt20sFails_skipAfter35sRewards() {
        val (rec, ad) = unlockAd(CustomAdActivity::class.java)
        idle(500)
        val page = launchStarted(RewardVideoActivity::class.java).get()
        idle(10_000)
        assertNotNull("tip bar", findText(page.window.decorView) { it == tipWaiting })
        // Swiped 10 s in, before the gate opens: the page stays and the tip is shown as a toast.
        swipeUp(page)
        assertFalse(page.isFinishing)
        assertEquals(tipWaiting, ShadowToast.getTextOfLatestToast())
        idle(10_000)
        // Back at 20 s closes both pages with error, not a reward.
        back(page)
        assertTrue(page.isFinishing)
        assertTrue(ad.isFinishing)
        assertEquals(listOf("show", "error"), rec.events)
        assertFalse(PendingUnlockHolder.adCompleted)

        val (rec2, ad2) = unlockAd(CustomAdActivity::class.java)
        idle(500)
        val page2 = launchStarted(RewardVideoActivity::class.java).get()
        // 36 s in, tapping skip already counts as rewarded.
        idle(36_000)
        tapSkip(page2)
        assertEquals(listOf("show", "verify:true"), rec2.events)
        assertTrue(ad2.isFinishing)
    }

    @Test
    fun rewardAd_loadErrorAndLoadTimeout_fail() {
        // Makes the next ad load fail with this code and message.
        TTAdSdk.setNextLoadError(40_001, "no fill")
        val (rec, ad) = unlockAd(CustomAdActivity::class.java)
        idle(500)
        assertEquals(listOf("error"), rec.events)
        assertTrue(ad.isFinishing)

        // Cleared so the delayed-load hook applies to a real load and not to a preloaded ad.
        clearAdCaches()
        TTAdSdk.setNextLoadDelayMs(20_000)
        val (rec2, ad2) = unlockAd(CustomAdActivity::class.java)
        idle(11_900)
        assertTrue(rec2.events.isEmpty())
        // The load timeout fires between 11.9 s and 12.1 s after the start, well before the 20 s
        // load would finish.
        idle(200)
        assertEquals(listOf("error"), rec2.events)
        assertTrue(ad2.isFinishing)
        idle(10_000)   // the late load's ad is not shown any more
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun lightAd_passesAtTheEnd() {
        val (rec, ad) = unlockAd(LightFullscreenAdActivity::class.java)
        idle(500)
        launchStarted(FullScreenVideoActivity::class.java)
        assertEquals(listOf("show"), rec.events)
        idle(14_900)
        assertFalse(ad.isFinishing)
        // The light ad settles as passed 15 s after its page came up.
        idle(100)
        assertEquals(listOf("show", "verify:true"), rec.events)
        assertTrue(ad.isFinishing)
        assertTrue(PendingUnlockHolder.adCompleted)
    }

    @Test
    fun lightAd_passesOnClose_onLoadError_andAfter8sTimeout() {
        val (rec, _) = unlockAd(LightFullscreenAdActivity::class.java)
        idle(500)
        val page = launchStarted(FullScreenVideoActivity::class.java).get()
        idle(5_000)
        // Closing it at 5 s still passes the unlock.
        tapSkip(page)
        assertEquals(listOf("show", "verify:true"), rec.events)

        PendingUnlockHolder.adCompleted = false
        clearAdCaches()
        TTAdSdk.setNextLoadError(40_001, "no fill")
        val (rec2, ad2) = unlockAd(LightFullscreenAdActivity::class.java)
        idle(500)
        // On a load error the light ad reports show and then verify, so the episode unlocks
        // anyway.
        assertEquals(listOf("show", "verify:true"), rec2.events)
        assertTrue(ad2.isFinishing)

        PendingUnlockHolder.adCompleted = false
        clearAdCaches()
        TTAdSdk.setNextLoadDelayMs(30_000)
        val (rec3, ad3) = unlockAd(LightFullscreenAdActivity::class.java)
        idle(7_900)
        assertTrue(rec3.events.isEmpty())
        // Its load timeout falls between 7.9 s and 8.1 s, before the 30 s load, and also passes.
        idle(200)
        assertEquals(listOf("show", "verify:true"), rec3.events)
        assertTrue(ad3.isFinishing)
        idle(25_000)   // the late load's ad is not shown any more
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun swipeCloser_lightPage_swallowsUpSwipeFor3s_thenCloses() {
        val (rec, ad) = unlockAd(LightFullscreenAdActivity::class.java)
        idle(500)
        val page = launchStarted(FullScreenVideoActivity::class.java).get()
        idle(1_000)
        assertNotNull("tip bar", findText(page.window.decorView) { it.endsWith("秒后即可继续观看") })
        swipeUp(page)
        assertFalse(page.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("秒后即可继续观看"))
        assertEquals(listOf("show"), rec.events)
        // About 3.5 s in, the gate has opened and the same swipe closes both pages and passes.
        idle(2_500)
        swipeUp(page)
        assertTrue(page.isFinishing)
        assertTrue(ad.isFinishing)
        assertEquals(listOf("show", "verify:true"), rec.events)
    }

    /** Dart asks for a check-in ad; the result comes back when the ad page settles. */
    private fun startCheckin(): DartReply {
        val reply = dart("cinema_engine").callFromDart(feed, "startCheckinAd", null)
        // The reply stays pending until the check-in activity settles it.
        assertFalse(reply.isDone)
        launchStarted(CheckinRewardActivity::class.java)
        return reply
    }

    @Test
    fun checkin_verifiedAdRewards() {
        startMain()
        val reply = startCheckin()
        idle(500)
        launchStarted(RewardVideoActivity::class.java)
        idle(40_000)
        // On success reason is empty and running is cleared for the next check-in.
        assertEquals(mapOf("rewarded" to true, "reason" to ""), reply.result)
        assertFalse(CheckinRewardActivity.running)

        // a load of 15 s: the 45 s run from the ad's start, which is watched to its end
        TTAdSdk.setNextLoadDelayMs(15_000)
        val slow = startCheckin()
        // 16 s outlasts the 15 s load before the ad page is launched and watched for 40 s.
        idle(16_000)
        launchStarted(RewardVideoActivity::class.java)
        idle(40_000)
        assertEquals(mapOf("rewarded" to true, "reason" to ""), slow.result)
    }

    @Test
    fun checkin_shortAndTimedOut_notRewarded_experienceAdsReselectedTwice() {
        startMain()
        val short = startCheckin()
        idle(500)
        val page = launchStarted(RewardVideoActivity::class.java).get()
        idle(20_000)
        tapSkip(page)
        // The result comes back within 800 ms of skipping at 20 s, with a not-rewarded reason.
        idle(800)
        assertEquals(mapOf("rewarded" to false, "reason" to "未收到发奖回调（视频可能没看完）"), short.result)

        TTAdSdk.setNextLoadDelayMs(60_000)
        val late = startCheckin()
        idle(45_000)
        // After 45 s of waiting the request fails, with the slot id named in the reason.
        assertEquals(mapOf("rewarded" to false, "reason" to "广告超时未加载（45s） slot=988511167"), late.result)
        idle(16_000)   // the late load's ad is not shown any more
        assertNull(shadowOf(app).nextStartedActivity)

        // types 1/3/4 want an experience: two more loads, then the third such ad is shown anyway
        TTAdSdk.setNextAdTypes(1, 3, 4, 0)
        startCheckin()
        idle(1_400)
        // Nothing started by 1.4 s, then the ad page by 1.6 s, once the two extra loads are done.
        assertNull(shadowOf(app).nextStartedActivity)
        idle(200)
        assertEquals(RewardVideoActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}

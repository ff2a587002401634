/*
 * Robolectric tests that start MainActivity and then act as the Dart side through the
 * cinema_engine's DartExecutor. callFromDart sends a method call on a com.belnera.browser channel,
 * and callsToDart lists what native code sent back. The tests check what launch sets up: the
 * engine, the channels, the FlutterFragment and the SDK start order. They also cover touch routing
 * in TouchRedirectLayout, install info and channel-code lookup, file opening, lifecycle messages,
 * back handling, and channels after rotation and relaunch. Process-wide caches outlive a test, so
 * resetProcessState clears them by reflection before each launch.
 */
package com.belnera.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import com.bytedance.sdk.djx.DJXSdk
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface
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
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Jobs 1-5 and 8-12: the main screen, from MainActivity's start with the Dart side played. */
@RunWith(RobolectricTestRunner::class)
class MainJobsTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Looked up on every use because the cache is cleared before each test and each launch fills
     * it again.
     */
    private val dart: DartExecutor get() = FlutterEngineCache.getInstance().get("cinema_engine")!!.dartExecutor

    @Before
    fun resetProcessState() {
        FlutterEngineCache.getInstance().clear()
        // ApkChannelReader keeps what it read; setting cached to null makes the next
        // getChannelCode read sourceDir again.
        ApkChannelReader::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(ApkChannelReader, null)
        // FileProvider keeps the roots of the first test's files dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun launch(): MainActivity {
        // setup runs create, start and resume, and the idle after it runs the work posted during
        // start.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Adds the package prefix, so tests pass only the short channel name.
     */
    private fun call(channel: String, method: String, args: Any? = null) =
        dart.callFromDart("com.belnera.browser/$channel", method, args)

    @Test
    fun startCreatesEngineChannelsFragmentAndSdksInOrder() {
        launch()
        // After launch the engine is already running its Dart entry point.
        assertTrue(dart.isExecutingDart)
        val channels = dart.handledChannels()
        for (name in listOf("notify_relay", "app_info", "install_invite", "keep_alive", "file_open", "main")) {
            assertTrue(name, "com.belnera.browser/$name" in channels)
        }
        // More than the six named channels are handled, so other handlers registered their own.
        assertTrue(channels.size > 6) // plugins and speech added theirs
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.flutter_container)
        assertTrue(fragment is FlutterFragment)
        // The Flutter view draws into at least one TextureView.
        assertTrue(fragment!!.requireView().textureViews().isNotEmpty())
        val touchRoot = activity.findViewById<TouchRedirectLayout>(R.id.touch_root)
        // The main screen reserves a 300 dp bottom panel and no right strip, and the drama SDK
        // counts as active.
        assertEquals(300f, touchRoot.bottomPanelDp)
        assertEquals(0f, touchRoot.rightReserveDp)
        assertTrue(touchRoot.sdkActive)
        // AppLog, then the ad SDK, then the drama SDK once the ad SDK has started
        assertTrue(DJXSdk.isStartSuccess())
        val order = org.robolectric.shadows.ShadowLog.getLogsForTag("CinemaApp").map { it.msg }
        // In the CinemaApp log, the first AppLog line comes before the first ad SDK success line.
        assertTrue(order.toString(), order.indexOfFirst { it.startsWith("AppLog") } <
            order.indexOfFirst { it.startsWith("TTAdSdk start success") })
        assertTrue(order.any { it.startsWith("DJXSdk start: true") })
        // no consent: JPush stays off
        assertFalse(JPushHelper.isInited())
    }

    @Test
    fun touchInBottomPanelGoesToFlutterAndTheRestAsUsual() {
        launch()
        val root = activity.findViewById<TouchRedirectLayout>(R.id.touch_root)
        val flutterHits = mutableListOf<Int>()
        val dramaHits = mutableListOf<Int>()
        activity.findViewById<View>(R.id.flutter_container).setOnTouchListener { _, e -> flutterHits += e.actionMasked; false }
        activity.findViewById<View>(R.id.drama_container).setOnTouchListener { _, e -> dramaHits += e.actionMasked; true }
        // The bottom panel's height converted from 300 dp to pixels.
        val panel = 300 * activity.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        // A tap in the middle of the bottom panel reaches Flutter, even though its listener
        // returns false, and the drama view gets nothing.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, root.height - panel / 2, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, root.height - panel / 2, 0))
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), flutterHits)
        assertTrue(dramaHits.isEmpty())
        flutterHits.clear()
        // y = 5 px lies near the top, outside the panel, so the drama view gets this down.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 5f, 0))
        assertEquals(listOf(MotionEvent.ACTION_DOWN), dramaHits)
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 5f, 0))
        // a gesture starting on the right rail stays with the drama view after leaving it
        dramaHits.clear()
        flutterHits.clear()
        val w = root.width.toFloat()
        // Halfway down the area above the panel.
        val y = (root.height - panel) / 2
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to w, MotionEvent.ACTION_MOVE to w - 200f, MotionEvent.ACTION_UP to w - 200f)) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        // The gesture starts at x = w and moves 200 px inward, yet all three events stay with the
        // drama view.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), dramaHits)
        assertTrue(flutterHits.isEmpty())
    }

    @Test
    fun relayWithoutPlayerIsFalseAndMessageAlertVibrates() {
        launch()
        assertEquals(false, call("notify_relay", "relayPrivateMessage", mapOf("title" to "t", "body" to "b", "convId" to "c")).result)
        // playMessageAlert answers true and vibrates for 300 ms.
        assertEquals(true, call("notify_relay", "playMessageAlert").result)
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
        assertEquals(300L, shadowOf(vibrator).milliseconds)
        // An unknown method is answered with notImplemented.
        assertTrue(call("notify_relay", "other").isNotImplemented)
    }

    @Test
    fun installInfoAndStoreRules() {
        val app = RuntimeEnvironment.getApplication()
        // No installer is recorded, as for a sideloaded app.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null) // sideloaded
        launch()
        val info = call("app_info", "getInstallInfo").result as Map<*, *>
        assertEquals(1, info["versionCode"])
        assertEquals("1.0.0", info["versionName"])
        // A missing installer comes back as an empty string and is not counted as a store.
        assertEquals("", info["installer"])
        assertEquals(false, info["isFromStore"])
        // One expected store result per installer name; the name doubles as the assertion message.
        for ((installer, store) in listOf("com.android.vending" to true, "com.some.Market.lite" to true, "com.example.files" to false)) {
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)
            assertEquals(installer, store, (call("app_info", "getInstallInfo").result as Map<*, *>)["isFromStore"])
        }
    }

    /** A zip end record after an APK signing block holding the given id-value pairs. */
    private fun apkWithBlock(vararg pairs: Pair<Int, ByteArray>): File {
        // Each pair takes an 8-byte length, a 4-byte id and its value, so 12 bytes plus the value
        // size.
        val pairBytes = pairs.sumOf { 12 + it.second.size }
        // Layout: a leading 8-byte size, the pairs, a trailing 8-byte size and a 16-byte magic.
        // For the two pairs of 8 and 11 bytes used below, pairBytes = 20 + 23 = 43 and the buffer
        // is 75 bytes.
        val block = ByteBuffer.allocate(8 + pairBytes + 8 + 16).order(ByteOrder.LITTLE_ENDIAN)
        // The size counts everything after this field: 43 + 8 + 16 = 67, which is pairBytes + 24.
        block.putLong((pairBytes + 24).toLong())
        // The length covers the 4-byte id plus the value.
        for ((id, value) in pairs) block.putLong(4L + value.size).putInt(id).put(value)
        block.putLong((pairBytes + 24).toLong()).put("APK Sig Block 42".toByteArray())
        val prefix = ByteArray(32)
        val eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
        // The zip end record takes 22 bytes: signature, two zero disk numbers, zero entry counts
        // and directory size, the directory offset and an empty comment length. The offset 32 + 75
        // = 107 puts the directory start right where the block ends.
        eocd.putInt(0x06054b50).putInt(0).putShort(0).putShort(0).putInt(0).putInt(prefix.size + block.capacity()).putShort(0)
        val file = File.createTempFile("base", ".apk")
        // File order: 32 zero bytes, the block, then the end record.
        RandomAccessFile(file, "rw").use { it.write(prefix); it.write(block.array()); it.write(eocd.array()) }
        return file
    }

    /**
     * Six marker bytes, one length byte, then the code; "AB12" gives 6 + 1 + 4 = 11 bytes.
     */
    private fun channelValue(code: String) = "MIGUO1".toByteArray() + byteArrayOf(code.length.toByte()) + code.toByteArray()

    @Test
    fun channelCodeFromSigningBlockOrNone() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.sourceDir = apkWithBlock(0x7109871a to ByteArray(8), 0x4D475749 to channelValue("AB12")).path
        launch()
        // A found code comes with status found and an empty detail.
        assertEquals(mapOf("status" to "found", "code" to "AB12", "detail" to ""), call("install_invite", "getChannelCode").result)

        // Clearing the cache makes the second file actually get read.
        ApkChannelReader::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(ApkChannelReader, null)
        app.applicationInfo.sourceDir = apkWithBlock(0x7109871a to ByteArray(8)).path
        val none = call("install_invite", "getChannelCode").result as Map<*, *>
        // Without the 0x4D475749 pair the status is none and no code is given.
        assertEquals("none", none["status"])
        assertNull(none["code"])
    }

    @Test
    fun openFileGivesContentUriOrFalse() {
        launch()
        val file = File(activity.filesDir, "doc.pdf").apply { writeText("x") }
        assertEquals(true, call("file_open", "openFile", mapOf("path" to file.path, "mime" to "application/pdf")).result)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        // The URI uses the authority made of the package name plus .sharefileprovider, and the
        // intent grants read permission on it.
        assertEquals("${activity.packageName}.sharefileprovider", intent.data!!.authority)
        assertEquals("application/pdf", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // An empty path and a path to a missing file both give false.
        assertEquals(false, call("file_open", "openFile", mapOf("path" to "")).result)
        assertEquals(false, call("file_open", "openFile", mapOf("path" to File(activity.filesDir, "missing").path)).result)
        // From here Robolectric makes starting an activity fail when none can handle the intent,
        // so even an existing file gives false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(false, call("file_open", "openFile", mapOf("path" to file.path)).result)
    }

    @Test
    fun noActivePlayer() {
        launch()
        assertNull(call("main", "getActivePlayer").result)
        // finishPlayer succeeds even when no player is open.
        assertTrue(call("main", "finishPlayer").isSuccess)
    }

    @Test
    fun lifecycleTellsDartAndSendsPendingLoginOnce() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // A login request left before launch, in the same form the player's goLogin writes it.
        prefs.edit().putString("flutter.pending_login", "1").commit()
        launch()
        val calls = dart.callsToDart("com.belnera.browser/main")
        // Launch sends mainLifecycle true, then taobaoAuthResume, then the pending goLogin, and
        // the key is removed afterwards.
        assertEquals(listOf("mainLifecycle" to true, "taobaoAuthResume" to null, "goLogin" to null),
            calls.map { it.method to it.arguments })
        assertFalse(prefs.contains("flutter.pending_login"))
        controller.pause().resume()
        // Pause and resume add mainLifecycle false, mainLifecycle again and taobaoAuthResume, but
        // no second goLogin.
        assertEquals(listOf("mainLifecycle", "taobaoAuthResume", "goLogin", "mainLifecycle", "mainLifecycle", "taobaoAuthResume"),
            calls.map { it.method })
        assertEquals(false, calls[3].arguments)

        val texture = activity.findViewById<View>(R.id.flutter_container).textureViews().first()
        // Forced opaque here; within 300 ms of looper time it is back to not opaque.
        texture.isOpaque = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(texture.isOpaque)
    }

    @Test
    fun backWithSoloPageStaysOtherwiseLeaves() {
        launch()
        // While the solo player page is up, back leaves the activity running.
        activity.isSoloPlayerActive = true
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.isSoloPlayerActive = false
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationAndRelaunchKeepSpeechAndPlugins() {
        launch()
        // An orientation change applied to the running activity.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        val reply = call("speech", "isAvailable")
        // The speech channel still answers after the change, neither left pending nor unhandled.
        assertTrue(reply.isDone && !reply.isNotImplemented)

        // backed out and launched again while the process keeps the cached engine
        activity.finish()
        controller.pause().stop().destroy()
        launch()
        val again = call("speech", "isAvailable")
        assertTrue(again.isDone && !again.isNotImplemented)
        // After the relaunch the baichuan_auth channel answers too.
        assertEquals(true, call("baichuan_auth", "openTaobao", mapOf("url" to "https://item.example/p")).result)
    }

    @Test
    fun activityResultReachesEngine() {
        launch()
        val seen = mutableListOf<Int>()
        // A listener on the engine's activity control surface records each request code it
        // receives.
        FlutterEngineCache.getInstance().get("cinema_engine")!!.activityControlSurface.addActivityResultListener(
            ActivityControlSurface.ActivityResultListener { req, _, _ -> seen += req; true })
        val request = Intent(Intent.ACTION_GET_CONTENT)
        activity.startActivityForResult(request, 42)
        // Delivering the result for the started intent makes the engine's listener see code 42.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent())
        assertEquals(listOf(42), seen)
    }

    /**
     * Recurses only into FrameLayout children; other kinds of containers are not searched.
     */
    private fun View.textureViews(): List<TextureView> = when (this) {
        is TextureView -> listOf(this)
        is FrameLayout -> (0 until childCount).flatMap { getChildAt(it).textureViews() }
        else -> emptyList()
    }
}

/*
 * Robolectric tests drive MainActivity's push, keep-alive and speech channels as Dart would,
 * through the DartExecutor of the cached cinema_engine. They check what reaches the log, the
 * service and activity shadows, and the calls sent back to Dart. Each test launches its own
 * activity with launch(), after setUp has cleared the engine cache and reset flags on JPushHelper
 * and InviteDiag by reflection. Time moves only by idling the main looper, except for InviteDiag,
 * whose report thread is waited on in real time. Speech tests first register a service under the
 * recognition interface so recognition counts as available.
 */
package com.belnera.browser

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushSpeechJobsTest {

    /**
     * Calls from Dart go out on these names, and calls to Dart are read back on the same names.
     */
    private val push = "com.belnera.browser/push"
    private val keepAlive = "com.belnera.browser/keep_alive"
    private val speech = "com.belnera.browser/speech"
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Clearing the cache first makes launch() find the engine that this test's activity
        // cached, not one left by an earlier test.
        FlutterEngineCache.getInstance().clear()
        // Process-wide flags outlive a test: JPush starts anew, and only the InviteDiag test lets
        // its delayed report run.
        setFlag(JPushHelper, "inited", false)
        setFlag(InviteDiag, "reported", true)
    }

    /**
     * setBoolean(null, ...) works only on a static field, which is where a Kotlin object such as
     * JPushHelper keeps its property.
     */
    private fun setFlag(owner: Any, name: String, value: Boolean) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, value)

    private fun launch(): Pair<MainActivity, DartExecutor> {
        // setup() takes the activity through create, start and resume, and the !! fails the test
        // at once if no cinema_engine was cached.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to FlutterEngineCache.getInstance().get("cinema_engine")!!.dartExecutor
    }

    /**
     * With a duration, the looper clock moves forward and fires delayed posts that fall within it,
     * such as the 15 s permission timeout; Duration.ZERO only runs what is already due.
     */
    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /**
     * Only ERROR-level entries count, in log order, so the diagnostic lines checked here must be
     * written with Log.e.
     */
    private fun errorLines(tag: String) =
        ShadowLog.getLogsForTag(tag).filter { it.type == Log.ERROR }.map { it.msg }

    // ---- job 28: push ----

    @Test
    fun consentFromDartStartsJPushOnceAndNotBefore() {
        val (_, dart) = launch()
        ShadowLog.clear()
        // Before consent neither the query nor initIfNeeded starts JPush, so both answer false.
        assertEquals(false, dart.callFromDart(push, "isInited", null).result)
        assertEquals(false, dart.callFromDart(push, "initIfNeeded", null).result)
        assertEquals(true, dart.callFromDart(push, "markConsented", null).result)
        // A second markConsented still answers true, and the log count below shows it adds no
        // report.
        assertEquals(true, dart.callFromDart(push, "markConsented", null).result)
        assertEquals(true, dart.callFromDart(push, "isInited", null).result)
        assertTrue(JPushHelper.isConsented(app))
        val token = dart.callFromDart(push, "getVendorToken", null)
        // The token reply must be done by the time callFromDart returns, so the handler answers it
        // synchronously.
        assertTrue(token.isDone && token.isSuccess)
        // Off Huawei/Honor and without HMS the vendor token stays null.
        assertNull(token.result)
        // One report before consent, one after the single init; the repeat call starts nothing.
        val lines = errorLines("PushDiag")
        assertEquals(2, lines.size)
        // Each report starts with the consent and init flags; the text after maker= is not
        // checked.
        assertTrue(lines[0], lines[0].startsWith("consent=false,inited=false,vendorToken=-,maker="))
        assertTrue(lines[1], lines[1].startsWith("consent=true,inited=true,vendorToken=-,maker="))
        assertTrue(lines.all { it.endsWith(",pkg=com.belnera.browser") })
    }

    // ---- job 6: InviteDiag ----

    @Test
    fun inviteDiagLogsItsLineOnceFourSecondsAfterStart() {
        // A report started by an earlier test in this JVM may still be sleeping: let it finish.
        val deadline = System.currentTimeMillis() + 6000
        // Any live thread whose stack holds an InviteDiag class, including nested ones whose names
        // share the prefix, counts as a report still running; the wait ends after 6 s at most.
        while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().keys.any { t ->
                t.stackTrace.any { it.className.startsWith(InviteDiag::class.java.name) } }) {
            Thread.sleep(100)
        }
        // The flag is cleared only after that wait, so a report still running from before cannot
        // log into this test's capture.
        setFlag(InviteDiag, "reported", false)
        launch()
        ShadowLog.clear()
        // launch() came first and report is called again here, yet exactly one line may appear, so
        // a second start must log nothing.
        InviteDiag.report(app)
        // The report thread sleeps 4 s in real time; the looper clock does not reach it.
        Thread.sleep(3000)
        // At 3 s the 4 s sleep has not ended, so no line may exist yet.
        assertEquals(emptyList<String>(), errorLines("InviteDiag"))
        val end = System.currentTimeMillis() + 4000
        // Polls every 50 ms for up to 4 s more, which is 7 s after report.
        while (errorLines("InviteDiag").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        // The extra 300 ms gives an unwanted second line time to appear before the count.
        Thread.sleep(300)
        val lines = errorLines("InviteDiag")
        assertEquals(1, lines.size)
        // status must be word characters, size and vc may be negative, and the other fields are
        // any run without whitespace.
        assertTrue(lines[0], Regex("status=\\w+,code=\\S+,detail=\\S+,apk=\\S+,size=-?\\d+,pkg=com\\.belnera\\.browser,vc=-?\\d+")
            .matches(lines[0]))
    }

    // ---- job 7: keep_alive ----

    @Test
    fun keepAliveStartRunsServiceInForegroundAndStopEndsIt() {
        val (_, dart) = launch()
        assertEquals(true, dart.callFromDart(keepAlive, "start", null).result)
        // Robolectric records the start instead of running the service, so the test builds the
        // service itself from the recorded intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(MessageKeepAliveService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(MessageKeepAliveService::class.java, started)
            .create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val notification = service.lastForegroundNotification
        assertNotNull(notification)
        // With FLAG_ONGOING_EVENT the notification cannot be swiped away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertFalse(service.isForegroundStopped)

        assertEquals(true, dart.callFromDart(keepAlive, "stop", null).result)
        // stop must stop the same component that start launched.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        controller.destroy()
        // Foreground state is checked only after destroy, and it must be gone by then.
        assertTrue(service.isForegroundStopped)
    }

    // ---- job 29: speech ----

    private fun makeRecognitionAvailable() {
        // The package and service are made up; the intent filter for
        // RecognitionService.SERVICE_INTERFACE is what makes the recognition query find a service.
        val cn = ComponentName("com.example.asr", "com.example.asr.AsrService")
        val pm = shadowOf(app.packageManager)
        pm.addServiceIfNotPresent(cn)
        pm.addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    private fun speechCalls(dart: DartExecutor) = dart.callsToDart(speech).map { it.method to it.arguments }

    private fun errorCodes(dart: DartExecutor) =
        dart.callsToDart(speech).filter { it.method == "onError" }.map { (it.arguments as Map<*, *>)["code"] }

    private fun results(text: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    // Answers the system permission dialog the way the framework does, through the activity result.
    private fun answerPermission(activity: MainActivity, result: Int) {
        // The permission request shows up as an activity started for result, and the answer is
        // matched to its intent.
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // The per-permission code decides the outcome: RESULT_OK carrying PERMISSION_DENIED is
        // still a refusal.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(RECORD_AUDIO))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        idle()
    }

    @Test
    fun speechStartWithoutPermissionAsksThroughFragmentAndStartsOnGrant() {
        makeRecognitionAvailable()
        val (activity, dart) = launch()
        // Without RECORD_AUDIO, start answers false at once and asks for the permission on the
        // main looper afterwards.
        assertEquals(false, dart.callFromDart(speech, "start", null).result)
        idle()
        // The request goes through a SpeechPermissionFragment added under this tag.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("cinema_speech_permission") is SpeechPermissionFragment)
        assertEquals(listOf(RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

        // Granting in the app shadow lets the handler's own permission check pass; the activity
        // result alone does not change it.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        answerPermission(activity, PERMISSION_GRANTED)
        val rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotNull(rec)
        // Recognition is requested for zh-CN.
        assertEquals("zh-CN", shadowOf(rec).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The answered request disarms its 15 s timeout.
        idle(Duration.ofSeconds(16))
        assertEquals(emptyList<Any?>(), errorCodes(dart))
    }

    @Test
    fun speechPermissionDeniedOnDenialAndOnTimeout() {
        makeRecognitionAvailable()
        val (activity, dart) = launch()
        dart.callFromDart(speech, "start", null)
        idle()
        // Every start without permission makes a new request; this first one is refused at once.
        answerPermission(activity, PERMISSION_DENIED)
        assertEquals(listOf("permission_denied"), errorCodes(dart))

        // No answer at all: the request ends as denied after 15 s, not before.
        dart.callFromDart(speech, "start", null)
        // At 14 s the unanswered second request has added no error yet.
        idle(Duration.ofSeconds(14))
        assertEquals(1, errorCodes(dart).size)
        // One more second reaches its 15 s timeout, which reports permission_denied just as a
        // refusal does.
        idle(Duration.ofSeconds(1))
        assertEquals(listOf("permission_denied", "permission_denied"), errorCodes(dart))
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun speechDeliversPartialResultEndAndMappedError() {
        makeRecognitionAvailable()
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val (_, dart) = launch()
        assertEquals(true, dart.callFromDart(speech, "isAvailable", null).result)
        assertEquals(true, dart.callFromDart(speech, "start", null).result)
        idle()
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Partial and final texts reach Dart trimmed, and a final result is followed by onEnd with
        // no arguments.
        rec.triggerOnPartialResults(results(" 你 "))
        rec.triggerOnResults(results(" 你好 "))
        idle()
        assertEquals(listOf("onPartial" to "你", "onResult" to "你好", "onEnd" to null), speechCalls(dart))

        assertEquals(true, dart.callFromDart(speech, "start", null).result)
        idle()
        // ERROR_NO_MATCH becomes the code no_match, and the error also ends the session with
        // onEnd.
        rec.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        assertEquals(listOf("no_match"), errorCodes(dart))
        assertEquals("onEnd", speechCalls(dart).last().first)
    }

    @Test
    fun speechStopAndCancelAnswerAndCancelDropsLateResults() {
        makeRecognitionAvailable()
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val (_, dart) = launch()
        dart.callFromDart(speech, "start", null)
        idle()
        assertEquals(true, dart.callFromDart(speech, "stop", null).result)
        assertEquals(true, dart.callFromDart(speech, "cancel", null).result)
        // A result that comes after cancel must not reach Dart, and neither stop nor cancel sends
        // anything of its own.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("迟到"))
        idle()
        assertEquals(emptyList<Pair<String, Any?>>(), speechCalls(dart))
    }

    @Test
    fun speechStartWithoutRecognizerAnswersFalseAndNotAvailable() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val (_, dart) = launch()
        // With no recognition service registered, isAvailable answers false.
        assertEquals(false, dart.callFromDart(speech, "isAvailable", null).result)
        // start answers false, then reports not_available through onError without creating a
        // recognizer.
        assertEquals(false, dart.callFromDart(speech, "start", null).result)
        idle()
        assertEquals(listOf("not_available"), errorCodes(dart))
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }
}

/*
 * Connects a Flutter method channel to Android's SpeechRecognizer for Chinese speech input. Dart
 * calls start, stop, cancel or isAvailable, and start checks availability and microphone
 * permission before creating a recognizer lazily and starting a session. Listener callbacks pass
 * through the listening flag and go back to Dart as onPartial, onResult, onError and onEnd events,
 * all posted on the main thread. A missing permission is requested through a headless fragment,
 * and the fragment callback races a 15-second timeout. The permissionPending flag lets only the
 * first of the two act, and destroy tears everything down.
 */
package com.belnera.browser

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 语音输入处理器：通过 Android 系统自带的 [SpeechRecognizer] 识别中文语音，
 * 把识别到的文字经 [MethodChannel] 回传给 Dart 层。
 *
 *   1. 识别结果、错误等事件统一投递到主线程再 invokeMethod。
 *   2. 设备不支持 [SpeechRecognizer.isRecognitionAvailable] 时直接 result.success(false)，
 *      并回传一条 not_available 错误。
 *   3. 权限请求走 [SpeechPermissionFragment]。
 *      权限弹框等待有硬超时：超时仍未拿到结果时回传 permission_denied。
 *   4. 只取第一条识别结果，并统一 trim。
 */
class SpeechRecognitionHandler(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    companion object {
        /**
         * The Dart side must open its MethodChannel with exactly this name, or calls and events
         * never meet.
         */
        const val CHANNEL_NAME = "com.belnera.browser/speech"
        private const val TAG = "SpeechRecognition"
        // 授权框是否真的弹了、用户是否没响应，Android API 都不报；用"权限请求挂起阶段"
        // 给 Dart 侧一个关闭等待态的出口，超时没回就当 denied 发一条错误。
        private const val PERMISSION_TIMEOUT_MS = 15_000L
        // 麦克风权限请求码。
        const val REQ_RECORD_AUDIO = 23041
        /**
         * The same tag is used to find a fragment for reuse and to remove it in destroy, so both
         * lookups depend on it.
         */
        private const val FRAGMENT_TAG = "cinema_speech_permission"
    }

    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    private val mainHandler = Handler(Looper.getMainLooper())

    // 识别器实例，首次启动识别时创建。
    private var recognizer: SpeechRecognizer? = null
    /**
     * Callbacks are ignored while this is false, so results that arrive after cancel are dropped.
     * onResults and onError clear it once, which gives one onEnd per session.
     */
    private var listening = false

    // 权限请求挂起标志：requestPermissionThenStart 发起请求时置 true；弹框结果回调或超时回调清回 false，
    // 两条路径任一先到另一条即废。
    private var permissionPending = false

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * The reply to start only says whether listening began now. False covers unavailable,
     * permission still pending and start failure, and the real outcome arrives later as events.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAvailable" -> result.success(isRecognitionAvailable())
            "start" -> start(result)
            "stop" -> stop(result)
            "cancel" -> cancel(result)
            else -> result.notImplemented()
        }
    }

    private fun isRecognitionAvailable(): Boolean {
        return try {
            // An exception from the platform check is treated the same as unavailable.
            SpeechRecognizer.isRecognitionAvailable(activity)
        } catch (e: Exception) {
            Log.w(TAG, "isRecognitionAvailable failed: ${e.message}")
            false
        }
    }

    private fun start(result: MethodChannel.Result) {
        // 当前设备不支持 Android 语音识别时直接回 false，让 Dart 侧走"仅手动输入"分支。
        if (!isRecognitionAvailable()) {
            result.success(false)
            // Dart receives both the false reply and an onError event with code not_available.
            emitError("not_available", "当前设备暂不支持语音输入，请手动输入")
            return
        }
        if (listening) {
            // 上一段监听还在进行：先重置一次再重新发起。
            releaseRecognizerQuietly()
        }
        if (!hasRecordPermission()) {
            // 还没麦克风权限，先触发系统 Runtime 权限弹框，结果回来后再决定是否真正启动识别。
            result.success(false)
            // Dart gets false right away. If the user then grants permission, startInternal runs
            // with no new start call, and the session shows up only through events.
            requestPermissionThenStart()
            return
        }
        val ok = startInternal()
        result.success(ok)
    }

    private fun stop(result: MethodChannel.Result) {
        try {
            // stopListening asks the recognizer to finish, so onResult or onError and then onEnd
            // can still arrive. With no active session the reply is still true.
            if (listening) recognizer?.stopListening()
            result.success(true)
        } catch (e: Exception) {
            Log.w(TAG, "stopListening failed: ${e.message}")
            result.success(false)
        }
    }

    private fun cancel(result: MethodChannel.Result) {
        // Clears listening before cancelling, so later callbacks are ignored and no onEnd is
        // emitted for the discarded session.
        releaseRecognizerQuietly()
        result.success(true)
    }

    private fun startInternal(): Boolean {
        return try {
            // The listener is attached once, when the instance is first created. The instance is
            // then reused across sessions until destroy sets it to null.
            val rec = recognizer ?: SpeechRecognizer.createSpeechRecognizer(activity).apply {
                setRecognitionListener(listener)
                recognizer = this
            }
            // Set before startListening so that any callback it triggers passes the listening
            // gate. The catch resets it if starting throws.
            listening = true
            rec.startListening(buildIntent())
            true
        } catch (e: Exception) {
            listening = false
            Log.w(TAG, "startListening failed: ${e.message}")
            emitError("start_failed", "语音识别启动失败，请重试")
            false
        }
    }

    private fun releaseRecognizerQuietly() {
        listening = false
        try {
            recognizer?.cancel()
        } catch (e: Exception) {
            Log.w(TAG, "cancel failed: ${e.message}")
        }
    }

    private fun buildIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        // 自由文本输入，使用 FREE_FORM 语言模型。
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Recognition language is fixed to Simplified Chinese whatever the device locale.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        // Partial results are what drive the onPartial events.
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // A single result is requested, and firstResult reads only index 0 in any case.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.packageName)
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}

        override fun onPartialResults(partialResults: Bundle?) {
            if (!listening) return
            val text = firstResult(partialResults)
            // Empty partials are skipped, but onResults emits the final text even when it is
            // empty.
            if (text.isNotEmpty()) emit("onPartial", text)
        }

        override fun onResults(results: Bundle?) {
            if (!listening) return
            listening = false
            // Both posts go to the same main handler, so Dart sees onResult before onEnd.
            emit("onResult", firstResult(results))
            emit("onEnd", null)
        }

        override fun onError(error: Int) {
            if (!listening) return
            listening = false
            // Dart gets the short code and the message in one onError, followed by onEnd.
            emitError(errorCode(error), errorMessage(error))
            emit("onEnd", null)
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun firstResult(bundle: Bundle?): String {
        val list = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // Example: a list whose first item is " 你好 " gives "你好". A null bundle or an empty list
        // gives "".
        return if (list.isNullOrEmpty()) "" else list[0].trim()
    }

    private fun errorCode(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "audio"
        SpeechRecognizer.ERROR_CLIENT -> "client"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission_denied"
        SpeechRecognizer.ERROR_NETWORK -> "network"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network_timeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "no_match"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
        SpeechRecognizer.ERROR_SERVER -> "server"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech_timeout"
        else -> "unknown"
    }

    private fun errorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH -> "没听清，请再说一次"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有检测到声音，请重试"
        SpeechRecognizer.ERROR_AUDIO -> "麦克风采集失败，请重试"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "未获得麦克风权限，请在系统设置中开启后重试"
        // Network, network timeout and server errors share one message but keep separate codes.
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER -> "网络异常，语音识别失败"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别繁忙，请稍后再试"
        else -> "语音识别失败，请重试"
    }

    private fun hasRecordPermission(): Boolean = try {
        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    } catch (e: Exception) {
        // A failed check counts as not granted, which sends start down the permission-request
        // path.
        false
    }

    // ---- 权限请求：走 Fragment 方案 ----

    private fun requestPermissionThenStart() {
        if (permissionPending) return  // 已有一次权限请求还没回，别叠加弹第二个框

        // Fragment 同步挂上时下一拍即弹框；降级为异步 commit 时延迟 100ms 再弹，
        // 弹框前再检查 fragment.isAdded。
        val manager = (activity as? FragmentActivity)?.supportFragmentManager ?: run {
            // 宿主不是 FragmentActivity，没法挂 Fragment，直接报错让用户手动开。
            emitError(
                "permission_denied",
                "无法申请麦克风权限，请在系统设置中开启后重试"
            )
            return
        }

        // 先复用已经挂上的 Fragment，避免重复 add。
        val fragment = (manager.findFragmentByTag(FRAGMENT_TAG) as? SpeechPermissionFragment)
            ?: SpeechPermissionFragment()

        // Decides whether the permission request waits 100 ms for a delayed attach or runs on the
        // next main-thread turn.
        var addedAsync = false
        if (!fragment.isAdded) {
            try {
                // commitNow attaches the fragment at once, so isAdded is already true when the
                // posted request runs.
                manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss()
            } catch (e: Exception) {
                // 同步提交失败时降级成异步 commitAllowingStateLoss，真正 attach 要晚一些，
                // 所以后面的弹框会延迟一拍。
                Log.w(TAG, "add permission fragment (now) failed: ${e.message}")
                try {
                    // If this also fails, addedAsync stays false. The request is then posted at
                    // once, finds the fragment not added, and reports permission_denied.
                    manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss()
                    addedAsync = true
                } catch (e2: Exception) {
                    Log.w(TAG, "add permission fragment failed: ${e2.message}")
                }
            }
        }

        // Set before the callback and posts exist so that the request runnable, the timeout and
        // the callback all see a pending request.
        permissionPending = true
        // The fragment may be reused, and each request installs a fresh callback on it.
        fragment.setOnPermissionResult { granted ->
            if (!permissionPending) return@setOnPermissionResult  // 已被超时兜底过了
            permissionPending = false
            // Cancels the pending timeout so that it cannot report a second outcome.
            mainHandler.removeCallbacks(permissionTimeoutTask)
            if (granted) startInternal() else emitError(
                "permission_denied",
                "未获得麦克风权限，请在系统设置中开启后重试"
            )
        }

        val request = Runnable { requestPermissionViaFragment(fragment) }
        if (addedAsync) {
            mainHandler.postDelayed(request, 100L)
        } else {
            mainHandler.post(request)
        }
    }

    private fun requestPermissionViaFragment(fragment: SpeechPermissionFragment) {
        // Returns if destroy has already cleared the pending state.
        if (!permissionPending) return  // 弹框前就已被处理过了
        if (!fragment.isAdded) {
            // Fragment 没能挂上，当前上下文没法弹授权框，直接给 denied。
            permissionPending = false
            emitError(
                "permission_denied",
                "无法申请麦克风权限，请在系统设置中开启后重试"
            )
            return
        }
        try {
            fragment.requestPermissions(
                arrayOf(android.Manifest.permission.RECORD_AUDIO),
                REQ_RECORD_AUDIO
            )
        } catch (e: Exception) {
            permissionPending = false
            Log.w(TAG, "requestPermissions failed: ${e.message}")
            emitError("permission_denied", "无法申请麦克风权限，请在系统设置中开启后重试")
            return
        }
        // The timeout is armed only after the request was issued. If the dialog never answers,
        // Dart gets an outcome after 15,000 ms.
        mainHandler.postDelayed(permissionTimeoutTask, PERMISSION_TIMEOUT_MS)
    }

    // 超时兜底：权限回调迟迟未到时结束等待状态。
    private val permissionTimeoutTask = Runnable {
        // Whichever of timeout and fragment callback runs first clears the flag, and the other
        // then returns.
        if (!permissionPending) return@Runnable
        permissionPending = false
        // 超时时若已获得权限，仍然启动识别。
        if (hasRecordPermission()) {
            startInternal()
        } else {
            emitError("permission_denied", "未获得麦克风权限，请在系统设置中开启后重试")
        }
    }

    // ---- 事件回传统一出口，所有 MethodChannel invoke 都在主线程 ----

    private fun emit(method: String, args: Any?) {
        // Posting keeps every invokeMethod on the main thread and delivers events in the order
        // they were emitted.
        mainHandler.post {
            try {
                channel.invokeMethod(method, args)
            } catch (e: Exception) {
                Log.w(TAG, "emit $method failed: ${e.message}")
            }
        }
    }

    private fun emitError(code: String, message: String) {
        // The payload is a map with the keys code and message, which the Dart onError handler
        // reads.
        emit("onError", mapOf("code" to code, "message" to message))
    }

    /** 释放 SpeechRecognizer 资源、卸载 MethodCall 接收、卸载授权 Fragment。 */
    fun destroy() {
        try {
            // Detaches the handler first so no new Dart call can start a session during teardown.
            channel.setMethodCallHandler(null)
        } catch (_: Exception) {
        }
        // Drops everything still queued, including unsent events, the pending timeout and any
        // permission request not yet run.
        mainHandler.removeCallbacksAndMessages(null)
        releaseRecognizerQuietly()
        try {
            recognizer?.destroy()
        } catch (_: Exception) {
        }
        // With the instance null, a later startInternal would create and wire up a new recognizer.
        recognizer = null
        // Clearing this makes any late fragment callback or timeout return without acting.
        permissionPending = false
        try {
            val manager = (activity as? FragmentActivity)?.supportFragmentManager
            val fragment = manager?.findFragmentByTag(FRAGMENT_TAG)
            if (fragment != null) {
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            Log.w(TAG, "remove permission fragment failed: ${e.message}")
        }
    }
}

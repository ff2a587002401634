/*
 * Bridges Flutter method calls to Android sharing: system share intents, app launch and install
 * checks, WeChat messages built with the WeChat Open SDK, and Douyin share requests. onMethodCall
 * reads arguments with empty defaults and hands them to one private handler. Each handler answers
 * with a map from ok() or err() holding success, code and, on failure, a message. Every handler
 * but isAppInstalled needs activity to be set and returns code -1 without it. Results that arrive
 * later go to Dart through emit and the static eventSink, which is set only while Dart listens on
 * the event channel.
 */
package com.belnera.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.ShareToContact
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

/**
 * 分享 Flutter 插件（Android）。
 *
 * 通道：
 * - MethodChannel `com.belnera.browser/share`：isAppInstalled / launchApp / shareSystemText /
 *   shareSystemImage / shareWechatWeb(Image) / shareDouyinImages / shareDouyinContact
 * - EventChannel `com.belnera.browser/share_events`：分享结果回流
 */
class SharePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Kept so onDetachedFromEngine can remove the handler it installed.
     */
    private var channel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    /** 需绑定 Activity 后才能起系统分享 / 微信 / 抖音调用 */
    var activity: Activity? = null

    /**
     * Cached WeChat API object, reused while calls keep passing the same AppID held in
     * wechatAppId.
     */
    private var wechatApi: IWXAPI? = null
    private var wechatAppId: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The plugin itself handles every call on this channel, so onMethodCall must cover each
        // method name Dart sends.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
        eventChannel = EventChannel(binding.binaryMessenger, EVENTS).also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink?) {
                    // eventSink lives in the companion, so emit can reach the current listener
                    // without a plugin instance.
                    eventSink = sink
                }
                override fun onCancel(args: Any?) {
                    eventSink = null
                }
            })
        }
    }

    /**
     * Only the channels and sink are cleared here; activity and the cached WeChat API keep their
     * values.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        eventSink = null
    }

    /**
     * A missing argument becomes an empty string, 0 or an empty list, so handlers test emptiness
     * instead of null.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isAppInstalled" -> {
                val pkg = call.argument<String>("pkg") ?: ""
                result.success(isInstalled(pkg))
            }
            "shareSystemText" -> {
                val text = call.argument<String>("text") ?: ""
                val pkg = call.argument<String>("package") ?: ""
                result.success(systemText(text, pkg))
            }
            "shareSystemImage" -> {
                val path = call.argument<String>("imagePath") ?: ""
                val text = call.argument<String>("text") ?: ""
                val pkg = call.argument<String>("package") ?: ""
                result.success(systemImage(path, text, pkg))
            }
            "launchApp" -> {
                val pkg = call.argument<String>("pkg") ?: ""
                result.success(launchApp(pkg))
            }
            "shareWechatWeb" -> {
                val appId = call.argument<String>("appId") ?: ""
                val url = call.argument<String>("url") ?: ""
                val title = call.argument<String>("title") ?: ""
                val desc = call.argument<String>("description") ?: ""
                val thumb = call.argument<String>("thumbPath") ?: ""
                // An absent scene falls back to 0 and is passed to the request unchanged.
                val scene = call.argument<Int>("scene") ?: 0
                result.success(wechatWeb(appId, url, title, desc, thumb, scene))
            }
            "shareWechatImage" -> {
                val appId = call.argument<String>("appId") ?: ""
                val path = call.argument<String>("imagePath") ?: ""
                val scene = call.argument<Int>("scene") ?: 0
                result.success(wechatImage(appId, path, scene))
            }
            "shareDouyinImages" -> {
                // Missing lists arrive as empty, so douyinImages reports 20002 instead of failing
                // on null.
                val paths = call.argument<List<String>>("imagePaths") ?: emptyList()
                val hashtags = call.argument<List<String>>("hashtags") ?: emptyList()
                val state = call.argument<String>("state") ?: ""
                result.success(douyinImages(paths, hashtags, state))
            }
            "shareDouyinContact" -> {
                val path = call.argument<String>("imagePath") ?: ""
                result.success(douyinContact(path))
            }
            else -> result.notImplemented()
        }
    }

    // ===== 微信 =====

    private fun wxApi(appId: String): IWXAPI? {
        // Without an Activity no API is built, and callers report -1.
        val act = activity ?: return null
        // A new API is built only when none exists or the AppID changed. With "A" cached, a call
        // with "" enters this branch and returns null, not the cached API.
        if (wechatApi == null || wechatAppId != appId) {
            if (appId.isEmpty()) return null
            wechatApi = WXAPIFactory.createWXAPI(act, appId, true).also {
                val registered = it.registerApp(appId)
                // The AppID is stored in preferences whatever registerApp returned; the result is
                // only logged.
                saveWxAppId(act, appId)
                Log.d(TAG, "wechat registerApp ok=$registered")
                wechatAppId = appId
            }
        }
        return wechatApi
    }

    private fun wechatWeb(
        appId: String,
        url: String,
        title: String,
        description: String,
        thumbPath: String,
        scene: Int,
    ): Map<String, Any> {
        val api = wxApi(appId) ?: return err(-1, "微信未初始化（缺少 AppID 或 Activity）")
        val obj = WXWebpageObject().apply { webpageUrl = url }
        val msg = WXMediaMessage(obj).apply {
            this.title = title
            this.description = description
            // Without a thumbnail path thumbData stays unset; if compressThumb fails it is set to
            // null.
            if (thumbPath.isNotEmpty()) thumbData = compressThumb(thumbPath)
        }
        val req = SendMessageToWX.Req().apply {
            // The prefix plus the current time gives each request its own transaction tag ("img"
            // for images).
            transaction = "web" + System.currentTimeMillis()
            message = msg
            this.scene = scene
        }
        return if (api.sendReq(req)) ok() else err(-3, "调起微信失败（请确认 AppID/签名/包名一致）")
    }

    private fun wechatImage(appId: String, imagePath: String, scene: Int): Map<String, Any> {
        val api = wxApi(appId) ?: return err(-1, "微信未初始化（缺少 AppID 或 Activity）")
        val file = File(imagePath)
        if (!file.exists()) return err(-5, "图片不存在：$imagePath")
        // 1280 caps the longest side of the sampled bitmap; see compressImage for how the
        // power-of-two sampling is picked.
        val bytes = compressImage(file, 1280) ?: return err(-5, "图片解析失败")
        val obj = WXImageObject().apply { imageData = bytes }
        val msg = WXMediaMessage().apply {
            mediaObject = obj
            // The thumbnail is cut from the same file, separately from the full image bytes.
            thumbData = compressThumb(imagePath)
        }
        val req = SendMessageToWX.Req().apply {
            transaction = "img" + System.currentTimeMillis()
            message = msg
            this.scene = scene
        }
        return if (api.sendReq(req)) ok() else err(-3, "调起微信失败（请确认 AppID/签名/包名一致）")
    }

    // ===== 抖音 =====

    private fun douyinApi(): DouYinOpenApi? {
        // Any exception from the SDK factory is logged and turned into null, so callers report -1
        // the same way as a missing Activity.
        return runCatching {
            activity?.let { DouYinOpenApiFactory.create(it) }
        }.onFailure { Log.w(TAG, "douyin api create failed: ${it.message}") }
            .getOrNull()
    }

    private fun douyinImages(
        paths: List<String>,
        hashtags: List<String>,
        state: String,
    ): Map<String, Any> {
        val api = douyinApi() ?: return err(-1, "抖音 SDK 未初始化")
        // The SDK check comes first, so without an Activity an empty list still yields -1, not
        // 20002.
        if (paths.isEmpty()) return err(20002, "缺少图片")
        // 以 FileProvider 的 content URI 形式传给抖音。
        val uris = ArrayList<String>()
        // The loop stops at the first missing file and names that path; no share is sent for a
        // partly valid list.
        for (p in paths) {
            val file = File(p)
            if (!file.exists()) return err(20010, "图片不存在：$p")
            uris.add(contentUri(file))
        }
        val image = ImageObject().apply {
            mImagePaths = uris
        }
        val content = MediaContent().apply { mMediaObject = image }
        val req = Share.Request().apply {
            mMediaContent = content
            // Hashtags and state are set only when non-empty, so their defaults are left alone
            // otherwise.
            if (hashtags.isNotEmpty()) mHashTagList = ArrayList(hashtags)
            if (state.isNotEmpty()) mState = state
        }
        // The return value of share is not examined; only a thrown exception turns into code -3.
        return runCatching { api.share(req); ok() }
            .getOrElse { err(-3, "调起抖音失败：${it.message}") }
    }

    private fun douyinContact(imagePath: String): Map<String, Any> {
        val api = douyinApi() ?: return err(-1, "抖音 SDK 未初始化")
        val file = File(imagePath)
        if (!file.exists()) return err(20010, "图片不存在")
        val image = ImageObject().apply { mImagePaths = arrayListOf(contentUri(file)) }
        val content = MediaContent().apply { mMediaObject = image }
        val req = ShareToContact.Request().apply { mMediaContent = content }
        return runCatching {
            // supported is false both when the installed version lacks contact sharing and when
            // shareToContacts itself returns false; both map to the same -3 message.
            if (api.isAppSupportShareToContacts()) {
                api.shareToContacts(req)
            } else false
        }.fold(
            onSuccess = { supported ->
                if (supported) ok() else err(-3, "当前抖音版本不支持私信分享")
            },
            onFailure = { err(-3, "调起抖音失败：${it.message}") },
        )
    }

    // ===== 系统 =====

    private fun systemImage(path: String, text: String, pkg: String): Map<String, Any> {
        val act = activity ?: return err(-1, "Activity 未就绪")
        val file = File(path)
        if (!file.exists()) return err(-5, "图片不存在：$path")
        // contentUri returns a string, so it is parsed back into a Uri for EXTRA_STREAM and the
        // grant.
        val uri = contentUri(file).let { Uri.parse(it) }
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The MIME type is always image/png, whatever the file's real format.
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (text.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A package is pinned only when it is installed; otherwise the intent stays open for
            // any receiver.
            if (pkg.isNotEmpty() && isInstalled(pkg)) setPackage(pkg)
        }
        // FileProvider 的读权限要手动 grantUriPermission，否则目标 App 收不到文件。
        // 给所有匹配的候选包都授权。
        grantUriPermission(intent, uri)
        return runCatching { act.startActivity(pickIntent(act, intent, pkg)); ok() }
            .getOrElse { err(-3, "调起系统分享失败：${it.message}") }
    }

    private fun systemText(text: String, pkg: String): Map<String, Any> {
        val act = activity ?: return err(-1, "Activity 未就绪")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            // As with images, an unknown or missing package leaves the intent unpinned, and
            // pickIntent decides on a chooser.
            if (pkg.isNotEmpty() && isInstalled(pkg)) setPackage(pkg)
        }
        return runCatching { act.startActivity(pickIntent(act, intent, pkg)); ok() }
            .getOrElse { err(-3, "调起系统分享失败：${it.message}") }
    }

    private fun pickIntent(act: Activity, intent: Intent, pkg: String): Intent {
        // 指定包但设备上解析不到接收方时，回退到 chooser，给用户选的机会。
        if (pkg.isEmpty()) return Intent.createChooser(intent, "分享到")
        // An exception from the package manager counts as not resolvable, which also leads to the
        // chooser.
        val ok = runCatching { act.packageManager.resolveActivity(intent, 0) != null }
            .getOrDefault(false)
        return if (ok) intent else Intent.createChooser(intent, "分享到")
    }

    // ===== helpers =====

    private fun launchApp(pkg: String): Map<String, Any> {
        val act = activity ?: return err(-1, "Activity 未就绪")
        if (pkg.isEmpty()) return err(-2, "包名为空")
        // A null launch intent and a thrown exception both end as -3.
        val intent = runCatching { act.packageManager.getLaunchIntentForPackage(pkg) }
            .getOrNull() ?: return err(-3, "未安装该应用或无法唤起")
        // NEW_TASK makes the target app start in its own task rather than on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { act.startActivity(intent); ok() }
            .getOrElse { err(-4, "唤起失败：${it.message}") }
    }

    /**
     * getPackageInfo throws for unknown packages, which runCatching turns into false; a null
     * activity also gives false.
     */
    private fun isInstalled(pkg: String): Boolean {
        if (pkg.isEmpty()) return false
        return runCatching {
            activity?.packageManager?.getPackageInfo(pkg, 0) != null
        }.getOrDefault(false)
    }

    /**
     * The authority is this app's package name plus AUTHORITY_SUFFIX, which has to match a
     * declared FileProvider, and the file has to lie in a path it shares or getUriForFile throws.
     * Without an Activity the plain absolute path is returned.
     */
    private fun contentUri(file: File): String {
        val act = activity ?: return file.absolutePath
        return FileProvider.getUriForFile(
            act, act.packageName + AUTHORITY_SUFFIX, file,
        ).toString()
    }

    /**
     * Every activity that resolves the intent gets read access; once setPackage is set, the query
     * returns only that package's activities.
     */
    private fun grantUriPermission(intent: Intent, uri: Uri) {
        val act = activity ?: return
        act.packageManager.queryIntentActivities(intent, 0).forEach { info ->
            act.grantUriPermission(
                info.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    /**
     * The image is cropped to 120×120, then JPEG quality steps 85, 65, 45, 25 until it fits in 32
     * KB. Example: 40 KB at 85, 34 KB at 65, 30 KB at 45 stops there. At 25 the bytes are kept
     * even if still larger, and a decode failure gives null.
     */
    private fun compressThumb(path: String): ByteArray? {
        return runCatching {
            val src = BitmapFactory.decodeFile(path) ?: return null
            val scaled = ThumbnailUtils.extractThumbnail(src, 120, 120)
            var q = 85
            var bytes: ByteArray
            while (true) {
                val baos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, q, baos)
                bytes = baos.toByteArray()
                if (bytes.size <= 32 * 1024 || q <= 25) break
                q -= 20
            }
            bytes
        }.getOrNull()
    }

    /**
     * The first decode reads only the size. ratio doubles while the longest side divided by it
     * exceeds maxSide. For 4000×3000 and 1280: 4000 > 1280, 2000 > 1280, 1000 stops, so ratio is 4
     * and the bitmap is about 1000×750. An unreadable file leaves the loop at 1 and the real
     * decode returns null.
     */
    private fun compressImage(file: File, maxSide: Int): ByteArray? {
        return runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)
            var ratio = 1
            while (max(opts.outWidth, opts.outHeight) / ratio > maxSide) ratio *= 2
            val bmp = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
                inSampleSize = ratio
            }) ?: return null
            val baos = ByteArrayOutputStream()
            val ok = bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            var bytes = baos.toByteArray()
            // 压缩失败或超过 10MB 时降低质量重压。
            if (!ok || bytes.size > 10 * 1024 * 1024) {
                baos.reset()
                // The quality-70 result is returned whatever its size; there is no third attempt.
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos)
                bytes = baos.toByteArray()
            }
            bytes
        }.getOrNull()
    }

    /**
     * Code 0 means success here, matching emit, which derives success from code == 0.
     */
    private fun ok(): Map<String, Any> = mapOf("success" to true, "code" to 0)
    private fun err(code: Int, message: String): Map<String, Any> =
        mapOf("success" to false, "code" to code, "message" to message)

    /**
     * Static members can be used without a plugin instance, so other classes can call emit and the
     * AppID helpers directly.
     */
    companion object {
        private const val TAG = "SharePlugin"
        const val CHANNEL = "com.belnera.browser/share"
        const val EVENTS = "com.belnera.browser/share_events"
        const val AUTHORITY_SUFFIX = ".sharefileprovider"

        /** EventChannel sink；由 `emit(...)` 推送分享结果。 */
        @Volatile var eventSink: EventChannel.EventSink? = null

        // Does nothing while no Dart listener is attached; an exception from the sink is logged
        // and swallowed.
        fun emit(platform: String, code: Int, message: String?) {
            try {
                eventSink?.success(mapOf(
                    "platform" to platform,
                    "success" to (code == 0),
                    "code" to code,
                    "message" to message,
                ))
            } catch (e: Exception) {
                Log.w(TAG, "emit failed: ${e.message}")
            }
        }

        // 微信 AppID 持久化。
        private const val PREFS = "share_prefs"
        // One string preference in the private share_prefs file holds the last registered WeChat
        // AppID.
        private const val KEY_WX_APP_ID = "wx_app_id"

        // Empty IDs are ignored so a stored ID is never overwritten with "". apply writes
        // asynchronously.
        fun saveWxAppId(ctx: Context, id: String) {
            if (id.isEmpty()) return
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_WX_APP_ID, id).apply()
        }
        // Returns "" when no ID has been stored.
        fun loadWxAppId(ctx: Context): String =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_WX_APP_ID, "") ?: ""
    }
}

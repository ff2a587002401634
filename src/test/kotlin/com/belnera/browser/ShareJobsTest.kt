/*
 * Robolectric tests call MainActivity's share, douyin_auth and baichuan_auth channels as Dart
 * would. They check the intents started, the result maps returned and the events on share_events,
 * douyin_auth_events and baichuan_auth_events. Fake target apps are installed through the package
 * manager shadow. Reply intents are built by hand and passed to WXEntryActivity,
 * DouYinEntryActivity and BaichuanAuthActivity, which relay them to the listening events. setUp
 * resets BaichuanAuthPlugin's SDK flag and FileProvider's static root cache, launches a fresh
 * activity and drops the intents recorded during launch, so started() sees only what each test
 * causes.
 */
package com.belnera.browser

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.belnera.browser.douyinapi.DouYinEntryActivity
import com.belnera.browser.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.dart.DartReply
import java.io.File
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: DartExecutor

    @Before
    fun setUp() {
        FlutterEngineCache.getInstance().clear()
        // The flag is process-wide, so each test starts with the SDK not yet initialised.
        BaichuanAuthPlugin.isSdkInit = false
        // FileProvider caches its roots statically, from the first test's (temporary) files dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = FlutterEngineCache.getInstance().get("cinema_engine")!!.dartExecutor
        // Launch itself may record started activities, and clearing them keeps started() to the
        // test's own calls.
        shadowOf(activity.application).clearNextStartedActivities()
    }

    private fun call(ch: String, method: String, args: Any? = null): DartReply {
        val reply = dart.callFromDart("com.belnera.browser/$ch", method, args)
        // Some handlers answer from a worker thread and the main looper.
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, draining the main looper each round so that answers posted there
        // from a worker thread are delivered.
        while (!reply.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Every call must end as a success; handler failures come back as codes inside the result
        // map instead.
        assertTrue("$method: $reply", reply.isSuccess)
        return reply
    }

    /**
     * Events sent on the channel collect, in order, into the returned list.
     */
    private fun listen(ch: String) = dart.listenFromDart("com.belnera.browser/$ch", null)

    /**
     * Without an action only the package is installed, which is enough for installed checks. With
     * one, it also gets an Entry activity whose filter makes implicit intents for that action
     * resolve.
     */
    private fun installApp(pkg: String, action: String? = null, type: String? = null, category: String? = null) {
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        if (action == null) return
        val cn = ComponentName(pkg, "$pkg.Entry")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(action).apply {
            // Implicit startActivity only matches filters with CATEGORY_DEFAULT, so it is always
            // added.
            addCategory(Intent.CATEGORY_DEFAULT)
            category?.let { addCategory(it) }
            type?.let { addDataType(it) }
        })
    }

    /**
     * The !! fails the test when nothing was started.
     */
    private fun started(): Intent = shadowOf(activity.application).nextStartedActivity!!

    private fun image(name: String = "a.png") =
        File(activity.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }.absolutePath

    /**
     * The success map that share handlers answer, with code 0 unless given.
     */
    private fun ok(code: Int = 0) = mapOf("success" to true, "code" to code)

    // ---- 23 share ----

    @Test
    fun shareSystemImage_toGivenPackage_sendsGrantedFileProviderUri() {
        installApp("com.example.chat", Intent.ACTION_SEND, "image/*")
        val reply = call("share", "shareSystemImage",
            mapOf("imagePath" to image(), "text" to "hi", "package" to "com.example.chat"))
        assertEquals(ok(), reply.result)
        val sent = started()
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.example.chat", sent.`package`)
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The image goes as a content URI from the .sharefileprovider authority, and the read
        // grant lets the target open it.
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals(activity.packageName + ".sharefileprovider", uri.authority)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun share_textToChooser_missingImage_launchApp() {
        // com.absent is not installed, so the text share falls back to a system chooser with an
        // unaddressed inner intent, and still answers success.
        assertEquals(ok(), call("share", "shareSystemText", mapOf("text" to "t", "package" to "com.absent")).result)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("t", inner.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(inner.`package`)

        // A path with no file answers code -5 in the map instead of failing the call.
        val missing = call("share", "shareSystemImage", mapOf("imagePath" to "/nope.png")).result as Map<*, *>
        assertEquals(-5, missing["code"])

        // launchApp answers -3 for a package that is not installed.
        assertEquals(-3, (call("share", "launchApp", mapOf("pkg" to "com.absent")).result as Map<*, *>)["code"])
        // A MAIN/LAUNCHER filter gives the package a launch intent, which launchApp starts with
        // FLAG_ACTIVITY_NEW_TASK.
        installApp("com.example.game", Intent.ACTION_MAIN, category = Intent.CATEGORY_LAUNCHER)
        assertEquals(true, call("share", "isAppInstalled", mapOf("pkg" to "com.example.game")).result)
        assertEquals(ok(), call("share", "launchApp", mapOf("pkg" to "com.example.game")).result)
        val launch = started()
        assertEquals("com.example.game", launch.component?.packageName)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    // ---- 24 WeChat ----

    @Test
    fun wechat_keepsAppIdForEntry_andEntryRelaysReply() {
        val noId = call("share", "shareWechatWeb", mapOf("url" to "https://x.example")).result as Map<*, *>
        // With no appId the web share answers -1.
        assertEquals(-1, noId["code"])
        // WeChat is not installed: the real SDK refuses to send.
        val web = call("share", "shareWechatWeb",
            mapOf("appId" to "wx123", "url" to "https://x.example", "title" to "T")).result as Map<*, *>
        assertEquals(-3, web["code"])
        // The appId is stored even though the share failed, so that WXEntryActivity can use it
        // later.
        assertEquals("wx123", SharePlugin.loadWxAppId(activity))

        // Listening starts before the entry page is built, because the page sends its event during
        // setup.
        val events = listen("share_events")
        // errCode -2 and errStr cancel must come through unchanged in the event, with success
        // false.
        val resp = SendMessageToWX.Resp().apply { errCode = -2; errStr = "cancel"; transaction = "web1" }
        val content = "weixin://sendresp"
        val sdk = 638058496
        val reply = Intent(activity, WXEntryActivity::class.java).apply {
            putExtras(Bundle().also { resp.toBundle(it) })
            putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            putExtra("_mmessage_content", content)
            putExtra("_mmessage_sdkVersion", sdk)
            putExtra("_mmessage_appPackage", "com.tencent.mm")
            // The checksum value is computed from the same content, sdk and package as the extras
            // above, so all of them must change together.
            putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdk, "com.tencent.mm"))
        }
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, reply).setup().get()
        assertEquals(
            listOf(mapOf("platform" to "wechat", "success" to false, "code" to -2, "message" to "cancel")),
            events.toList())
        // The entry page finishes once it has relayed the reply.
        assertTrue(entry.isFinishing)
    }

    // ---- 25 Douyin share ----

    private fun douyinReply(request: Intent, vararg extras: Pair<String, Any?>): Intent {
        // The reply is addressed to the caller package and entry class that the request carried,
        // so it opens whatever entry the request named.
        val reply = Intent().setClassName(
            request.getStringExtra("douyin_open.caller_package")!!,
            request.getStringExtra("douyin_open.caller_entry")!!)
        // Ints go in as int extras and everything else as String, each under the douyin_open.
        // prefix.
        for ((k, v) in extras) when (v) {
            is Int -> reply.putExtra("douyin_open.$k", v)
            else -> reply.putExtra("douyin_open.$k", v as String?)
        }
        return reply
    }

    private fun entry(reply: Intent) = Robolectric.buildActivity(DouYinEntryActivity::class.java, reply).setup().get()

    @Test
    fun douyinImageShare_sendsToDouyin_andEntryRelaysReply() {
        // The SHARE-action filter makes the share request resolve to the fake
        // com.ss.android.ugc.aweme install.
        installApp("com.ss.android.ugc.aweme", "douyin_open.action.SHARE")
        val events = listen("share_events")
        val reply = call("share", "shareDouyinImages",
            mapOf("imagePaths" to listOf(image()), "hashtags" to listOf("drama"), "state" to "s9"))
        assertEquals(ok(), reply.result)
        val req = started()
        assertEquals("com.ss.android.ugc.aweme", req.`package`)
        // Image paths are passed as content URI strings from the share file provider.
        val uri = Uri.parse(req.getStringArrayListExtra("douyin_open.image_paths")!!.single())
        assertEquals(activity.packageName + ".sharefileprovider", uri.authority)
        assertEquals(listOf("drama"), req.getStringArrayListExtra("douyin_open.hashtags"))

        // A reply of type 4 with error_code 0 is relayed as a successful share event with code 0.
        val page = entry(douyinReply(req, "type" to 4, "error_code" to 0))
        assertEquals(listOf(mapOf("platform" to "douyin", "success" to true, "code" to 0, "message" to "")),
            events.toList())
        assertTrue(page.isFinishing)
    }

    @Test
    fun douyinContactUnsupported_andBadReplyIntentEndsBothFlows() {
        installApp("com.ss.android.ugc.aweme", "douyin_open.action.SHARE")
        // The contact share answers -3 and starts nothing, even though the target is installed.
        val contact = call("share", "shareDouyinContact", mapOf("imagePath" to image())).result as Map<*, *>
        assertEquals(-3, contact["code"])
        assertNull(shadowOf(activity.application).nextStartedActivity)

        val share = listen("share_events")
        val auth = listen("douyin_auth_events")
        // An entry intent with no douyin_open extras cannot be read, so it fails both flows, with
        // one -1 event on each channel.
        entry(Intent(activity, DouYinEntryActivity::class.java))
        assertEquals(-1, (share.single() as Map<*, *>)["code"])
        assertEquals(-1, (auth.single() as Map<*, *>)["code"])
    }

    // ---- 26 Douyin sign-in ----

    @Test
    fun douyinAuthorize_launchesDouyin_andResultReachesAuthEvents() {
        installApp("com.ss.android.ugc.aweme", "douyin_open.action.AUTHORIZE")
        val events = listen("douyin_auth_events")
        // Without an AUTHORIZE-action filter on the installed package, authorize could not launch.
        val reply = call("douyin_auth", "authorize", mapOf("scope" to "user_info", "state" to "s1", "clientKey" to "ck"))
        assertEquals(mapOf("success" to true, "launched" to true, "code" to 0), reply.result)
        val req = started()
        assertEquals("ck", req.getStringExtra("douyin_open.client_key"))
        // caller_entry names DouYinEntryActivity under the app's own package, which is where
        // douyinReply sends the answer.
        assertEquals(activity.packageName + ".douyinapi.DouYinEntryActivity",
            req.getStringExtra("douyin_open.caller_entry"))

        // A type 2 reply appears on douyin_auth_events with auth_code as authCode, the same state
        // and a null message.
        entry(douyinReply(req, "type" to 2, "error_code" to 0, "auth_code" to "ac1", "state" to "s1"))
        assertEquals(listOf(mapOf("success" to true, "code" to 0, "authCode" to "ac1", "state" to "s1", "message" to null)),
            events.toList())
    }

    @Test
    fun douyinAuthorize_codesWithoutDouyinOrSupport() {
        fun code() = (call("douyin_auth", "authorize", mapOf("state" to "s")).result as Map<*, *>)["code"]
        assertEquals(false, call("douyin_auth", "isDouyinInstalled").result)
        // With the package not installed, authorize answers 20001.
        assertEquals(20001, code())
        installApp("com.ss.android.ugc.aweme")
        assertEquals(true, call("douyin_auth", "isAppInstalled", mapOf("packageName" to "com.ss.android.ugc.aweme")).result)
        // Installed but with no AUTHORIZE filter, authorization counts as unsupported, so
        // authorize answers 20003 and launches nothing.
        assertEquals(false, call("douyin_auth", "isSupportAuthorization").result)
        assertEquals(20003, code())
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    // ---- 27 Taobao ----

    private fun authPage(intent: Intent) = Robolectric.buildActivity(BaichuanAuthActivity::class.java, intent).setup().get()

    /**
     * Calls the page's WebViewClient directly with a page start for the url, as a redirect would,
     * then runs the work it posts.
     */
    private fun redirect(page: BaichuanAuthActivity, url: String) {
        val wv = shadowOf(page).contentView as WebView
        shadowOf(wv).webViewClient.onPageStarted(wv, url, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun baichuanLogin_opensAuthPage_andTokenReachesEvents() {
        val events = listen("baichuan_auth_events")
        val url = "https://auth.example/authorize?response_type=token&redirect_uri=https%3A%2F%2Fcb.example%2Fdone"
        assertEquals(mapOf("launched" to true, "viaTopAuth" to true), call("baichuan_auth", "login", mapOf("url" to url)).result)
        val started = started()
        assertEquals(BaichuanAuthActivity::class.java.name, started.component?.className)
        val page = authPage(started)
        assertEquals(url, shadowOf(shadowOf(page).contentView as WebView).lastLoadedUrl)

        // The token arrives in the URL fragment, and its access_token is reported as sid with
        // success true.
        redirect(page, "https://cb.example/done#access_token=tok123&token_type=Bearer")
        assertEquals(true, (events.single() as Map<*, *>)["success"])
        assertEquals("tok123", (events.single() as Map<*, *>)["sid"])
        assertTrue(page.isFinishing)
    }

    @Test
    fun baichuanAuthPage_errorRedirect_back_andNoLinkFail() {
        val events = listen("baichuan_auth_events")
        // The same intent builds two separate pages: one gets an error redirect and the other the
        // back button.
        val withUrl = Intent(activity, BaichuanAuthActivity::class.java).putExtra("auth_url", "https://auth.example/a")
        // error_description is form-encoded, and the message must contain its decoded text, user
        // denied.
        redirect(authPage(withUrl), "https://cb.example/done?error=access_denied&error_description=user+denied")
        @Suppress("DEPRECATION") authPage(withUrl).onBackPressed()
        // Without auth_url, the page finishes by itself once the looper runs and still sends a
        // failure event.
        val noLink = authPage(Intent(activity, BaichuanAuthActivity::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(noLink.isFinishing)
        val msgs = events.map { it as Map<*, *> }
        // Three failures in order: the error redirect, the back press and the missing link.
        assertEquals(listOf(false, false, false), msgs.map { it["success"] })
        assertTrue(msgs[0]["message"].toString().contains("user denied"))
        assertEquals("用户取消授权", msgs[1]["message"])
        assertEquals(3, msgs.size)
    }

    @Test
    fun taobaoDeeplinkAndOpenTaobao_buildTaobaoIntents() {
        // A scheme-relative url gets https: before being encoded into the h5Url of a tbopen link.
        val reply = call("baichuan_auth", "openTaobaoDeeplink", mapOf("url" to "//item.example/i?id=1"))
        assertEquals(mapOf("ok" to true, "message" to ""), reply.result)
        assertEquals("tbopen://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5&source=alimama&h5Url=" +
            URLEncoder.encode("https://item.example/i?id=1", "UTF-8"), started().dataString)

        // openTaobao answers a plain true and puts the encoded url into an alitaobao link.
        assertEquals(true, call("baichuan_auth", "openTaobao", mapOf("url" to "https://item.example/p")).result)
        assertEquals("alitaobao://m.taobao.com/tbopen/index.html?h5Url=https%3A%2F%2Fitem.example%2Fp",
            started().dataString)
        assertEquals(mapOf("ok" to false, "message" to ""),
            call("baichuan_auth", "openTaobaoDeeplink", mapOf("url" to " ")).result)
    }

    @Test
    fun taobaoTrade_initsSdk_opensInTaobaoApp_answersOnce() {
        // Before any trade call isAvailable is false; after the first trade has initialised the
        // SDK it is true.
        assertEquals(false, call("baichuan_auth", "isAvailable").result)
        installApp("com.taobao.taobao")
        assertEquals(true, call("baichuan_auth", "isTaobaoInstalled").result)
        // The url is trimmed and opened as an ACTION_VIEW intent addressed to com.taobao.taobao.
        val reply = call("baichuan_auth", "openTaobaoTrade", mapOf("url" to " https://item.example/t?id=9 "))
        // This extra idle lets work posted by the trade callback finish before the result and the
        // started intents are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("ok" to true, "message" to ""), reply.result)
        val opened = started()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("com.taobao.taobao", opened.`package`)
        assertEquals("https://item.example/t?id=9", opened.dataString)
        // Only one activity is started for the trade, so no second open follows the callback.
        assertNull(shadowOf(activity.application).nextStartedActivity)
        assertEquals(true, call("baichuan_auth", "isAvailable").result)
        // an answer given on the worker thread still reaches Dart
        assertEquals(mapOf("ok" to false, "message" to "商品链接缺失"),
            call("baichuan_auth", "openTaobaoTrade", mapOf("url" to " ")).result)
    }
}

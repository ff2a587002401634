/*
 * Shows an authorization page in a WebView and turns the first redirect carrying a token or an
 * error into a single result. onCreate loads the URL from the "auth_url" extra. Both WebViewClient
 * hooks pass URLs to handleRedirect, which reads query and fragment parameters through paramsOf.
 * Every exit (token, error, back press, destroy) goes through finishWith, whose done flag lets
 * only the first one report and makes the rest no-ops.
 */
package com.belnera.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLDecoder

/**
 * 淘宝授权页（由 BaichuanAuthPlugin.tryTopAuth 携 `auth_url` 拉起）。
 *
 * - 在 WebView 中打开授权链接；
 * - 回跳链接带 access_token → 成功，带 error → 失败（错误描述原样回传）；
 * - 无链接或用户返回 → 失败；
 * 结果经 [BaichuanAuthPlugin.emitTopAuthResult] 只回传一次，随后关闭本页。
 */
class BaichuanAuthActivity : Activity() {

    private var webView: WebView? = null

    /** 结果已回传（只回传一次）。 */
    private var done = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val authUrl = intent.getStringExtra("auth_url")
        if (authUrl.isNullOrBlank()) {
            finishWith(null, "缺少淘宝授权链接")
            return
        }
        // The WebView is built in code and kept in webView so that onDestroy can destroy it.
        val wv = WebView(this)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleRedirect(request.url)

            // This also checks URLs that start loading without passing through
            // shouldOverrideUrlLoading; the Boolean is ignored here, but a matching URL still ends
            // the page through finishWith.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                if (url != null) handleRedirect(Uri.parse(url))
            }
        }
        setContentView(wv)
        webView = wv
        wv.loadUrl(authUrl)
    }

    /** 返回 true 表示该链接是授权回跳，已接手（不再在页内加载）。 */
    private fun handleRedirect(uri: Uri): Boolean {
        // Once a result is out, every URL is claimed as handled so the WebView stops loading while
        // the page closes.
        if (done) return true
        val params = paramsOf(uri)
        val token = params["access_token"]
        if (!token.isNullOrEmpty()) {
            finishWith(token, null)
            return true
        }
        // A non-empty error_description wins; otherwise any error parameter counts, even an empty
        // one. Example: "error=access_denied&error_description=" yields "access_denied".
        val error = params["error_description"]?.takeIf { it.isNotEmpty() } ?: params["error"]
        if (error != null) {
            finishWith(null, "淘宝授权失败：$error")
            return true
        }
        return false
    }

    /** 隐式授权的 token 在 #fragment 中，错误在 query 中：两处都读。 */
    private fun paramsOf(uri: Uri): Map<String, String> {
        val out = HashMap<String, String>()
        for (part in listOfNotNull(uri.encodedQuery, uri.encodedFragment)) {
            for (pair in part.split('&')) {
                val i = pair.indexOf('=')
                // i <= 0 skips pairs with no '=' and pairs with an empty key such as "=x"; "a=" is
                // kept with an empty value. The fragment is read after the query, so a key present
                // in both takes the fragment's value.
                if (i <= 0) continue
                out[decode(pair.substring(0, i))] = decode(pair.substring(i + 1))
            }
        }
        return out
    }

    /**
     * URLDecoder turns '+' into a space and throws on a malformed percent escape, in which case
     * the raw text is kept.
     */
    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finishWith(null, "用户取消授权")
    }

    override fun onDestroy() {
        // 被系统或其它途径关闭时也要给 Dart 一个结果。
        if (!done) finishWith(null, "用户取消授权")
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    private fun finishWith(token: String?, error: String?) {
        if (done) return
        done = true
        // With no plugin attached the result is only logged, yet done stays true and the page
        // still closes.
        val plugin = BaichuanAuthPlugin.instance
        if (plugin == null) Log.w(TAG, "BaichuanAuthPlugin 未挂载，授权结果丢弃")
        plugin?.emitTopAuthResult(token, error)
        if (!isFinishing) finish()
    }

    companion object {
        private const val TAG = "BaichuanAuthActivity"
    }
}

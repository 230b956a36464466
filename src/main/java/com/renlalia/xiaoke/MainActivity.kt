/*
 * Restores the saved session, clearing it if expired, lays out the bundled front end, then shows a
 * WebView whose requests go to a local asset loader that injects the session as a script. A
 * background sync with the server loads the page once it is ready and reloads it if files changed.
 */
package com.renlalia.xiaoke

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * 启动:恢复登录态,铺底前端,WebView 走本地资源,后台热更新。
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        if (Session.isExpired) Session.clear()
        WebAssets.prepare(this)

        // 页面脚本运行前先拿到登录态
        val loader = WebAssets.loader(this) {
            "window.session=" + JSONObject(mapOf("token" to Session.token, "code" to Session.code))
        }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldInterceptRequest(view: WebView, url: String) =
                loader.shouldInterceptRequest(Uri.parse(url))
        }
        setContentView(web)

        // api.base 让本机运行时指向替身服务器
        val base = System.getProperty("api.base") ?: BuildConfig.API_BASE
        // The page is loaded only from ready. The callbacks post through runOnUiThread because
        // WebView calls must run on the UI thread.
        WebAssets.sync(this, base, 5000,
            ready = { runOnUiThread { web.loadUrl(WebAssets.PAGE) } },
            done = { changed -> if (changed) runOnUiThread { web.reload() } })
    }
}

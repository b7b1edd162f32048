/*
 * Shows the URL from the "url" intent extra in a full-screen WebView, keeping http and https
 * navigation inside the activity and passing other schemes to the system. The WebView is built in
 * onCreate and kept in a field so back presses can walk its history, and it is destroyed with the
 * activity.
 */
package com.welnonor.valink

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * 站内浏览器：在 App 内打开传入的 url，不跳系统浏览器。
 */
class InAppBrowserActivity : AppCompatActivity() {

    private var web: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url").orEmpty()
        // With no url extra the activity closes at once, before any view is set.
        if (url.isEmpty()) { finish(); return }

        val view = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest
                ): Boolean {
                    // 非 http(s) 的协议（mailto / tel / intent 等）交给系统处理
                    val scheme = request.url.scheme?.lowercase().orEmpty()
                    // A null scheme becomes empty, so it also goes to the system.
                    if (scheme != "http" && scheme != "https") {
                        // runCatching stops a scheme with no matching app from crashing the
                        // browser, and returning true still cancels the load.
                        runCatching {
                            startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        }
                        return true
                    }
                    return false  // http(s) 在应用内继续
                }
            }
        }
        web = view
        setContentView(view)
        view.loadUrl(url)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val w = web
        if (w?.canGoBack() == true) w.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        web?.destroy()
        web = null
        super.onDestroy()
    }
}

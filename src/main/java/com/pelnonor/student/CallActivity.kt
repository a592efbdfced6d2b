/*
 * Runs a video call inside a WebView. onCreate reads the room from the intent and fills
 * placeholders in the bundled call.html with the server, escaped room and token. It loads the
 * result under a fixed https base URL. The chrome client grants page permission requests, and the
 * view client keeps navigation on that asset host. The close button and back key both go through
 * hangupAndExit, which asks the page to hang up and returns to MainActivity after a delay.
 */
package com.pelnonor.student

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelnonor.student.databinding.ActivityCallBinding

/**
 * 视频通话页 —— 用 WebView 加载 call.html。
 *
 * 启动 Intent Extras：
 *   "room" —— 房间号，必传
 *   "role" —— 会被读取，但未使用
 *
 * UI：标题 + 关闭按钮。挂断后回 MainActivity。
 */
class CallActivity : BaseActivity() {

    private lateinit var b: ActivityCallBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCallBinding.inflate(layoutInflater)
        setContentView(b.root)

        val room = intent.getStringExtra("room").orEmpty()
        val role = intent.getStringExtra("role").orEmpty()
        // A null extra becomes "" through orEmpty, so a missing or whitespace-only room ends the
        // activity before any page is built.
        if (room.isBlank()) { finish(); return }

        b.tvTitle.text = "视频通话 · " + Prefs.userName

        val html = readAsset("call.html")
            .replace("__SERVER__", Prefs.server.trimEnd('/'))
            .replace("__ROOM__",   jsEscape(room))
            .replace("__TOKEN__",  Prefs.token)

        b.webCall.settings.apply {
            javaScriptEnabled                  = true
            domStorageEnabled                  = true
            // Lets the page start media playback without a user tap.
            mediaPlaybackRequiresUserGesture   = false
            allowFileAccess                    = false
            allowContentAccess                 = false
            mixedContentMode                   = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode                          = WebSettings.LOAD_NO_CACHE
        }
        b.webCall.webChromeClient = object : WebChromeClient() {
            // WebView 内 getUserMedia 默认会被拒，必须在这里手动 grant
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Grants exactly the resources the page asked for, posted to the UI thread.
                runOnUiThread { request?.grant(request.resources) }
            }
            override fun onPermissionRequestCanceled(request: PermissionRequest?) {}
        }
        b.webCall.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val h = req.url.host.orEmpty()
                // Returning true swallows navigation to any other host, so the WebView only moves
                // within appassets.androidplatform.net.
                if (h != "appassets.androidplatform.net") return true
                return false
            }
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                b.tvTitle.text = "视频通话中…"
            }
        }
        // The page gets an https origin on the same host that shouldOverrideUrlLoading accepts.
        b.webCall.loadDataWithBaseURL("https://appassets.androidplatform.net/", html, "text/html", "utf-8", null)

        b.btnClose.setOnClickListener { hangupAndExit() }
    }

    private fun readAsset(name: String): String =
        assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** 除 ASCII 字母数字、'-'、'_' 外，其余字符一律写成 \uXXXX */
    private fun jsEscape(s: String): String = buildString {
        for (c in s) {
            if ((c.code < 128 && c.isLetterOrDigit()) || c == '-' || c == '_') append(c)
            else append(String.format("\\u%04x", c.code))
        }
    }

    /** 先调页面内的 hangup()，再退出 Activity */
    private fun hangupAndExit() {
        // Failures are ignored so the exit below still happens.
        try {
            b.webCall.evaluateJavascript("window.hangup && window.hangup()", null)
        } catch (_: Throwable) {}
        // 延迟 600ms 再回主页
        b.webCall.postDelayed({
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and clears
            // activities above it, instead of stacking a new one.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            finish()
        }, 600)
    }

    @Deprecated("Android 13+ 用 OnBackInvokedCallback，这里保留返回键兜底")
    @Suppress("DEPRECATION")
    override fun onBackPressed() { hangupAndExit() }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView once the activity is gone; b is always set here because onCreate
        // inflates it first.
        b.webCall.destroy()
    }
}

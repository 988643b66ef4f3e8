/*
 * Hosts a full-screen WebView whose page is served by a local server started at creation, and
 * connects that page to native features. onCreate starts LocalServer first, then EventHub and a
 * background direct-endpoint probe, then builds the WebView and loads index.html from the server,
 * or shows an inline error page when the server failed to start. The fields fileCallback and
 * pendingPermission carry WebView requests across the asynchronous activity-result callbacks
 * registered below. onResume repeats the probe, limited to once every 60 s, and onDestroy stops
 * EventHub, the server and the WebView in that order. PadBridge exposes the token, channel,
 * version and APK-download calls to page JavaScript.
 */
package cn.ixsadex.pad

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import cn.ixsadex.pad.net.DirectProbe
import cn.ixsadex.pad.net.EventHub
import cn.ixsadex.pad.net.LocalServer

class MainActivity : ComponentActivity() {

    /**
     * Kept in a field so the back handler, the lifecycle methods and onDestroy can reach the view;
     * it is null until onCreate assigns it.
     */
    private var web: WebView? = null
    /**
     * Stays null when start throws, and that null then selects the error page in onCreate and
     * makes the bridge report the public channel.
     */
    private var server: LocalServer? = null
    /**
     * Holds the WebView's pending chooser callback from onShowFileChooser until filePicker
     * delivers a result, so at most one chooser is outstanding.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the page's microphone request while the system permission dialog is open;
     * micPermission answers it and clears it.
     */
    private var pendingPermission: PermissionRequest? = null
    /**
     * Wall-clock milliseconds at which the last probe started, used by the 60 s limit in onResume.
     */
    private var lastProbeAt: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // 1) 启动本地代理
        val srv = LocalServer(this, upstream)
        // EventHub and the probe start only after start returns, so a throwing start skips both
        // and leaves server null.
        try {
            srv.start(30000, false)
            server = srv
            Log.i(TAG, "本地服务已启动 ${srv.baseUrl()}")
            // 启动全局事件中枢
            EventHub.start(upstream)
            // 后台发现 IPv6 同网直连端点 → 自动切维护通道到 IPv6
            probeDirect(srv)
        } catch (e: Exception) {
            Log.e(TAG, "本地服务启动失败", e)
        }

        // 2) WebView
        val web = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(0xFFF6F7F9.toInt())
        }
        setContentView(web)
        this.web = web

        // Registered before any page load, so the page sees window.IxsadexPad from its first
        // script.
        web.addJavascriptInterface(PadBridge(), "IxsadexPad")

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.allowFileAccess = true
        s.allowContentAccess = true
        s.loadsImagesAutomatically = true
        s.mediaPlaybackRequiresUserGesture = false
        s.javaScriptCanOpenWindowsAutomatically = true
        s.setSupportMultipleWindows(false)
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.textZoom = 100
        // No WebView cache is used, so every load goes back to the server; the ?v= query added at
        // load time works alongside this.
        s.cacheMode = WebSettings.LOAD_NO_CACHE
        s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // 去掉 UA 中的 WebView 标识 "; wv"
        s.userAgentString = s.userAgentString.replace("; wv", "")

        CookieManager.getInstance().setAcceptCookie(true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url.toString()
                if (u.startsWith("http://127.0.0.1") || u.startsWith("http://localhost")) return false
                // 外链交给系统(浏览器/下载)
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
                    true
                } catch (_: Exception) {
                    Log.w(TAG, "无法打开外链 $u"); true
                }
            }
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                Log.i(TAG, "页面加载完成 $url")
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.d("IxsadexWeb", "${m.messageLevel()} ${m.message()} @${m.sourceId()}:${m.lineNumber()}")
                return true
            }
            // 文件选择
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // Answering the earlier callback with null releases it before the new one replaces
                // it.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                    // Multiple selection is allowed only when the page's input asked for it.
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                }
                return try {
                    filePicker.launch(Intent.createChooser(intent, "选择文件"))
                    true
                } catch (e: Exception) {
                    // Returning false tells the WebView that no chooser opened, and clearing the
                    // field makes any later result a no-op.
                    fileCallback = null
                    false
                }
            }
            // 麦克风授权
            override fun onPermissionRequest(request: PermissionRequest) {
                // Requests without audio capture are denied, and a request that includes it is
                // granted audio capture only.
                val needed = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                if (!needed) { request.deny(); return }
                val has = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                if (has) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    // Kept until micPermission reports the user's answer, which then grants or
                    // denies this request.
                    pendingPermission = request
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }

        // 文件下载 → 系统 DownloadManager
        web.setDownloadListener { url, _, _, mime, _ ->
            try {
                // Only the URL and MIME type are used, and any failure is only logged.
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val req = DownloadManager.Request(Uri.parse(url)).apply {
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setMimeType(mime)
                }
                dm.enqueue(req)
            } catch (_: Exception) { Log.w(TAG, "下载失败 $url") }
        }

        // 返回键:优先关遮罩,其次回退上一页,否则结束 Activity
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With no WebView there is nothing to go back in, so the activity finishes.
                val w = this@MainActivity.web ?: run { finish(); return }
                // 1) 有打开的遮罩(#overlay.show)→ 关闭它
                w.evaluateJavascript(
                    "(function(){var ov=document.getElementById('overlay');if(ov&&ov.classList.contains('show')){ov.classList.remove('show');ov.innerHTML='';return '1';}return '0';})()"
                ) { r ->
                    if (r != null && r.contains("1")) return@evaluateJavascript
                    // 2) WebView 历史可回退 → 返回上一页 ;3) 否则结束 Activity
                    if (w.canGoBack()) w.goBack() else finish()
                }
            }
        })

        // 3) 加载根入口(index.html),带版本号防缓存
        val base = server?.baseUrl()
        // Null when the server failed to start.
        if (base != null) {
            val ver = try {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            } catch (_: Exception) { "" }
            // The version is percent-encoded, so "1.2 beta" becomes v=1.2%20beta.
            web.loadUrl("$base/index.html?v=${Uri.encode(ver)}&pad=1")
        } else {
            web.loadDataWithBaseURL(
                null,
                "<h3 style='font-family:sans-serif;padding:24px'>本地服务启动失败</h3>" +
                "<p style='font-family:sans-serif;padding:0 24px;color:#666'>请重启应用；若仍失败请反馈。</p>",
                "text/html", "utf-8", null
            )
        }
    }

    // ---- 文件选择回流 ----
    private val filePicker: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val cb = fileCallback; fileCallback = null
        if (cb == null) return@registerForActivityResult
        var uris: Array<Uri>? = null
        if (res.resultCode == Activity.RESULT_OK) {
            val data = res.data
            val clip = data?.clipData
            // clipData carries multiple selections and data a single one; a cancelled pick or an
            // empty result passes null, which tells the page that nothing was chosen.
            if (clip != null) {
                uris = Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
            } else if (data?.data != null) {
                uris = arrayOf(data.data!!)
            }
        }
        cb.onReceiveValue(uris)
    }

    // ---- 麦克风权限回流 ----
    private val micPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val r = pendingPermission; pendingPermission = null
        if (granted) r?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else r?.deny()
    }

    // ---- 同网直连探测:后台发现直连端点即切维护通道 ----
    private fun probeDirect(srv: LocalServer) {
        // Stamped before the thread starts, so the onResume limit counts from when a probe begins,
        // not from when it ends.
        lastProbeAt = System.currentTimeMillis()
        Thread {
            // Discovery runs on a daemon thread so it never blocks the UI or keeps the process
            // alive.
            val base = DirectProbe.discover(srv.baseUrl())
            if (base != null) {
                // Written from the probe thread, and from here on the server's maintenance calls
                // use the direct endpoint.
                srv.maintenanceBase = base
                Log.i(TAG, "维护通道已切到 IPv6 直连：$base")
            } else {
                Log.i(TAG, "没有可用的直连端点，维护通道保持 Funnel")
            }
        }.apply { isDaemon = true; name = "direct-probe"; start() }
    }

    override fun onResume() {
        super.onResume()
        web?.onResume()
        // 未直连时节流重探(60s)
        val srv = server
        // A new probe runs only while not connected directly and more than 60 s after the last
        // one; a probe at t=0 is skipped on a resume at 45 s and repeated at 61 s.
        if (srv != null && !srv.directActive &&
            System.currentTimeMillis() - lastProbeAt > 60_000L) {
            probeDirect(srv)
        }
    }
    override fun onPause() { web?.onPause(); super.onPause() }
    override fun onDestroy() {
        // EventHub stops first, then the server, then the WebView is destroyed.
        EventHub.shutdown()   // 停全局事件中枢
        server?.shutdown(); web?.destroy(); super.onDestroy()
    }

    // ---- JS 桥 ----
    inner class PadBridge {
        @JavascriptInterface
        fun setAuthToken(token: String) {
            // The token lives in EventHub, so authToken() returns the value last set here.
            EventHub.authToken = token
            Log.i(TAG, "账户令牌已同步 len=${EventHub.authToken.length}")
        }
        @JavascriptInterface
        fun authToken(): String = EventHub.authToken
        @JavascriptInterface
        fun channel(): String = if (server?.directActive == true) "IPv6 直连" else "公网 Funnel"
        @JavascriptInterface
        fun channelDetail(): String = if (server?.directActive == true) server!!.maintenanceBase else ""
        @JavascriptInterface
        fun appVersion(): String = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }

        // 自升级:下载新 APK,交系统 DownloadManager → 落 Download/
        @JavascriptInterface
        fun downloadApk(url: String, name: String): Long {
            return try {
                // Absolute http(s) URLs are used as given, paths starting with /54000/ go through
                // the server's maintenance URL or else the upstream with its trailing slash
                // trimmed, and other paths are joined to the local base URL, or used bare when
                // there is no server.
                val abs = when {
                    url.startsWith("http") -> url
                    url.startsWith("/54000/") -> server?.maintenanceUrl(url) ?: (upstream.trimEnd('/') + url)
                    else -> (server?.baseUrl() ?: "") + url
                }
                // Characters not allowed in file names become underscores, so "pad:v2.apk" is
                // saved as "pad_v2.apk", and a blank name falls back to the default; the
                // notification title still uses the raw name.
                val safe = name.replace("[\\\\/:*?\"<>|]".toRegex(), "_").ifBlank { "ixsadex-pad.apk" }
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val req = DownloadManager.Request(Uri.parse(abs))
                    .setTitle(name)
                    .setDescription("1+2+N 安睿智枢 平板安装包")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setMimeType("application/vnd.android.package-archive")
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safe)
                // The page keeps this id to poll downloadProgress, and -1 signals that queueing
                // failed.
                val id = dm.enqueue(req)
                Log.i(TAG, "升级包下载已入队 id=$id $abs")
                id
            } catch (e: Exception) {
                Log.e(TAG, "升级包下载失败", e); -1L
            }
        }

        // 下载进度查询:返回 "已下载字节|总字节|状态(2=进行中,8=完成,16=失败)" 供前端渲染进度
        @JavascriptInterface
        fun downloadProgress(id: Long): String {
            return try {
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                // An empty string means the id is unknown or the query failed.
                val c = dm.query(DownloadManager.Query().setFilterById(id)) ?: return ""
                c.use {
                    if (!it.moveToFirst()) return ""
                    val cur = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // Besides 2, 8 and 16, DownloadManager also reports 1 for pending and 4 for
                    // paused, and the total is -1 until the size is known.
                    val st = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    "$cur|$total|$st"
                }
            } catch (_: Exception) { "" }
        }
    }

    companion object {
        private const val TAG = "IxsadexPad"

        // 上游公网地址(Funnel)
        const val UPSTREAM_WAN = "https://upstream.example"

        // 上游地址：JVM 属性 ixsadex.upstream，未设时用 UPSTREAM_WAN
        private val upstream: String get() = System.getProperty("ixsadex.upstream") ?: UPSTREAM_WAN
    }
}

/*
 * Runs an embedded HTTP server on a system-chosen port that serves the bundled web app from
 * assets, answers event polls from EventHub, and relays /api/ and /54000/ requests to remote
 * hosts, so the page only ever talks to its own origin. serve routes each request by path prefix.
 * proxy builds and runs the OkHttp call, then wraps the upstream body so that closing it also
 * closes the upstream response. Maintenance calls go to maintenanceBase, which switches to
 * upstream after one failed attempt. Each relayed response stays in openStreams until its body is
 * closed or shutdown closes it.
 */
package cn.ixsadex.pad.net

import android.content.Context
import android.util.Log

import fi.iki.elonen.NanoHTTPD

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 本地服务：NanoHTTPD 监听随机端口。
 * - 静态/SPA：assets/web。
 * - 同源中间件：把面板请求反向代理到上游，WebView 内一律同源。
 * - /local/events：事件长轮询。
 */
class LocalServer(private val context: Context, private val upstream: String) :
    NanoHTTPD("", 0) {

    /**
     * All relayed calls share one client. A read timeout of 0 sets no read deadline, so event
     * streams stay open until one side closes them.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // 长流不超时
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    // 活跃的上游响应：shutdown 时统一关闭，防连接泄漏
    private val openStreams = Collections.synchronizedList(mutableListOf<okhttp3.Response>())

    /** 维护通道基址（/54000 路径用）。 */
    @Volatile
    var maintenanceBase: String = upstream

    /** 维护通道是否已不是 upstream。 */
    val directActive: Boolean
        get() = maintenanceBase != upstream

    /** 维护路径拼上当前维护通道基址的真实 URL。 */
    fun maintenanceUrl(path: String): String {
        // The field is read once, so the comparison and the concatenation see the same value even
        // if a fallback changes it meanwhile. Example: with base B different from upstream,
        // "/54000/x" becomes B + "/x"; with base equal to upstream the prefix is kept, giving
        // upstream + "/54000/x".
        val b = maintenanceBase
        val p = if (b == upstream) path else path.removePrefix("/54000")
        return b + p
    }

    /**
     * The constructor passes port 0, so the real port is known from listeningPort only after the
     * server has started.
     */
    fun baseUrl(): String = "http://127.0.0.1:$listeningPort"

    // 不压缩：gzip 会攒住事件流，且让已知长度的响应变成分块
    override fun useGzipWhenAccepted(r: Response): Boolean = false

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri ?: "/"
        return try {
            when {
                // This prefix is checked first. "/api" without a trailing slash falls through to
                // asset.
                path.startsWith("/local/events") -> events(session)
                // /api：始终走 upstream
                path.startsWith("/api/") -> proxy(session, path, upstream, "")
                // 维护通道：「/54000」前缀 + 当前维护基址，失败时回落 upstream
                path.startsWith("/54000/") -> proxyMaintenance(session, path)
                else -> asset(path)
            }
        } catch (e: Exception) {
            // Any exception from the handlers, including a failed upstream call, becomes a 500
            // plain-text reply that carries the exception message.
            Log.w(TAG, "serve $path failed: ${e.message}")
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain; charset=utf-8",
                "本地服务异常：${e.message}",
            )
        }
    }

    private fun proxyMaintenance(session: IHTTPSession, path: String): Response {
        val base = maintenanceBase
        val strip = if (base == upstream) "" else "/54000"
        // 请求体只能读一次：回落时沿用同一份
        val bodyBytes = readBody(session)
        return try {
            proxy(session, path, base, strip, bodyBytes)
        } catch (e: Exception) {
            // When the base is already upstream there is nothing to fall back to, so the error
            // goes on to serve's 500 handler.
            if (base == upstream) throw e
            Log.w(TAG, "直连通道不可用，回落 Funnel：${e.message}")
            // The switch lasts: later maintenance requests and maintenanceUrl use upstream until
            // something sets the field again.
            maintenanceBase = upstream
            proxy(session, path, upstream, "", bodyBytes)
        }
    }

    // ---------------- 静态 SPA ----------------
    private fun asset(rawPath: String): Response {
        var p = rawPath
        if (p.isEmpty() || p == "/") p = "/index.html"
        // Any path containing ".." is refused with 403 before assets are touched.
        if (p.contains("..")) return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "forbidden")
        val assetPath = ASSET_ROOT + p
        try {
            val bytes = context.assets.open(assetPath).use { it.readBytes() }
            val resp = newFixedLengthResponse(
                Response.Status.OK, mimeOf(p), ByteArrayInputStream(bytes), bytes.size.toLong(),
            )
            resp.addHeader("Cache-Control", "no-cache")
            return resp
        } catch (_: Exception) {
            // SPA 回退
            try {
                // Any missing asset gets index.html with status 200, so client-side routes still
                // load the app. A 404 is returned only when index.html itself cannot be opened.
                val idx = context.assets.open("$ASSET_ROOT/index.html").use { it.readBytes() }
                return newFixedLengthResponse(
                    Response.Status.OK, "text/html; charset=utf-8", ByteArrayInputStream(idx), idx.size.toLong(),
                )
            } catch (_: Exception) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain; charset=utf-8", "404 $p")
            }
        }
    }

    private fun mimeOf(p: String): String {
        // The extension is taken after the last dot and lowercased. "app.JS" gives "js", and a
        // name with no dot gives "" and falls to octet-stream.
        val ext = p.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "html", "htm" -> "text/html; charset=utf-8"
            "js", "mjs" -> "application/javascript; charset=utf-8"
            "css" -> "text/css; charset=utf-8"
            "json" -> "application/json; charset=utf-8"
            "map" -> "application/json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "ico" -> "image/x-icon"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> ""
            else -> "application/octet-stream"
        }
    }

    // ---------------- /local/events ----------------
    private fun events(session: IHTTPSession): Response {
        // A missing or non-numeric since parameter becomes -1 before it reaches
        // EventHub.sinceJson.
        val since = session.parms["since"]?.toLongOrNull() ?: -1L
        val json = EventHub.sinceJson(since)
        val bytes = json.toByteArray(Charsets.UTF_8)
        val r = newFixedLengthResponse(
            Response.Status.OK, "application/json; charset=utf-8", ByteArrayInputStream(bytes), bytes.size.toLong(),
        )
        r.addHeader("Cache-Control", "no-store")
        return r
    }

    // ---------------- 同源反向代理 ----------------
    private fun proxy(
        session: IHTTPSession, path: String, base: String, stripPrefix: String,
        bodyBytes: ByteArray = readBody(session),
    ): Response {
        // Example: path "/54000/x", strip "/54000" and query "a=1" produce base + "/x?a=1". With
        // an empty strip the path is used unchanged.
        var realPath = path
        val qs = session.queryParameterString
        if (stripPrefix.isNotEmpty() && path.startsWith(stripPrefix)) {
            realPath = path.substring(stripPrefix.length)
        }
        val url = base + realPath + if (qs.isNullOrEmpty()) "" else "?$qs"
        val method = session.method?.name ?: "GET"
        val contentType = session.headers["content-type"]

        val builder = Request.Builder().url(url)
        // 透传请求头（去掉会冲突/由 OkHttp 接管的）
        for ((k, v) in session.headers) {
            val lk = k.lowercase()
            // OkHttp manages host, length, connection and compression itself, so those request
            // headers are dropped, along with origin and referer.
            if (lk in setOf("host", "content-length", "connection", "accept-encoding", "origin", "referer")) continue
            try { builder.addHeader(k, v) } catch (_: Exception) { /* 非法头忽略 */ }
        }
        // GET, HEAD and DELETE are sent without the read body. Every other method sends bodyBytes
        // with the client's Content-Type, or with no media type if none was given.
        val rb = when (method) {
            "GET" -> builder.get()
            "HEAD" -> builder.get()
            "DELETE" -> builder.delete()
            else -> builder.method(
                method,
                bodyBytes.toRequestBody(contentType?.toMediaTypeOrNull()),
            )
        }
        // This call blocks the current server thread until headers arrive. A network error throws
        // here, and proxyMaintenance relies on that throw to decide on fallback.
        val resp = client.newCall(rb.build()).execute()
        val respCt = resp.header("Content-Type") ?: "application/json; charset=utf-8"
        // NanoHTTPD 没有名字的状态码（502、422…）原样回传，不当成 200
        val status = Response.Status.lookup(resp.code) ?: object : Response.IStatus {
            override fun getDescription() = "${resp.code} ${resp.message}"
            override fun getRequestStatus() = resp.code
        }
        val isStream = respCt.startsWith("text/event-stream")
        val stream = resp.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))

        if (isStream) {
            // The response is registered so shutdown can close it. The wrapper's close removes it
            // again once NanoHTTPD finishes sending the body.
            openStreams.add(resp)
            val r = newChunkedResponse(
                status,
                respCt,
                object : InputStream() {
                    override fun read(): Int = stream.read()
                    override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)
                    override fun close() {
                        try { stream.close() } catch (_: Exception) {}
                        try { resp.close() } catch (_: Exception) {}
                        openStreams.remove(resp)
                    }
                },
            )
            r.addHeader("Cache-Control", "no-cache")
            r.addHeader("X-Accel-Buffering", "")
            return r
        } else {
            // 非流式响应：透传 Content-Disposition / X-Checksum-Sha256 / Accept-Ranges，
            // 已知长度时按固定长度返回，否则分块
            val disp = resp.header("Content-Disposition")
            val cks = resp.header("X-Checksum-Sha256")
            val acceptRanges = resp.header("Accept-Ranges")
            val total = resp.body?.contentLength() ?: -1L
            openStreams.add(resp)
            val guarded = object : InputStream() {
                override fun read(): Int = stream.read()
                override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)
                override fun close() {
                    try { stream.close() } catch (_: Exception) {}
                    try { resp.close() } catch (_: Exception) {}
                    openStreams.remove(resp)
                }
            }
            // contentLength is -1 when upstream sent no length, and that case uses chunked
            // transfer. A known length gives a fixed-length reply, so downloads keep their size.
            val r = if (total >= 0L) {
                newFixedLengthResponse(status, respCt, guarded, total)
            } else {
                newChunkedResponse(status, respCt, guarded)
            }
            r.addHeader("Cache-Control", "no-cache")
            if (disp != null) r.addHeader("Content-Disposition", disp)
            if (cks != null) r.addHeader("X-Checksum-Sha256", cks)
            if (acceptRanges != null) r.addHeader("Accept-Ranges", acceptRanges)
            return r
        }
    }

    /** 读全部请求体字节：按 Content-Length 循环读满，流提前结束时截到已读长度。 */
    private fun readBody(session: IHTTPSession): ByteArray {
        val len = session.headers["content-length"]?.toLongOrNull() ?: 0L
        if (len <= 0L) return ByteArray(0)
        val ins = session.inputStream
        val chunk = ByteArray(8192)
        // The initial capacity is capped at one chunk, so a large claimed length allocates nothing
        // up front. Example: Content-Length 20000 reads 8192, then 8192, then 3616 bytes.
        val out = ByteArrayOutputStream(minOf(len, chunk.size.toLong()).toInt())
        var remaining = len
        while (remaining > 0L) {
            val n = ins.read(chunk, 0, minOf(remaining, chunk.size.toLong()).toInt())
            // If the stream ends early the loop stops, and the result holds only the bytes read so
            // far.
            if (n <= 0) break
            out.write(chunk, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    fun shutdown() {
        // Iterating a synchronized list requires holding the list's own lock. Without it, a body
        // close on another thread could change the list mid-loop.
        synchronized(openStreams) {
            for (s in openStreams) { try { s.close() } catch (_: Exception) {} }
            openStreams.clear()
        }
        // Responses are closed before the server stops, and failures in either step are ignored.
        try { stop() } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = ""
        private const val ASSET_ROOT = "web"
    }
}

package cn.ixsadex.pad.net

import cn.ixsadex.pad.Upstream
import cn.ixsadex.pad.fetch
import cn.ixsadex.pad.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalServerTest : OnLocalServer() {

    private fun local(path: String) = server.baseUrl() + path

    @Test
    fun servesThePanelPageWithFallbackAndGuard() {
        // Unknown paths fall back to the panel page rather than giving 404.
        for (path in listOf("/", "/index.html", "/settings/unknown")) {
            val reply = fetch(local(path))
            assertEquals(path, 200, reply.code)
            assertEquals("text/html; charset=utf-8", reply.conn.contentType)
            assertTrue(reply.body.contains("/local/events"))
        }
        // A path that climbs out with .. is refused with 403.
        assertEquals(403, fetch(local("/web/../index.html")).code)
    }

    @Test
    fun proxiesApiRequestsToTheUpstream() {
        val reply = fetch(local("/api/pad/echo?a=1&b=2"), "POST", """{"x":1}""",
            mapOf("Content-Type" to "application/json", "X-Auth-Token" to "tok"))
        assertEquals(200, reply.code)
        // The proxied reply's Content-Length equals the byte count of the body.
        assertEquals(reply.body.toByteArray().size.toString(), reply.conn.getHeaderField("Content-Length"))
        val echo = JSONObject(reply.body)
        // Method, path, query, X-Auth-Token and body all reach the upstream unchanged.
        assertEquals("POST /api/pad/echo a=1&b=2 tok {\"x\":1}",
            listOf("method", "path", "query", "token", "body").joinToString(" ") { echo.getString(it) })
    }

    @Test
    fun passesEventStreamsThroughAsTheyCome() {
        // OkHttp reads the stream line by line; the 10 second read timeout bounds the wait for the
        // first event.
        val client = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
        val opened = stub.streamTokens.size
        client.newCall(Request.Builder().url(local("/api/ixsadex/events")).build()).execute().use { resp ->
            assertTrue(resp.header("Content-Type")!!.startsWith("text/event-stream"))
            waitFor("the stream to open") { stub.streamTokens.size > opened }
            fetch(stub.base + "/api/ixsadex/events", "POST", """{"live":1}""")
            // The first line is read while the response is still open, which proves events are
            // passed on as they come, not at the end.
            assertEquals("data: {\"live\":1}", resp.body!!.source().readUtf8Line())
        }
    }

    @Test
    fun passesDownloadHeadersBack() {
        File(Upstream.files, "pad.apk").writeBytes("apk bytes".toByteArray())
        val reply = fetch(local("/54000/files/pad.apk"))
        assertEquals(200, reply.code)
        assertEquals("apk bytes", reply.body)
        assertTrue(reply.conn.getHeaderField("Content-Disposition").contains("pad.apk"))
        val sha = MessageDigest.getInstance("SHA-256").digest("apk bytes".toByteArray())
        // The checksum header is the lowercase hex SHA-256 of the body.
        assertEquals(sha.joinToString("") { "%02x".format(it) }, reply.conn.getHeaderField("X-Checksum-Sha256"))
        assertEquals("bytes", reply.conn.getHeaderField("Accept-Ranges"))
        assertEquals(404, fetch(local("/54000/files/missing.apk")).code)
    }

    @Test
    fun answers500WhenTheUpstreamIsDown() {
        // Port 1 on loopback has no listener, so every proxied request fails.
        val down = LocalServer(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1")
        down.start(30000, false)
        try {
            val reply = fetch(down.baseUrl() + "/api/anything")
            assertEquals(500, reply.code)
            assertTrue(reply.body, reply.body.startsWith("本地服务异常："))
        } finally {
            // Shut down in finally, so the extra server does not outlive a failed assertion.
            down.shutdown()
        }
    }

    @Test
    fun routesTheMaintenanceChannel() {
        // Each listener of the stand-in knows one form of the path: /54000/... upstream, /... direct.
        assertEquals(200, fetch(local("/54000/pad/version")).code)
        server.maintenanceBase = stub.directBase
        assertTrue(server.directActive)
        // The direct listener knows only the path without /54000, yet the request succeeds and
        // directActive stays true, so the prefix is dropped on the direct route.
        assertEquals(200, fetch(local("/54000/pad/version")).code)
        assertTrue(server.directActive)

        server.maintenanceBase = "http://[::1]:1"
        assertEquals(200, fetch(local("/54000/pad/version")).code)
        // An unreachable direct base is still answered through the upstream. The server then turns
        // directActive off and points maintenanceBase back at the upstream.
        assertFalse(server.directActive)
        assertEquals(stub.base, server.maintenanceBase)

        // The fallback forwards the body that the failed direct attempt already read.
        server.maintenanceBase = "http://[::1]:1"
        val reply = fetch(local("/54000/pad/report"), "POST", "log", mapOf("Content-Type" to "text/plain"))
        val echo = JSONObject(reply.body)
        // The echo shows that the upstream received the /54000 path and the body.
        assertEquals("POST /54000/pad/report log", "${echo["method"]} ${echo["path"]} ${echo["body"]}")
    }

    @Test
    fun passesAnErrorStatusBackThatNanoHttpdHasNoNameFor() {
        val gateway = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A JDK HttpServer on a free loopback port that answers every path with 502 and no body.
        gateway.createContext("/") { ex -> ex.sendResponseHeaders(502, -1); ex.close() }
        gateway.start()
        try {
            server.maintenanceBase = "http://127.0.0.1:${gateway.address.port}"
            assertEquals(502, fetch(local("/54000/files/pad.apk")).code)
        } finally {
            gateway.stop(0)
        }
    }
}

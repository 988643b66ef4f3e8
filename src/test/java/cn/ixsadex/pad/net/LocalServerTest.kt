package cn.ixsadex.pad.net

import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {

    private lateinit var server: LocalServer

    @Before
    fun start() {
        server = LocalServer(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1")
        server.start(30000, false)
    }

    @After
    fun stop() = server.shutdown()

    private fun get(path: String): HttpURLConnection =
        URL(server.baseUrl() + path).openConnection() as HttpURLConnection

    @Test
    fun servesThePanelPageWithFallbackAndGuard() {
        for (path in listOf("/", "/index.html", "/settings/unknown")) {
            val conn = get(path)
            assertEquals(path, 200, conn.responseCode)
            assertEquals("text/html; charset=utf-8", conn.contentType)
            assertTrue(conn.inputStream.reader().readText().contains("/local/events"))
        }
        assertEquals(403, get("/web/../index.html").responseCode)
    }
}

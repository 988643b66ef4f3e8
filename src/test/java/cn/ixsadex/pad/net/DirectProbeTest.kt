package cn.ixsadex.pad.net

import cn.ixsadex.pad.Upstream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DirectProbeTest {

    private val stub = Upstream.stub
    private lateinit var server: LocalServer

    @Before
    fun start() {
        server = LocalServer(RuntimeEnvironment.getApplication(), stub.base)
        server.start(30000, false)
    }

    @After
    fun stop() {
        stub.endpoints.clear()
        server.shutdown()
    }

    @Test
    fun discoversTheDirectEndpoint() {
        assertEquals(stub.directBase, DirectProbe.discover(server.baseUrl()))
    }

    @Test
    fun skipsDeprecatedBaselessAndDeadEntriesAndLooksAtSixAtMost() {
        val dead = """{"base":"http://127.0.0.1:1"}"""
        stub.endpoints += listOf("""{"base":"${stub.base}/54000","deprecated":true}""", """{"deprecated":false}""", dead)
        assertEquals(stub.directBase, DirectProbe.discover(server.baseUrl()))
        stub.endpoints += listOf(dead, dead, dead)
        assertNull(DirectProbe.discover(server.baseUrl()))
    }

    @Test
    fun givesNullForAListWithoutEndpoints() {
        // Under /api the stand-in echoes the request: JSON with no endpoints field.
        assertNull(DirectProbe.discover(server.baseUrl() + "/api"))
    }
}

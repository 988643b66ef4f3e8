/*
 * Checks that DirectProbe.discover, pointed at server.baseUrl(), finds the stub's direct base,
 * passes over unusable entries, stops after six and gives null when no endpoints come back; each
 * test's added entries are cleared afterwards.
 */
package cn.ixsadex.pad.net

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectProbeTest : OnLocalServer() {

    @After
    fun clearEndpoints() = stub.endpoints.clear()

    @Test
    fun discoversTheDirectEndpoint() {
        assertEquals(stub.directBase, DirectProbe.discover(server.baseUrl()))
    }

    @Test
    fun skipsDeprecatedBaselessAndDeadEntriesAndLooksAtSixAtMost() {
        val dead = """{"base":"http://127.0.0.1:1"}"""
        // These three are skipped (deprecated, no base, nothing listening on port 1), so the
        // stub's own entry, listed fourth, is found.
        stub.endpoints += listOf("""{"base":"${stub.base}/54000","deprecated":true}""", """{"deprecated":false}""", dead)
        assertEquals(stub.directBase, DirectProbe.discover(server.baseUrl()))
        // Three more dead entries push the direct entry to seventh, past the six looked at.
        stub.endpoints += listOf(dead, dead, dead)
        assertNull(DirectProbe.discover(server.baseUrl()))
    }

    @Test
    fun givesNullForAListWithoutEndpoints() {
        // Under /api the stand-in echoes the request: JSON with no endpoints field.
        assertNull(DirectProbe.discover(server.baseUrl() + "/api"))
    }
}

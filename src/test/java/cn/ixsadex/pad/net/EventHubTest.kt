/*
 * Tests that EventHub reopens its upstream stream with a new token and serves the events it
 * receives, by cursor, from the local server.
 */
package cn.ixsadex.pad.net

import cn.ixsadex.pad.fetch
import cn.ixsadex.pad.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventHubTest : OnLocalServer() {

    private fun events(since: Long) = JSONObject(fetch(server.baseUrl() + "/local/events?since=$since").body)

    private fun post(event: String) = fetch(stub.base + "/api/ixsadex/events", "POST", event)

    @Test
    fun reconnectsWithANewTokenAndServesEventsAfterTheCursor() {
        EventHub.start(stub.base)
        // A fresh token for each run, so a stream left open by another test cannot satisfy the
        // wait.
        val token = "token-${System.nanoTime()}"
        EventHub.authToken = token
        waitFor("a stream with the new token") { stub.streamTokens.contains(token) }

        // since=-1 returns the current cursor as now.
        val now = events(-1).getLong("now")
        post("""{"n":1}""")
        post("""{"n":2}""")
        waitFor("both events") { events(now).getJSONArray("events").length() == 2 }
        // Each event moves the cursor by one, and only events after since are given: since=now+1
        // returns just the second event, with now+2 as the cursor.
        val newer = events(now + 1)
        assertEquals(now + 2, newer.getLong("now"))
        assertEquals(1, newer.getJSONArray("events").length())
        assertEquals(2, newer.getJSONArray("events").getJSONObject(0).getInt("n"))
        assertEquals(0, events(now + 2).getJSONArray("events").length())
    }
}

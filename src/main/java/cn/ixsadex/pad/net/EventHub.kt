package cn.ixsadex.pad.net

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide event center, independent of any UI state.
 *
 * - Holds a long-lived SSE to the upstream (`/api/ixsadex/events?client=pad-hub`), with a ring buffer of recent events;
 * - Readers pull increments with a cursor through [sinceJson].
 *
 * Buffer: 4000 entries, monotonically increasing sequence number + base offset. A cursor older than the buffer gets
 * everything still kept; a negative or current/future cursor gets {now, events:[]}.
 */
internal object EventHub {
    private const val TAG = "IxsadexHub"
    private const val MAX_KEEP = 4000

    private var seq: Long = 0 // Monotonic sequence number; corresponds to buf.last()
    private var base: Long = 0 // Number of events dropped from the front of buf
    private val buf = ArrayDeque<String>()
    private val lock = Any()

    @Volatile private var call: Call? = null
    @Volatile private var started = false
    @Volatile var authToken: String = ""
        set(value) { field = value; try { call?.cancel() } catch (_: Exception) { } } // Force SSE reconnect on token change

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS) // 120s without data counts as a broken connection
        .retryOnConnectionFailure(true)
        .build()

    /** Starts the background reader thread once; later calls do nothing. */
    fun start(upstream: String) {
        // started is checked and set under the lock so only one reader thread is ever created; the
        // upstream of later calls is ignored.
        synchronized(lock) {
            if (started) return
            started = true
        }
        Thread({ loop(upstream) }, "ixsadex-event-hub").apply { isDaemon = true; start() }
    }

    private fun loop(upstream: String) {
        val url = upstream.trimEnd('/') + "/api/ixsadex/events?client=pad-hub"
        while (true) {
            try {
                val b = Request.Builder().url(url).header("Accept", "text/event-stream")
                // The token is read once per connection, so a new value takes effect only after
                // the reconnect that its setter forces.
                val tok = authToken
                if (tok.isNotBlank()) b.header("X-Auth-Token", tok)
                val c = client.newCall(b.build())
                // Published before execute so a token change or shutdown can cancel a call that is
                // still connecting or reading.
                call = c
                c.execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    Log.i(TAG, "事件流已连接")
                    val src = resp.body?.byteStream() ?: throw IOException("空响应")
                    BufferedReader(InputStreamReader(src, Charsets.UTF_8)).use { rd ->
                        // SSE frame: aggregate data: lines until an empty line → process one event
                        var data: String? = null
                        while (true) {
                            val line = rd.readLine() ?: break
                            when {
                                line.isEmpty() -> {
                                    // An event whose closing blank line never arrives before the
                                    // stream ends is not pushed.
                                    data?.let { push(it) }
                                    data = null
                                }
                                line.startsWith("data:") -> {
                                    val v = line.substring(5).trimStart()
                                    data = if (data == null) v else "$data\n$v"
                                }
                                // Other lines (comments, event:, retry:) are ignored
                            }
                        }
                    }
                }
                Log.w(TAG, "事件流被上游关闭，重连")
            } catch (e: Exception) {
                Log.w(TAG, "事件流异常（${e.javaClass.simpleName}: ${e.message}），重连")
            } finally {
                call = null
            }
            // An interrupt during the pause ends the thread, and start will not launch another
            // because started stays true.
            try { Thread.sleep(1500) } catch (_: InterruptedException) { return }
        }
    }

    private fun push(json: String) {
        synchronized(lock) {
            seq++
            buf.addLast(json)
            // Each drop advances base, keeping seq - base equal to buf.size; the kept events are
            // numbered base+1 through seq.
            while (buf.size > MAX_KEEP) { buf.removeFirst(); base++ }
        }
    }

    /** Return events strictly newer than after as JSON {now, events}. */
    fun sinceJson(after: Long): String {
        val arr = JSONArray()
        val now: Long
        synchronized(lock) {
            now = seq
            if (after < 0 || after >= now) return """{"now":$now,"events":[]}"""
            // Example: seq 5000, base 1000 holds 1001..5000. after 4990 gives skip 3990 and
            // returns 4991..5000; after 500 starts at 1001 and returns all 4000.
            val from = if (after < base) base else after
            val skip = (from - base).toInt()
            var i = 0
            for (e in buf) {
                // Entries that are not valid JSON objects are left out, but i still advances so
                // positions stay aligned with sequence numbers.
                if (i >= skip) try { arr.put(JSONObject(e)) } catch (_: Exception) { }
                i++
            }
        }
        return """{"now":$now,"events":$arr}"""
    }

    /**
     * Only the current call is cancelled; the loop handles it like a dropped stream and reconnects
     * after the pause.
     */
    fun shutdown() { try { call?.cancel() } catch (_: Exception) { } }
}

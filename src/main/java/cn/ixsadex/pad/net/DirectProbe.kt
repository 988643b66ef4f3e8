package cn.ixsadex.pad.net

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Direct IPv6 probing. Fetches the direct-connect endpoint list from
 * `/54000/direct` on the local base and probes the endpoints one after
 * another; the first reachable base URL is returned.
 *
 *  - At most MAX_PROBE list entries are looked at, deprecated ones are
 *    skipped, and the first success stops probing;
 *  - Probes use short timeouts and do not retry, so dead endpoints are
 *    given up on quickly;
 *  - Only the endpoint's `base` URL is returned.
 *
 * If discovery fails, null is returned and traffic keeps going through Funnel.
 */
internal object DirectProbe {

    private const val TAG = "IxsadexDirect"

    private const val MAX_PROBE = 6

    /** Client for fetching the list: longer timeouts. */
    private fun listClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(16, TimeUnit.SECONDS)
        .build()

    /** Short-timeout client for probing, without retries. */
    private fun probeClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(2500, TimeUnit.MILLISECONDS)
        .callTimeout(4000, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Discover an available direct-connect base URL.
     * Failure / none available → return null.
     */
    fun discover(localBase: String): String? {
        // The list is fetched at most twice with a 2.5 s pause, so this step alone can block about
        // 34.5 s; discover must run off the main thread.
        val lc = listClient()
        val body = run {
            // Retry once on failure (2 attempts total), with a pause in between.
            var result: String? = null
            for (attempt in 1..2) {
                result = try {
                    val req = Request.Builder().url("$localBase/54000/direct").build()
                    lc.newCall(req).execute().use { r ->
                        if (!r.isSuccessful) { Log.w(TAG, "取直连清单返回 HTTP ${r.code}"); null }
                        else r.body?.string()
                    }
                } catch (e: Exception) { Log.w(TAG, "取直连清单失败(第 $attempt 次)：${e.message}"); null }
                if (result != null) break
                // Pause only between the two attempts; there is no sleep after the second failure.
                if (attempt == 1) Thread.sleep(2500)
            }
            result
        } ?: return null
        // Malformed JSON and a missing or non-array endpoints field both end discovery with null.
        val arr = try { JSONObject(body).optJSONArray("endpoints") } catch (e: Exception) {
            Log.w(TAG, "直连清单解析失败：${e.message}"); null
        } ?: return null
        val pc = probeClient()
        // The cap counts list positions, not probes: deprecated or baseless entries still use up
        // one of the six. Six probes at 4 s each bound the loop near 24 s.
        val n = arr.length().coerceAtMost(MAX_PROBE)
        for (i in 0 until n) {
            val ep = arr.optJSONObject(i) ?: continue
            if (ep.optBoolean("deprecated", false)) continue
            // optString gives an empty string for a missing base, which skips the entry.
            val base = ep.optString("base").ifEmpty { continue }
            if (alive(pc, base)) {
                Log.i(TAG, "IPv6 直连可用：$base")
                return base
            }
            Log.i(TAG, "直连不可用，跳过：$base")
        }
        Log.i(TAG, "没有可用的直连端点，继续走 Funnel")
        return null
    }

    /** Does `$base/pad/version` respond? 2xx = reachable. */
    private fun alive(c: OkHttpClient, base: String): Boolean = try {
        // A malformed base makes the request builder throw; that, timeouts and non-2xx replies all
        // count as unreachable.
        c.newCall(Request.Builder().url("$base/pad/version").build())
            .execute().use { it.isSuccessful }
    } catch (e: Exception) {
        Log.i(TAG, "探测失败 $base：${e.message}"); false
    }
}

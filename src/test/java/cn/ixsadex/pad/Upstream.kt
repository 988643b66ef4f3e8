package cn.ixsadex.pad

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.fail
import stubs.UpstreamStub

/** The one upstream stand-in of a test run, as EventHub starts only once, on the first upstream. */
object Upstream {
    val files: File = Files.createTempDirectory("upstream-files").toFile()
    /**
     * The property is set when Upstream is first touched. The tests touch it in field
     * initializers, before they build a LocalServer or MainActivity.
     */
    val stub = UpstreamStub(files).also { System.setProperty("ixsadex.upstream", it.base) }
}

class Reply(val code: Int, val conn: HttpURLConnection, val body: String)

fun fetch(url: String, method: String = "GET", body: String? = null, headers: Map<String, String> = emptyMap()): Reply {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    val code = conn.responseCode
    /**
     * Codes 400 and up are read from the error stream; a missing stream gives an empty body.
     */
    val text = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.reader().readText() } ?: ""
    return Reply(code, conn, text)
}

fun waitFor(what: String, done: () -> Boolean) {
    // Polls every 20 ms and fails the test after 10 seconds.
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > until) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

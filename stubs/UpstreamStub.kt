// Stand-in for the upstream host, the panel's backend behind Funnel: not the real server, only what
// the app's code calls, for the tests and the start. It listens on loopback, on a free port:
//  - GET /api/ixsadex/events is a text/event-stream kept open; each JSON body POSTed to
//    /api/ixsadex/events goes out as one data: event to every open stream;
//  - any other /api/... answers JSON echoing the method, path, query, X-Auth-Token and body;
//  - the maintenance service answers under /54000/... here, and without that prefix on a second
//    listener of its own, the direct endpoint on [::1]: direct (the endpoint list), pad/version,
//    files/<name> (a file of the folder it was given); any other path echoes as /api/... does.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class UpstreamStub(private val files: File) {

    /** Entries that `direct` lists before the direct listener's own, as JSON objects. */
    val endpoints = CopyOnWriteArrayList<String>()

    /** The X-Auth-Token of each event stream opened, in order ("" for none). */
    val streamTokens = CopyOnWriteArrayList<String>()

    private val streams = CopyOnWriteArrayList<HttpExchange>()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "upstream-stub").apply { isDaemon = true } }

    private val upstream = listen(InetAddress.getByName("127.0.0.1")) { ex ->
        val path = ex.requestURI.path
        when {
            path.startsWith("/54000/") -> maintenance(ex, path.removePrefix("/54000"))
            path == "/api/ixsadex/events" -> if (ex.requestMethod == "POST") publish(ex) else subscribe(ex)
            path.startsWith("/api/") -> echo(ex)
            else -> reply(ex, 404, "text/plain", "no such path".toByteArray())
        }
    }
    private val direct = listen(InetAddress.getByName("::1")) { ex -> maintenance(ex, ex.requestURI.path) }

    val base = "http://127.0.0.1:${upstream.address.port}"
    val directBase = "http://[::1]:${direct.address.port}"

    private fun listen(host: InetAddress, handle: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress(host, 0), 0).apply {
            createContext("/") { ex -> try { handle(ex) } catch (_: Exception) { ex.close() } }
            executor = pool
            start()
        }

    private fun subscribe(ex: HttpExchange) {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.flush()
        streams.add(ex)
        streamTokens.add(ex.requestHeaders.getFirst("X-Auth-Token") ?: "")
    }

    private fun publish(ex: HttpExchange) {
        val event = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).toString()
        val frame = "data: $event\n\n".toByteArray()
        var sent = 0
        for (s in streams) {
            try {
                synchronized(s) { s.responseBody.write(frame); s.responseBody.flush() }
                sent++
            } catch (_: IOException) {
                streams.remove(s)
            }
        }
        reply(ex, 200, "application/json", JSONObject().put("sent", sent).toString().toByteArray())
    }

    private fun echo(ex: HttpExchange) {
        val json = JSONObject()
            .put("method", ex.requestMethod)
            .put("path", ex.requestURI.path)
            .put("query", ex.requestURI.rawQuery ?: "")
            .put("token", ex.requestHeaders.getFirst("X-Auth-Token") ?: "")
            .put("body", ex.requestBody.readBytes().toString(Charsets.UTF_8))
        reply(ex, 200, "application/json", json.toString().toByteArray())
    }

    private fun maintenance(ex: HttpExchange, path: String) {
        when {
            path == "/direct" -> {
                val list = JSONArray()
                endpoints.forEach { list.put(JSONObject(it)) }
                list.put(JSONObject().put("base", directBase))
                reply(ex, 200, "application/json", JSONObject().put("endpoints", list).toString().toByteArray())
            }
            path == "/pad/version" -> {
                val names = JSONArray(files.listFiles()?.filter { it.isFile }?.map { it.name }?.sorted())
                reply(ex, 200, "application/json", JSONObject().put("files", names).toString().toByteArray())
            }
            path.startsWith("/files/") -> file(ex, File(files, path.removePrefix("/files/")))
            else -> echo(ex)
        }
    }

    /** Serves the file whole, or the one range `bytes=a-b` / `bytes=a-` asks for. */
    private fun file(ex: HttpExchange, f: File) {
        if (f.parentFile != files || !f.isFile) return reply(ex, 404, "text/plain", "no such file".toByteArray())
        val all = f.readBytes()
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range") ?: "")
        val from = range?.groupValues?.get(1)?.toInt() ?: 0
        val to = range?.groupValues?.get(2)?.toIntOrNull()?.coerceAtMost(all.size - 1) ?: (all.size - 1)
        val bytes = all.copyOfRange(from.coerceAtMost(all.size), to + 1)
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"${f.name}\"")
        ex.responseHeaders.set("X-Checksum-Sha256", sha)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (range != null) ex.responseHeaders.set("Content-Range", "bytes $from-$to/${all.size}")
        val type = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
        reply(ex, if (range != null) 206 else 200, type, bytes)
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

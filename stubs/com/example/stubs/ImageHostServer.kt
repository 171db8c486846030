// STAND-IN, not the real service: a local replacement for the ImgBB image host, for runs and tests.
// Point the app at it with System.setProperty("imgbb.upload.url", server.uploadUrl).
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** Stores each posted image (form fields key, image = base64) and serves it at /i/ID.png. */
class ImageHostServer(bindPort: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", bindPort), 0)
    private val images = ConcurrentHashMap<String, ByteArray>()
    val port: Int get() = server.address.port
    val uploadUrl: String get() = "http://127.0.0.1:$port/1/upload"

    init {
        server.createContext("/1/upload") { ex ->
            val form = String(ex.requestBody.readBytes()).split("&").mapNotNull {
                // Only a URL-encoded form body is split into fields here, unlike ImgBB, which also
                // takes a multipart upload.
                val kv = it.split("=", limit = 2)
                if (kv.size == 2) URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8") else null
            }.toMap()
            val image = form["image"]
            // Any non-blank key is accepted, unlike ImgBB, which rejects an invalid API key.
            if (form["key"].isNullOrBlank() || image.isNullOrBlank()) {
                reply(ex, 400, "application/json",
                    """{"status_code":400,"error":{"message":"Missing key or image","code":100},"status_txt":"Bad Request"}""")
            } else {
                val id = "img" + (images.size + 1)
                images[id] = Base64.getMimeDecoder().decode(image)
                val url = "http://127.0.0.1:$port/i/$id.png"
                reply(ex, 200, "application/json",
                    """{"data":{"id":"$id","url":"$url","display_url":"$url"},"success":true,"status":200}""")
            }
        }
        server.createContext("/i/") { ex ->
            val bytes = images[ex.requestURI.path.substringAfterLast('/').substringBefore('.')]
            if (bytes == null) reply(ex, 404, "text/plain", "Not found") else reply(ex, 200, "image/png", bytes)
        }
        server.start()
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

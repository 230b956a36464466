// Stand-in for the app's server (BuildConfig.API_BASE), which can't be had here. It serves one
// folder on 127.0.0.1 at a free port: GET /web/manifest lists the folder's files with their
// sha256, and GET /<path> answers that file.
package com.renlalia.xiaoke

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val root: File) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val file = File(root, path)
            val body = when {
                path == "web/manifest" -> manifest().toByteArray()
                file.isFile -> file.readBytes()
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }

    val base get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun manifest(): String {
        val files = root.walkTopDown().filter { it.isFile }.map {
            JSONObject().put("path", it.relativeTo(root).path).put("sha256", WebAssets.sha256(it.readBytes()))
        }
        return JSONObject().put("files", JSONArray(files.toList())).toString()
    }
}

/*
 * Performs a blocking GET and returns the status and body, folding every exception into a null
 * result.
 */
package com.renlalia.xiaoke

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 最简单的 HTTP GET。
 */
object Net {

    class Result(val code: Int, val body: ByteArray) {
        /** body 不是 JSON 对象就返回 null。 */
        fun json(): JSONObject? = try { JSONObject(String(body)) } catch (e: Exception) { null }
    }

    /** 请求失败(连不上、超时)返回 null。 */
    fun request(url: String, connectMs: Int): Result? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = connectMs
        try {
            // Statuses of 400 or more read errorStream, which may be null and then gives an empty
            // body, so such replies still return a Result.
            val s = if (c.responseCode >= 400) c.errorStream else c.inputStream
            Result(c.responseCode, s?.use { it.readBytes() } ?: byteArrayOf())
        } finally { c.disconnect() }
    } catch (e: Exception) { null }
}

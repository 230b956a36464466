package com.renlalia.xiaoke

import android.content.Context
import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 前端资源:内置铺底 + 按文件增量热更新。
 */
object WebAssets {

    private const val TAG = "WebAssets"
    const val HOST = "appassets.androidplatform.net"
    const val PAGE = "https://$HOST/web/index.html"

    fun dir(ctx: Context) = File(ctx.filesDir, "web")
    private fun recordFile(ctx: Context) = File(ctx.filesDir, "web_manifest.json")

    /** 内置 index.html 的哈希当构建号。 */
    private fun appBuild(ctx: Context): String {
        // A missing bundled index.html is hashed as empty bytes rather than failing.
        val idx = try { ctx.assets.open("web/index.html").use { it.readBytes() } }
                  catch (e: Exception) { byteArrayOf() }
        // Any change to the bundled index.html changes these 12 hex characters, so a new APK
        // forces a fresh copy.
        return "1.1.0-beta." + sha256(idx).take(12)
    }

    /**
     * 把内置前端铺到 [filesDir]/web。
     *
     * 目录已存在且构建号没变就跳过。
     */
    fun prepare(ctx: Context) {
        val dst = dir(ctx)
        val build = appBuild(ctx)
        if (dst.exists() && load(ctx).optString("build") == build) return
        // Deleting the directory also discards every file that sync downloaded earlier.
        dst.deleteRecursively()
        copyAsset(ctx, "web", dst)
        save(ctx, build, scan(dst))
        Log.i(TAG, "已用内置前端铺底")
    }

    private fun copyAsset(ctx: Context, path: String, dst: File) {
        val children = ctx.assets.list(path) ?: emptyArray()
        // An asset path that lists no children is treated as a file and copied byte for byte.
        if (children.isEmpty()) {
            // 没有子项就当文件处理
            dst.parentFile?.mkdirs()
            ctx.assets.open(path).use { i -> dst.outputStream().use { o -> i.copyTo(o) } }
        } else {
            dst.mkdirs()
            for (c in children) copyAsset(ctx, "$path/$c", File(dst, c))
        }
    }

    /**
     * 按服务端 `/web/manifest` 的清单增量下载更新。
     *
     * 按文件对比 sha256,没变的不下载。先写 `.part` 再 rename;哈希不对就不落盘。
     * 超过时间预算就停下,剩下的留到下次。
     */
    fun sync(ctx: Context, base: String, budgetMs: Long, ready: () -> Unit, done: (Boolean) -> Unit) {
        // ready and done run on this worker thread, and each return path calls ready before done.
        thread(name = "web-sync") {
            val t0 = System.currentTimeMillis()
            val man = Net.request("$base/web/manifest", connectMs = 6000)
            val files = man?.takeIf { it.code == 200 }?.json()?.optJSONArray("files")
            if (files == null) { ready(); done(false); return@thread }

            val rec = load(ctx)
            val have = rec.optJSONObject("files") ?: JSONObject()
            val want = files.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            // A file is needed when its recorded hash is absent or differs. The stable sort puts
            // paths ending in .html last, so [a.html, b.js] becomes [b.js, a.html].
            val need = want.filter { have.optString(it.getString("path")) != it.getString("sha256") }
                           .sortedBy { it.getString("path").endsWith(".html") }

            // html 排在最后更新
            Log.i(TAG, "基线 ${have.length()} 个,服务端 ${files.length()} 个,需更新 ${need.size} 个")
            if (need.isEmpty()) { ready(); done(false); return@thread }

            val dst = dir(ctx)
            var changedHtml = false
            var got = 0
            for (f in need) {
                // The budget is checked only before each download. Files left over keep their old
                // hashes and are retried on the next sync.
                if (System.currentTimeMillis() - t0 > budgetMs) break
                val path = f.getString("path")
                val sha  = f.getString("sha256")
                // 绝对路径和 .. 都跳过,不让清单把文件写出 web 目录
                if (path.startsWith("/") || path.split("/").contains("..")) continue
                val r = Net.request("$base/$path", connectMs = 30000)
                // On a failed request or a hash mismatch, nothing is written and the record is
                // unchanged.
                if (r == null || r.code != 200 || sha256(r.body) != sha) { Log.w(TAG, "没下到 $path"); continue }

                val out = File(dst, path)
                out.parentFile?.mkdirs()
                val part = File(out.path + ".part")
                part.writeBytes(r.body)
                // If the rename fails, the record is not updated and the file is needed again next
                // time.
                if (part.renameTo(out)) {
                    have.put(path, sha)
                    save(ctx, rec.optString("build"), have)  // 每落一个就记,断了下次接着补
                    got++
                    if (path == "index.html") changedHtml = true
                }
            }
            Log.i(TAG, "本次更新了 $got 个文件")
            ready()
            // done receives true only when the top-level index.html was replaced.
            done(changedHtml)
        }
    }

    /** 把本地铺底目录挂到 WebView。 */
    fun loader(ctx: Context, inject: (() -> String)? = null): WebViewAssetLoader {
        val local = WebViewAssetLoader.InternalStoragePathHandler(ctx, dir(ctx))
        val handler = WebViewAssetLoader.PathHandler { p ->
            // index.html 在 <head> 之后插入预注入脚本,让它先于页面自己的脚本运行
            if (inject != null && p == "index.html") {
                val html = File(dir(ctx), "index.html").takeIf { it.exists() }?.readText()
                    ?: return@PathHandler null
                // The first "<head>" is found case-insensitively. For "<html><head><title>" the
                // script lands right after "<head>".
                val i = html.indexOf("<head>", ignoreCase = true)
                val code = "<script>${inject()}</script>"
                val patched = if (i >= 0) {
                    val at = i + "<head>".length
                    html.substring(0, at) + code + html.substring(at)
                } else code + html
                WebResourceResponse("text/html", "utf-8", patched.byteInputStream())
                    .apply { responseHeaders = mapOf("Cache-Control" to "no-store") }
            } else {
                local.handle(p)
            }
        }
        return WebViewAssetLoader.Builder()
            .setDomain(HOST)
            .addPathHandler("/web/", handler)
            .build()
    }

    /**
     * Keys are paths relative to the directory, such as "js/app.js", which is the form the
     * manifest paths are compared in.
     */
    private fun scan(dir: File): JSONObject {
        val m = JSONObject()
        val root = dir.canonicalPath + "/"
        dir.walkTopDown().filter { it.isFile }.forEach {
            m.put(it.canonicalPath.removePrefix(root), sha256(it.readBytes()))
        }
        return m
    }

    /**
     * A missing or unreadable record becomes an empty object. prepare then copies everything
     * again, and sync treats every file as needed.
     */
    private fun load(ctx: Context): JSONObject =
        try { JSONObject(recordFile(ctx).readText()) } catch (e: Exception) { JSONObject() }

    private fun save(ctx: Context, build: String, files: JSONObject) {
        recordFile(ctx).writeText(JSONObject()
            .put("build", build).put("files", files).toString())
    }

    /**
     * Returns 64 lowercase hex characters.
     */
    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}

/*
 * Exercises WebAssets. prepare copies the bundled web folder and records its hashes. sync
 * downloads only the files whose server hash differs from the record and reports ready, then
 * whether anything changed. The loader serves the folder and injects a script into index.html
 * only.
 */
package com.renlalia.xiaoke

import android.net.Uri
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebAssetsTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    private val index get() = File(WebAssets.dir(ctx), "index.html")

    @Test fun prepareLaysOutTheBundleOnce() {
        WebAssets.prepare(ctx)
        val bundled = ctx.assets.open("web/index.html").use { it.readBytes() }
        assertArrayEquals(bundled, index.readBytes())
        val record = JSONObject(File(ctx.filesDir, "web_manifest.json").readText())
        // The record maps each relative path to the sha256 of its bytes.
        assertEquals(WebAssets.sha256(bundled), record.getJSONObject("files").getString("index.html"))
        index.writeText("edited")
        WebAssets.prepare(ctx)
        // While the record exists, a second prepare leaves local edits alone.
        assertEquals("edited", index.readText())
        File(ctx.filesDir, "web_manifest.json").writeText("{}")
        // An empty record makes prepare copy the bundle again over the edit.
        WebAssets.prepare(ctx)
        assertArrayEquals(bundled, index.readBytes())
    }

    @Test fun syncDownloadsOnlyChangedFiles() {
        WebAssets.prepare(ctx)
        val root = Files.createTempDirectory("api").toFile()
        File(root, "index.html").writeText("<html><head></head>new</html>")
        File(root, "js").mkdirs()
        File(root, "js/app.js").writeText("app()")
        val server = ApiServer(root)
        try {
            // index.html changed and js/app.js is new, so changed is true.
            assertEquals(true, sync(server.base))
            assertEquals("<html><head></head>new</html>", index.readText())
            val js = File(WebAssets.dir(ctx), "js/app.js")
            assertEquals("app()", js.readText())
            js.writeText("local")
            // The local edit is kept, and changed is false. The server hash matches the recorded
            // one, so the comparison is against the record, not the file on disk.
            assertEquals(false, sync(server.base))
            assertEquals("local", js.readText())
        } finally { server.stop() }
    }

    @Test fun syncWithoutServerGivesReadyAndFalse() {
        // Nothing listens on port 1, yet ready still fires and done reports false.
        assertEquals(false, sync("http://127.0.0.1:1"))
    }

    private fun sync(base: String): Boolean {
        var ready = false
        var changed = false
        val latch = CountDownLatch(1)
        // done sets changed before counting down, so the value is visible once await returns.
        WebAssets.sync(ctx, base, 10000, { ready = true }, { changed = it; latch.countDown() })
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        assertTrue(ready)
        return changed
    }

    @Test fun loaderInjectsIntoIndexOnly() {
        val dir = WebAssets.dir(ctx).apply { mkdirs() }
        val loader = WebAssets.loader(ctx) { "go()" }
        index.writeText("<html><HEAD></HEAD></html>")
        val page = get(loader, "index.html")
        // no-store keeps the WebView from caching the page, so each load calls the injecting
        // lambda again.
        assertEquals("no-store", page.responseHeaders["Cache-Control"])
        // The script goes right after the head tag, which is matched regardless of case.
        assertEquals("<html><HEAD><script>go()</script></HEAD></html>", page.data.reader().readText())
        index.writeText("<p>x</p>")
        // Without a head tag the script is put at the very start.
        assertEquals("<script>go()</script><p>x</p>", get(loader, "index.html").data.reader().readText())
        File(dir, "app.js").writeText("app()")
        // Files other than index.html pass through unchanged.
        assertEquals("app()", get(loader, "app.js").data.reader().readText())
    }

    private fun get(loader: WebViewAssetLoader, path: String) =
        loader.shouldInterceptRequest(Uri.parse("https://${WebAssets.HOST}/web/$path"))!!
}

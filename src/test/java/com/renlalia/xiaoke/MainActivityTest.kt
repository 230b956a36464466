/*
 * Starts MainActivity against a local ApiServer chosen through the api.base property, with a saved
 * token. It checks that the WebView loads WebAssets.PAGE once sync reports ready, and that the
 * served page is the server's index.html with the session script inside head.
 */
package com.renlalia.xiaoke

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test fun startShowsTheServersPageWithTheSession() {
        val root = Files.createTempDirectory("api").toFile()
        File(root, "index.html").writeText("<html><head></head>server</html>")
        val server = ApiServer(root)
        // Set before the activity is built, because onCreate reads it once.
        System.setProperty("api.base", server.base)
        try {
            Session.init(RuntimeEnvironment.getApplication())
            Session.token = "t1"
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            val end = System.currentTimeMillis() + 20000
            // The ready callback posts through runOnUiThread, and that post runs only when the
            // paused main looper is idled, so the loop idles it until the load lands or 20 seconds
            // pass.
            while (shadowOf(web).lastLoadedUrl == null && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(WebAssets.PAGE, shadowOf(web).lastLoadedUrl)
            @Suppress("DEPRECATION")
            val page = web.webViewClient.shouldInterceptRequest(web, WebAssets.PAGE)!!
            // The code was never set, so it serializes as null.
            assertEquals("<html><head><script>window.session={\"token\":\"t1\",\"code\":null}</script></head>server</html>",
                page.data.reader().readText())
        } finally {
            server.stop()
            // Cleared so later tests fall back to BuildConfig.API_BASE.
            System.clearProperty("api.base")
        }
    }
}

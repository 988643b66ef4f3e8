package cn.ixsadex.pad

import android.view.ViewGroup
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val stub = Upstream.stub

    @Test
    fun startLoadsThePanelFromTheLocalServer() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, Regex("http://127\\.0\\.0\\.1:\\d+/index\\.html\\?v=1\\.0\\.0&pad=1").matches(url))
        val conn = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, conn.responseCode)
        assertTrue(conn.inputStream.reader().readText().contains("id=\"overlay\""))
        controller.destroy()
    }
}

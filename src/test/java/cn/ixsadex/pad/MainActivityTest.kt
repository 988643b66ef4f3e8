/*
 * Robolectric tests of MainActivity: start() builds and sets up the activity and finds its
 * WebView, and each test then drives it only through Robolectric shadows. The tests reach the
 * IxsadexPad JavaScript bridge, the WebViewClient and WebChromeClient, the download listener, the
 * back dispatcher and the lifecycle. All tests share the run-wide Upstream.stub, so stop() clears
 * its endpoint list after each test and destroys every activity still alive. Channel discovery
 * ends after start() returns, so tests that depend on it poll with waitFor instead of asserting at
 * once.
 */
package cn.ixsadex.pad

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val stub = Upstream.stub
    /**
     * Every controller start() built, so stop() can tear down all of them, including both
     * activities of a test that calls start() twice.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    private fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += controller
        activity = controller.get()
        // The WebView must be the first child of android.R.id.content; any other layout fails this
        // cast and every test with it.
        web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    @After
    fun stop() {
        stub.endpoints.clear()
        // Skips activities a test already destroyed itself, as the lifecycle test does, so each
        // activity is torn down once.
        controllers.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private val bridge get() = shadowOf(web).getJavascriptInterface("IxsadexPad") as MainActivity.PadBridge
    private val base get() = shadowOf(web).lastLoadedUrl.substringBefore("/index.html")
    private val downloads get() = activity.getSystemService(DownloadManager::class.java)!!

    private fun waitForDirect() = waitFor("the direct channel") { bridge.channel() == "IPv6 直连" }

    @Test
    fun startLoadsThePanelFromTheLocalServer() {
        start()
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, Regex("http://127\\.0\\.0\\.1:\\d+/index\\.html\\?v=1\\.0\\.0&pad=1").matches(url))
        val page = fetch(url)
        assertEquals(200, page.code)
        assertTrue(page.body.contains("id=\"overlay\""))
    }

    @Test
    fun bridgeGivesTokenVersionAndChannel() {
        // Six dead entries fill the six places discovery looks at. The direct listener's own entry
        // comes after them and is never reached, so the channel stays on Funnel with an empty
        // detail.
        stub.endpoints += List(6) { """{"base":"http://127.0.0.1:1"}""" }
        start()
        // Waits on the log line written when discovery gives up, so the assertions below see its
        // final result.
        waitFor("discovery to give up") {
            ShadowLog.getLogsForTag("IxsadexPad").any { it.msg.startsWith("没有可用的直连端点") }
        }
        assertEquals("公网 Funnel", bridge.channel())
        assertEquals("", bridge.channelDetail())

        stub.endpoints.clear()
        start()
        waitForDirect()
        assertEquals(stub.directBase, bridge.channelDetail())
        bridge.setAuthToken("account-token")
        assertEquals("account-token", bridge.authToken())
        assertEquals("1.0.0", bridge.appVersion())
    }

    @Test
    fun downloadApkEnqueuesIntoDownloadsAndReportsProgress() {
        start()
        waitForDirect()
        // How downloadApk resolves its URL once the direct channel is active: an absolute URL is
        // kept, a path under /54000 goes to the direct base without that prefix, and any other
        // path resolves against the local server.
        val resolved = mapOf(
            "http://127.0.0.1:9/pad.apk" to "http://127.0.0.1:9/pad.apk",
            "/54000/files/pad.apk" to stub.directBase + "/files/pad.apk",
            "/pad.apk" to "$base/pad.apk",
        )
        for ((url, expected) in resolved) {
            val request = shadowOf(shadowOf(downloads).getRequest(bridge.downloadApk(url, "new/pad:1?.apk")))
            assertEquals(expected, request.uri.toString())
            // The name given was new/pad:1?.apk; the slash, colon and question mark each become an
            // underscore, and the file lands under Download.
            assertTrue(request.destination.path, request.destination.path!!.endsWith("/Download/new_pad_1_.apk"))
        }
        val id = bridge.downloadApk("/pad.apk", "pad.apk")
        shadowOf(shadowOf(downloads).getRequest(id)).apply {
            bytesSoFar = 5; totalSize = 10; status = DownloadManager.STATUS_RUNNING
        }
        // The progress string joins bytes so far, total size and status with bars; 2 is the value
        // of DownloadManager.STATUS_RUNNING. An id with no request gives an empty string.
        assertEquals("5|10|2", bridge.downloadProgress(id))
        assertEquals("", bridge.downloadProgress(id + 100))
    }

    @Test
    fun pageDownloadGoesToDownloadManagerWithItsType() {
        start()
        shadowOf(web).downloadListener.onDownloadStart("$base/report.pdf", "ua", "attachment", "application/pdf", 3)
        // The listener returns no id, so the test takes the request with the largest id in the
        // query as the newest one.
        val id = downloads.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.max()
        }
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals("$base/report.pdf", request.uri.toString())
        assertEquals("application/pdf", request.mimeType)
    }

    @Test
    fun localLinksStayAndOthersOpenOutside() {
        start()
        val client = shadowOf(web).webViewClient
        // Links on the local server, and on localhost at another port, stay in the WebView: the
        // call returns false and no activity starts.
        for (url in listOf("$base/a", "http://localhost:8080/b")) {
            assertFalse(client.shouldOverrideUrlLoading(web, link(url)))
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        // Any other host returns true and is handed to an ACTION_VIEW activity with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://docs.example/manual")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://docs.example/manual", opened.dataString)
    }

    @Test
    fun fileChooserHandsPickedUrisBack() {
        start()
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // A single pick comes back from the result's data URI, several picks from its clipData in
        // order, and a cancel gives null.
        assertArrayEquals(arrayOf(one), choose(false, Activity.RESULT_OK, Intent().setData(one)))
        val both = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        assertArrayEquals(arrayOf(one, two), choose(true, Activity.RESULT_OK, both))
        assertNull(choose(false, Activity.RESULT_CANCELED, null))
    }

    private fun choose(multiple: Boolean, result: Int, data: Intent?): Array<Uri>? {
        // Starts as an empty array, not null, so a null result proves the callback really ran with
        // null.
        var picked: Array<Uri>? = emptyArray()
        val mode = if (multiple) WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE else WebChromeClient.FileChooserParams.MODE_OPEN
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, chooserParams(mode)))
        val started = shadowOf(activity).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val picker = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The started intent is a chooser that wraps the picker; the picker's ALLOW_MULTIPLE extra
        // must match the chooser mode.
        assertEquals(multiple, picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Delivers the result to the activity as if the picker had returned, which is what fires
        // the ValueCallback.
        shadowOf(activity).receiveResult(started.intent, result, data)
        return picked
    }

    @Test
    fun microphoneIsGrantedWhenHeldOrAllowedAndOtherResourcesDenied() {
        start()
        val app = shadowOf(activity.application)
        val chrome = shadowOf(web).webChromeClient
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

        // Any resource other than audio capture is denied.
        val video = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertTrue(video.denied)

        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        // While RECORD_AUDIO is held, audio capture is granted at once with exactly the resources
        // the page asked for.
        assertArrayEquals(arrayOf(audio), PageRequest(audio).also { chrome.onPermissionRequest(it) }.granted)

        app.denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Without the permission, each audio request asks for RECORD_AUDIO, and the answer then
        // grants or denies the waiting page request; both answers are checked.
        for (answer in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)) {
            val request = PageRequest(audio).also { chrome.onPermissionRequest(it) }
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
            assertEquals(answer == PackageManager.PERMISSION_DENIED, request.denied)
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, request.granted != null)
        }
    }

    @Test
    fun backKeyClosesTheOverlayThenGoesBackThenFinishes() {
        start()
        val shadow = shadowOf(web)
        // Each back press asks the page whether its overlay is open; the callback receives the
        // evaluateJavascript result, a JSON string such as "1".
        fun back(pageAnswer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(shadow.lastEvaluatedJavascript.contains("getElementById('overlay')"))
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        shadow.setCanGoBack(true)
        // Overlay open: no goBack, even though history exists.
        back("\"1\"")
        assertEquals(0, shadow.goBackInvocations)
        // Overlay closed and history present: one goBack, and the activity keeps running.
        back("\"0\"")
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        // Overlay closed and no history left: the activity finishes.
        back("\"0\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecyclePausesResumesAndStopsEverything() {
        start()
        val controller = controllers.last()
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        val url = "$base/index.html"
        // The local server answers while the activity is alive. After destroy, the same URL fails
        // to connect, so the server stops with the activity.
        assertEquals(200, fetch(url).code)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertThrows(IOException::class.java) { fetch(url) }
    }

    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun chooserParams(mode: Int) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** A page's request for capture, as the WebView hands it to onPermissionRequest. */
    private class PageRequest(private vararg val asked: String) : PermissionRequest() {
        /**
         * Stays null until grant() runs, then holds the granted resources; denied turns true on
         * deny().
         */
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("http://127.0.0.1")
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }
}

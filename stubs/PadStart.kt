// The start: a stand-in for the tablet that launches the app. It starts the upstream stand-in
// (UpstreamStub) and MainActivity under Robolectric, the app's host here, with the setting
// ixsadex.upstream pointed at the stand-in, prints both URLs and keeps them running for
// -Dpad.seconds (default 300); -Dpad.files names the folder the stand-in serves files from.
// README.md gives the command.
package stubs

import android.view.ViewGroup
import android.webkit.WebView
import cn.ixsadex.pad.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PadStart {

    @Test
    fun run() {
        val stub = UpstreamStub(File(System.getProperty("pad.files", ".")).absoluteFile)
        System.setProperty("ixsadex.upstream", stub.base)
        ShadowLog.stream = System.out
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("local server:        ${shadowOf(web).lastLoadedUrl.substringBefore("/index.html")}")
        println("upstream stand-in:   ${stub.base}")
        println("its direct endpoint: ${stub.directBase}")
        Thread.sleep(System.getProperty("pad.seconds", "300").toLong() * 1000)
        controller.pause().stop().destroy()
    }
}

/*
 * Each test gets a new LocalServer, so settings changed on it don't leak into the next test, while
 * stub state such as endpoints is shared and each test must clear its own.
 */
package cn.ixsadex.pad.net

import cn.ixsadex.pad.Upstream
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** A LocalServer on the upstream stand-in, started before each test and shut down after it. */
abstract class OnLocalServer {

    protected val stub = Upstream.stub
    protected lateinit var server: LocalServer

    @Before
    fun startServer() {
        server = LocalServer(RuntimeEnvironment.getApplication(), stub.base)
        server.start(30000, false)
    }

    @After
    fun stopServer() = server.shutdown()
}

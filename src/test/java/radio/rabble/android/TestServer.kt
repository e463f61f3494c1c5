package radio.rabble.android

import java.io.File
import stubserver.StubServer

/** Starts a fresh stand-in server from the shipped seed and points the app at it. */
object TestServer {
    fun start(): StubServer {
        val server = StubServer(File("stubs/server/seed.json"))
        System.setProperty("rabble.baseUrl", server.start())
        return server
    }
}

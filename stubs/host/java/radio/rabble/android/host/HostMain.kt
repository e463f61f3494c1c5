// The run command's host: plays the device's part under Robolectric (starts the stand-in server, runs the app, reads commands).
@file:JvmName("HostMain")

package radio.rabble.android.host

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import kotlin.system.exitProcess
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import radio.rabble.android.MainActivity

/** The stand-in server the app talks to (`offline` stops it, `online` starts it again). */
lateinit var server: stubserver.StubServer

/** Args: [seed file] [port]. Runs [HostSession], which starts the stand-in server first. */
fun main(args: Array<String>) {
    System.setProperty("host.seed", args.getOrNull(0) ?: "stubs/server/seed.json")
    System.setProperty("host.port", args.getOrNull(1) ?: "0")
    val result = JUnitCore().run(HostSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

// Not wider than 320dp: on a wider screen a dialog window is measured twice per pass, and a text
// field in it then never lets Compose settle under Robolectric.
/** The app's process under Robolectric: RabbleApp, then MainActivity, then commands from stdin. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w320dp-h800dp")
class HostSession {
    companion object {
        /** Runs in Robolectric's sandbox, before RabbleApp reads the server's URL. */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // A second app joins the server of a run command already going (-Drabble.baseUrl=… in run.jvmArgs).
            if (System.getProperty("rabble.baseUrl") != null) return
            server = stubserver.StubServer(File(System.getProperty("host.seed")))
            val baseUrl = server.start(System.getProperty("host.port").toInt())
            System.setProperty("rabble.baseUrl", baseUrl)
            println("# server at $baseUrl")
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Any URL the app plays is a three-minute track that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        Host(compose).loop(System.`in`.bufferedReader())
        // Ends here: closing the activity can wait on a room that is still live.
        System.out.flush()
        exitProcess(0)
    }
}

// The run command's host: plays the device's part under Robolectric (starts the stand-in server, runs the app, reads commands).
@file:JvmName("HostMain")

package radio.rabble.android.host

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import radio.rabble.android.MainActivity

/** Args: [seed file] [port]. Starts the stand-in server, points the app at it and runs [HostSession]. */
fun main(args: Array<String>) {
    val seed = File(args.getOrNull(0) ?: "stubs/server/seed.json")
    val baseUrl = stubserver.StubServer(seed).start(args.getOrNull(1)?.toInt() ?: 0)
    System.setProperty("rabble.baseUrl", baseUrl)
    println("# server at $baseUrl")
    val result = JUnitCore().run(HostSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The app's process under Robolectric: RabbleApp, then MainActivity, then commands from stdin. */
// Not wider than 320dp: on a wider screen a dialog window is measured twice per pass, and a text
// field in it then never lets Compose settle under Robolectric.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w320dp-h800dp")
class HostSession {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Any URL the app plays is a three-minute track that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        Host(compose).loop(System.`in`.bufferedReader())
    }
}

// The run command's host: plays the device's part under Robolectric (the commands read from stdin).
package radio.rabble.android.host

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import radio.rabble.android.MainActivity
import radio.rabble.android.RabbleApp
import radio.rabble.android.RabbleMessagingService
import radio.rabble.android.data.SessionStore

class Host(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    private var activity: MainActivity = compose.activity
    private var scenario = compose.activityRule.scenario
    private val app get() = activity.application as RabbleApp
    private var answered: Any? = null
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    fun loop(input: BufferedReader) {
        val echo = System.console() == null
        settle()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            if (echo) println("> $line")
            if (line == "quit") break
            val cmd = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "screen" -> screen()
                    "tap" -> tap(rest)
                    "type" -> type(rest)
                    "back" -> compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> pass(rest.toLong())
                    "signin" -> signin(rest)
                    "push" -> push(pairs(rest))
                    "work" -> work()
                    "intent" -> compose.runOnUiThread {
                        // From the activity's own intent, so that its scenario still knows it (`restart`).
                        val intent = Intent(activity.intent)
                        pairs(rest).forEach { (k, v) -> intent.putExtra(k, v) }
                        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
                    }
                    "grant" -> grant(if ('.' in rest) rest else "android.permission.$rest")
                    "notifications" -> notifications()
                    "press" -> press(rest)
                    "restart" -> restart()
                    "file" -> file(rest.substringBefore(' '), rest.substringAfter(' ', "").ifEmpty { null })
                    "offline" -> server.stop()
                    "online" -> server.start(URL(app.baseUrl).port)
                    else -> error("unknown command: $cmd")
                }
                settle()
            } catch (e: Throwable) {
                println("! ${(e.message ?: e.javaClass.name).lineSequence().first()}")
            }
            System.out.flush()
        }
    }

    /** Lets [ms] pass on the Compose clock, the main looper and the real clock (network threads). */
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 50)
            Thread.sleep(slice)
            compose.mainClock.advanceTimeBy(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            runServices()
            compose.waitForIdle()
            left -= slice
        }
    }

    /** Gives pending network work and the recompositions after it a short time. */
    private fun settle() = pass(400)

    private fun screen() {
        for (root in compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)) {
            print(root, 0)
        }
    }

    /** What `screen` shows for a node: descriptions, texts, field contents, states. */
    private fun label(node: SemanticsNode): String {
        val c = node.config
        return (c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" } +
            c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.let { "<$it>" }) +
            listOfNotNull(c.getOrNull(SemanticsProperties.ToggleableState)?.let { "{$it}" }) +
            listOfNotNull("{Selected}".takeIf { c.getOrNull(SemanticsProperties.Selected) == true })).joinToString(" ")
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val text = label(node)
        var next = depth
        if (text.isNotEmpty()) {
            println("  ".repeat(depth) + if (SemanticsActions.OnClick in node.config) "[$text]" else text)
            next++
        }
        node.children.forEach { print(it, next) }
    }

    private fun tap(text: String) {
        val exact = hasText(text) or hasContentDescription(text)
        val near = hasText(text, substring = true, ignoreCase = true) or
            hasContentDescription(text, substring = true, ignoreCase = true)
        // A line of `screen` (without its brackets) names its node best.
        val line = SemanticsMatcher("shows \"$text\"") { label(it) == text }
        val node = find(listOf(line and hasClickAction(), exact and hasClickAction(), exact, near and hasClickAction(), near))
            ?: error("nothing shows \"$text\"")
        runCatching { node.performScrollTo() }
        try {
            node.performClick()
        } catch (e: Throwable) {
            // Thrown by the app's own code: on a device that ends the process.
            if (e.stackTrace.none { it.className.startsWith("radio.rabble.android.ui.") }) throw e
            // On a device an uncaught exception here would end the app's process; in this host the
            // handler is only called and the command loop goes on with the same activity and state
            // until `restart`.
            Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e)
            println("! the app crashed ($e); `restart` starts it again")
        }
    }

    /** The first node that matches one of [matchers] in turn, scrolling lists to reach it. */
    private fun find(matchers: List<SemanticsMatcher>) = firstOnTop(matchers) ?: run {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes(false).indices) {
            matchers.forEach { m -> runCatching { lists[i].performScrollToNode(m) } }
        }
        firstOnTop(matchers)
    }

    /** A dialog or menu lies over the page: its nodes come before the page's behind it. */
    private fun firstOnTop(matchers: List<SemanticsMatcher>): SemanticsNodeInteraction? {
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes(false).map { it.id }
        return matchers.firstNotNullOfOrNull { m ->
            val nodes = compose.onAllNodes(m)
            val found = nodes.fetchSemanticsNodes(false)
            found.indices.maxByOrNull { i ->
                var top = found[i]
                while (true) top = top.parent ?: break
                roots.indexOf(top.id) * found.size - i
            }?.let { nodes[it] }
        }
    }

    /** `type LABEL TEXT`: the longest leading words that name a field are its label. */
    private fun type(rest: String) {
        val words = rest.split(' ')
        for (n in words.size downTo 1) {
            val label = words.take(n).joinToString(" ")
            val field = hasSetTextAction() and hasText(label, substring = true, ignoreCase = true)
            val nodes = compose.onAllNodes(field)
            if (nodes.fetchSemanticsNodes(false).isEmpty()) continue
            nodes[0].performTextReplacement(words.drop(n).joinToString(" "))
            return
        }
        error("no field labelled \"$rest\"")
    }

    /** The browser's part of the sign-in page: posts the handle, keeps the cookie, finishes the page. */
    private fun signin(handle: String) {
        val web = findWebView(activity.window.decorView) ?: error("no sign-in page is open")
        val base = app.baseUrl
        val conn = URL("$base/login").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write("handle=${URLEncoder.encode(handle, "UTF-8")}".toByteArray()) }
        val status = conn.responseCode
        val cookies = conn.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
            .filter { it.startsWith(SessionStore.SESSION_COOKIE + "=") }
        cookies.forEach { CookieManager.getInstance().setCookie(base, it) }
        conn.disconnect()
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl ?: "$base/login")
        if (cookies.isEmpty()) println("! sign-in refused (HTTP $status)")
    }

    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }

    /** `push KEY=VAL ... [title=..] [body=..]`: title and body make the notification block. */
    private fun push(fields: MutableMap<String, String>) {
        val title = fields.remove("title")
        val body = fields.remove("body")
        val notification = if (title == null && body == null) null else RemoteMessage.Notification(title, body)
        val service = Robolectric.buildService(RabbleMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(fields, notification))
    }

    /** Runs every enqueued worker once, as if its time and constraints had come. */
    @Suppress("UNCHECKED_CAST")
    private fun work() {
        val wm = WorkManager.getInstance(app)
        val infos = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        if (infos.isEmpty()) println("(no work enqueued)")
        for (info in infos) {
            // WorkManager tags each request with its worker's class name.
            val cls = info.tags.firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }
                ?.takeIf { ListenableWorker::class.java.isAssignableFrom(it) } as Class<ListenableWorker>? ?: continue
            val worker = TestListenableWorkerBuilder.from(app, cls)
                .setId(info.id).setRunAttemptCount(info.runAttemptCount).build()
            val result = worker.startWork().get()
            // One-time work that succeeded is done; periodic work stays for its next period.
            if (result is ListenableWorker.Result.Success && info.periodicityInfo == null) wm.cancelWorkById(info.id)
            println("${cls.simpleName}: $result")
        }
    }

    /** Grants the permission and answers the app's pending request for it, if any. */
    private fun grant(permission: String) {
        shadowOf(app).grantPermissions(permission)
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered || permission !in request.requestedPermissions) return
        answered = request
        val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
        compose.runOnUiThread { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results) }
        println("(answered the app's request for ${request.requestedPermissions.joinToString()})")
    }

    private fun notifications() {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        if (posted.isEmpty()) println("(no notifications)")
        posted.forEach { n ->
            val actions = n.actions.orEmpty().joinToString("") { " [${it.title}]" }
            println("${n.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}$actions")
        }
    }

    /** Sends the pending intent of the posted notifications' action titled [title]. */
    private fun press(title: String) {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val action = posted.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title.toString() == title }
            ?: error("no notification action \"$title\"")
        action.actionIntent.send()
    }

    /** The system's part for services: stops what the app stopped and runs what it started. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // Android numbers start requests separately for each service, but here every service
            // draws from one counter that `restart` does not reset, and flags are always 0, so a
            // service's first start may carry an id above 1.
            services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** A new process for the app: RabbleApp.onCreate runs again, then a fresh MainActivity. */
    private fun restart() {
        val app = app
        scenario.close()
        // A new process on Android gets a fresh Application object with static fields reset, but
        // this calls onCreate again on the same RabbleApp instance, so its fields, static state
        // and the started services in `services` carry over.
        app.onCreate()
        scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).onActivity { activity = it }
    }

    /** Prints the app's file [name], or writes [text] to it. */
    private fun file(name: String, text: String?) {
        val f = File(app.filesDir, name)
        if (text != null) f.writeText(text) else println(if (f.exists()) f.readText() else "(no file $name)")
    }

    /** `KEY=VAL` pairs; a word without `=` continues the value before it. */
    private fun pairs(text: String): MutableMap<String, String> {
        val map = linkedMapOf<String, String>()
        var key: String? = null
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            if ('=' in word) {
                key = word.substringBefore('=')
                map[key] = word.substringAfter('=')
            } else if (key != null) {
                map[key] = map[key] + " " + word
            }
        }
        return map
    }
}

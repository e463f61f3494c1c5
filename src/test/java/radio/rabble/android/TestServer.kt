package radio.rabble.android

import android.webkit.CookieManager
import java.io.File
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import stubserver.StubServer

/** Starts a fresh stand-in server from the shipped seed and points the app at it. */
object TestServer {
    fun start(): StubServer {
        val server = StubServer(File("stubs/server/seed.json"))
        System.setProperty("rabble.baseUrl", server.start())
        return server
    }

    /** A fresh server from [seed] on the port the app already uses (after `stop()`, to come back). */
    fun restart(seed: File = File("stubs/server/seed.json")): StubServer =
        StubServer(seed).also { it.start(java.net.URL(System.getProperty("rabble.baseUrl")).port) }

    /** Posts [handle] to the stand-in's /login, as the sign-in page does; returns the session cookie (`name=value`). */
    fun login(handle: String): String {
        val req = Request.Builder().url(System.getProperty("rabble.baseUrl") + "/login")
            .post(FormBody.Builder().add("handle", handle).build()).build()
        return OkHttpClient().newCall(req).execute().use { it.headers("Set-Cookie").first().substringBefore(';') }
    }

    /** Signs the app in as [handle]: the cookie goes into CookieManager for the base URL, as the WebView would put it. */
    fun signIn(handle: String) = CookieManager.getInstance().setCookie(System.getProperty("rabble.baseUrl"), login(handle))
}

/** A participant driven over HTTP: signs in as [handle] (null: anonymous), joins [showId] and connects to its room. */
class Peer(showId: String, handle: String?) {
    private val cookie = handle?.let(TestServer::login)
    private val token: String
    private val rtc: String

    init {
        val join = call("/api/spaces/$showId/join", JSONObject())
        token = join.getString("token")
        rtc = join.getString("wsUrl").replaceFirst("ws", "http")
        call("connect", JSONObject())
    }

    /** POSTs [body] to an API path, or with the token to the room's [path] (`connect`, `update`, `leave`). */
    fun call(path: String, body: JSONObject): JSONObject {
        val url = if (path.startsWith("/")) System.getProperty("rabble.baseUrl") + path else "$rtc/$path"
        if (!path.startsWith("/")) body.put("token", token)
        val req = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType()))
        cookie?.let { req.header("Cookie", it) }
        return OkHttpClient().newCall(req.build()).execute().use { r ->
            val text = r.body.string()
            check(r.isSuccessful) { "$url: $text" }
            JSONObject(text)
        }
    }

    fun leave() = runCatching { call("leave", JSONObject()) }
}

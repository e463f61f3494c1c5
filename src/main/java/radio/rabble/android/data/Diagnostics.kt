/*
 * Keeps diagnostic state that is shared across the process and exports it as one JSON object.
 * event appends timestamped entries to a deque of at most 30, under the deque's own lock. setRoom
 * and clearRoom replace the volatile room snapshot. collect reads the screen, snapshot and events
 * together with live device, display, network and microphone permission details, so every call
 * gives a fresh picture.
 */
package radio.rabble.android.data

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.time.Instant
import java.util.ArrayDeque
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import radio.rabble.android.BuildConfig

/**
 * In-app diagnostics: a bounded buffer of recent events plus a live
 * snapshot of the room state, exported together with device, display,
 * network and permission details by [collect].
 */
object Diagnostics {
    /** Which screen the user is on. */
    @Volatile
    var screen: String = "launch"

    /** Live room snapshot, or null when no room is open. */
    @Volatile
    var roomSnapshot: JSONObject? = null

    /**
     * When the 31st event arrives, the oldest one is dropped, so the export holds only the last
     * 30.
     */
    private const val MAX_EVENTS = 30
    private val events = ArrayDeque<JSONObject>()

    /** Record an event in the bounded recent-events buffer. */
    fun event(kind: String, message: String, extra: JSONObject? = null) {
        // The timestamp is an ISO-8601 UTC instant, and the message is cut to its first 500
        // characters.
        val o = JSONObject()
            .put("at", Instant.now().toString())
            .put("kind", kind)
            .put("message", message.take(500))
        if (extra != null) o.put("extra", extra)
        // The lock is shared with collect, so an export never copies the deque while it is being
        // changed.
        synchronized(events) {
            events.addLast(o)
            // Trimming the oldest first keeps the deque in arrival order.
            while (events.size > MAX_EVENTS) events.removeFirst()
        }
    }

    fun setRoom(
        showId: String,
        role: String,
        connected: Boolean,
        onAir: Boolean,
        micOn: Boolean,
        members: Int,
        anonymousListeners: Int,
        invitePending: Boolean,
    ) {
        // The snapshot is fully built before the single assignment, so readers of the volatile
        // field see either the old object or the new one, never a half-filled one.
        roomSnapshot = JSONObject()
            .put("showId", showId)
            .put("role", role)
            .put("connected", connected)
            .put("onAir", onAir)
            .put("micOn", micOn)
            .put("members", members)
            .put("anonymousListeners", anonymousListeners)
            .put("invitePending", invitePending)
            .put("updatedAt", Instant.now().toString())
    }

    /**
     * After this, collect writes "room" as JSON null.
     */
    fun clearRoom() {
        roomSnapshot = null
    }

    /** Build the export from local device and app state. */
    @Suppress("DEPRECATION")
    @Throws(JSONException::class)
    fun collect(context: Context): JSONObject {
        val metrics = context.resources.displayMetrics
        val config = context.resources.configuration

        // If the service is missing, cm is null, caps is null, the transport becomes "none", and
        // validated and metered report false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // The first matching branch wins. For example, a network that reports both Wi-Fi and VPN
        // transports is labelled "wifi".
        val transport = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }

        // Only the microphone permission is reported.
        val micPermission = context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

        // Each nested section is a fresh object, so a returned export does not change with later
        // app state.
        return JSONObject()
            .put("capturedAt", Instant.now().toString())
            .put("screen", screen)
            .put(
                "app",
                JSONObject()
                    .put("versionName", BuildConfig.VERSION_NAME)
                    .put("versionCode", BuildConfig.VERSION_CODE)
                    .put("buildType", BuildConfig.BUILD_TYPE)
                    .put("baseUrl", "https://service.example"),
            )
            .put(
                "device",
                JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("device", Build.DEVICE)
                    .put("androidVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("locale", Locale.getDefault().toLanguageTag()),
            )
            .put(
                "display",
                JSONObject()
                    .put("widthPx", metrics.widthPixels)
                    .put("heightPx", metrics.heightPixels)
                    .put("densityDpi", metrics.densityDpi)
                    .put("screenWidthDp", config.screenWidthDp)
                    .put("screenHeightDp", config.screenHeightDp)
                    .put("smallestScreenWidthDp", config.smallestScreenWidthDp)
                    .put("orientation", if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait")
                    .put("fontScale", config.fontScale.toDouble()),
            )
            .put(
                "network",
                JSONObject()
                    .put("type", transport)
                    .put("validated", caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false)
                    .put("metered", cm?.isActiveNetworkMetered ?: false),
            )
            .put("permissions", JSONObject().put("microphone", micPermission))
            .put("room", roomSnapshot ?: JSONObject.NULL)
            .put("recentEvents", JSONArray(synchronized(events) { events.toList() }))
    }
}

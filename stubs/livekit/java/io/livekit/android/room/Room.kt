// Stand-in for the LiveKit Android SDK's Room (no audio, no WebRTC): joins the stand-in server, which plays the SFU, over HTTP.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEvents
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

private val http = OkHttpClient()
private val jsonType = "application/json; charset=utf-8".toMediaType()

class Room internal constructor() {
    val events = RoomEvents()
    val localParticipant = LocalParticipant(this)

    @Volatile var remoteParticipants: Map<String, RemoteParticipant> = emptyMap()
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    /** Bumped by each connect, so the late end of an earlier session is not reported. */
    private var session = 0
    private var base: String? = null
    private var token: String? = null
    private var poller: Job? = null

    /**
     * Joins with [token] at [url] (`ws://host:port/path`, spoken as HTTP); throws when the server
     * refuses. Sends Connected, then a ParticipantConnected for each one already there.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        poller?.cancel()
        val gen = synchronized(lock) { this.token = null; ++session }
        val base = url.trimEnd('/').replaceFirst(Regex("^ws"), "http")
        val (code, text) = send(post("$base/connect", JSONObject().put("token", token)))
        if (code !in 200..299) throw IOException("Could not join the room: HTTP $code")
        val me = JSONObject(text)
        val others = me.optJSONArray("participants")
        synchronized(lock) {
            this.base = base
            this.token = token
            localParticipant.identity = me.getString("identity")
            localParticipant.name = if (me.isNull("name")) null else me.optString("name")
            localParticipant.permissions = ParticipantPermission(me.optBoolean("canPublish"))
            localParticipant.isMicrophoneEnabled = false
            localParticipant.attributes = emptyMap()
            localParticipant.audioTrackPublications = emptyList()
            remoteParticipants = emptyMap()
            events.post(RoomEvent.Connected())
            for (i in 0 until (others?.length() ?: 0)) take(others!!.getJSONObject(i))
        }
        poller = scope.launch { poll(gen, base, token, me.optLong("cursor")) }
    }

    /** Leaves the room; Disconnected follows once the server has been told, unless a new connect began. */
    fun disconnect() {
        poller?.cancel()
        val gen: Int
        val base: String?
        val token: String?
        synchronized(lock) {
            gen = session
            base = this.base
            token = this.token
            this.token = null
        }
        if (base == null || token == null) return
        http.newCall(post("$base/leave", JSONObject().put("token", token))).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = ended(gen)

            override fun onResponse(call: Call, response: Response) {
                response.close()
                ended(gen)
            }
        })
    }

    /** Stops the event poller for good. */
    fun release() {
        poller?.cancel()
        scope.cancel()
    }

    /** Applies [block] to [p] and sends the events it gives, in order with the poller's. */
    internal fun change(p: Participant, block: Participant.() -> List<RoomEvent>) = synchronized(lock) {
        p.block().forEach(events::post)
    }

    /** POSTs [body] with this session's token to `/update`; true when the server took it. */
    internal suspend fun sendUpdate(body: JSONObject): Boolean {
        val req = updateRequest(body) ?: return false
        return try {
            send(req).first in 200..299
        } catch (e: IOException) {
            false
        }
    }

    /** [sendUpdate] without waiting for the answer. */
    internal fun sendUpdateLater(body: JSONObject) {
        val req = updateRequest(body) ?: return
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    private fun updateRequest(body: JSONObject): Request? {
        val (b, t) = synchronized(lock) { (base ?: return null) to (token ?: return null) }
        return post("$b/update", body.put("token", t))
    }

    /** Long-polls the server's events for session [gen] until it ends or is cancelled. */
    private suspend fun poll(gen: Int, base: String, token: String, cursor: Long) {
        var after = cursor
        while (true) {
            val url = "$base/events".toHttpUrl().newBuilder()
                .addQueryParameter("token", token)
                .addQueryParameter("after", after.toString())
                .build()
            val (code, text) = try {
                send(Request.Builder().url(url).get().build())
            } catch (e: IOException) {
                delay(500)
                continue
            }
            // 401: this participant left or was replaced.
            if (code == 401) return ended(gen)
            if (code !in 200..299) {
                delay(500)
                continue
            }
            val json = JSONObject(text)
            val list = json.optJSONArray("events")
            synchronized(lock) {
                if (gen != session) return
                for (i in 0 until (list?.length() ?: 0)) handle(list!!.getJSONObject(i))
            }
            after = json.optLong("cursor", after)
        }
    }

    private fun handle(e: JSONObject) {
        when (e.optString("type")) {
            "participant_connected", "participant_updated" -> take(e.getJSONObject("participant"))
            "participant_disconnected" -> {
                val id = e.optString("identity")
                if (id in remoteParticipants) {
                    remoteParticipants = remoteParticipants - id
                    events.post(RoomEvent.ParticipantDisconnected())
                }
            }
            "data" -> events.post(
                RoomEvent.DataReceived(e.opt("payload").toString().toByteArray(), remoteParticipants[e.optString("from")]),
            )
        }
    }

    /** Takes a participant's state from the server: the local one, a known remote or a new one. */
    private fun take(o: JSONObject) {
        val id = o.getString("identity")
        if (id == localParticipant.identity) return localParticipant.update(o).forEach(events::post)
        val p = remoteParticipants[id] ?: RemoteParticipant().also {
            it.identity = id
            remoteParticipants = remoteParticipants + (id to it)
            events.post(RoomEvent.ParticipantConnected())
        }
        p.update(o).forEach(events::post)
    }

    /** Reports the end of session [gen] unless a newer connect has begun. */
    private fun ended(gen: Int) = synchronized(lock) {
        if (gen == session) {
            token = null
            remoteParticipants = emptyMap()
            events.post(RoomEvent.Disconnected())
        }
    }

    private fun post(url: String, body: JSONObject): Request =
        Request.Builder().url(url).post(body.toString().toRequestBody(jsonType)).build()

    /** Runs [req] without blocking a thread; cancelling the caller cancels the call. */
    private suspend fun send(req: Request): Pair<Int, String> = suspendCancellableCoroutine { cont ->
        val call = http.newCall(req)
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

            override fun onResponse(call: Call, response: Response) =
                response.use { cont.resume(it.code to it.body.string()) }
        })
    }
}

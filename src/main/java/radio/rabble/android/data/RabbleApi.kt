package radio.rabble.android.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import radio.rabble.android.BuildConfig
import radio.rabble.android.Tags

/**
 * Thin, typed client over the Rabble HTTP API. JSON is hand-parsed (org.json). The
 * suspending calls throw [ApiException] on non-2xx responses.
 */
class RabbleApi(
    private val baseUrl: String,
    private val session: SessionStore,
    internal val client: OkHttpClient = OkHttpClient(),
) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // --- Shows (spaces) ---

    suspend fun listShows(): List<Show> {
        val json = request(get("/api/spaces"))
        return Show.listFromJson(json.getJSONArray("spaces"))
    }

    /**
     * The station rail — shows grouped into topic stations by their primary tag, in
     * [Tags.CATEGORIES] order. Derived from the one `listShows` call. Categories with
     * no shows are left out.
     */
    suspend fun stations(): List<Station> {
        // Every call refetches the full show list; nothing is cached.
        val shows = listShows()
        // Each show lands in at most one station, the one matching its primary tag. A show whose
        // primary tag is not in `Tags.CATEGORIES` appears in no station.
        return Tags.CATEGORIES.mapNotNull { tag ->
            val tagged = shows.filter { Tags.primaryTagOf(it.tags) == tag }
            if (tagged.isEmpty()) null else Station(tag, tagged)
        }
    }

    /** Shows carrying a given station tag. */
    suspend fun showsForStation(tag: String): List<Show> {
        val shows = listShows()
        // This matches any of a show's tags, not only the primary one, so the same show can turn
        // up under several stations here.
        return shows.filter { tag in it.tags }
    }

    suspend fun show(id: String): Show {
        val json = request(get("/api/spaces/$id"))
        return Show.fromJson(json.getJSONObject("space"))
    }

    /** Create + immediately go on-air. With a [showId] the request names that show. */
    suspend fun startShow(showId: String? = null): Show {
        val body = JSONObject().put("startNow", true)
        if (showId != null) body.put("spaceId", showId)
        val json = request(post("/api/spaces", body))
        return Show.fromJson(json.getJSONObject("space"))
    }

    /**
     * Create a show: on air at once with [startNow], else scheduled for [scheduledAt]. Invitees
     * are sent as their DIDs.
     */
    suspend fun createShow(
        title: String?,
        tags: List<String>,
        startNow: Boolean,
        scheduledAt: String? = null,
        audience: String? = null,
        invitedUserIds: List<Invitee>? = null,
    ): Show {
        val body = JSONObject().put("startNow", startNow).put("tags", JSONArray(tags))
        title?.let { body.put("title", it) }
        scheduledAt?.let { body.put("scheduledAt", it) }
        audience?.let { body.put("audience", it) }
        invitedUserIds?.let { list -> body.put("invitedUserIds", JSONArray(list.map { it.did })) }
        val json = request(post("/api/spaces", body))
        return Show.fromJson(json.getJSONObject("space"))
    }

    /** The viewer's shows, from `/api/me/shows`. */
    suspend fun myShows(): MyShows =
        MyShows.fromJson(request(get("/api/me/shows")))

    /** Start (go on-air) or end go-live for a show; [reason] tells why, when given. */
    suspend fun setOnAir(showId: String, onAir: Boolean, reason: String? = null): OnAirResult {
        val body = JSONObject().put("action", if (onAir) "start" else "end")
        reason?.let { body.put("reason", it) }
        return OnAirResult.fromJson(request(post("/api/spaces/$showId/live", body)))
    }

    /** Edit a show. Pass only the fields to change. */
    suspend fun updateShow(
        showId: String,
        title: String? = null,
        description: String? = null,
        tags: List<String>? = null,
    ): Show {
        val body = JSONObject()
        // Null arguments leave their keys out of the PATCH body entirely; with all three null the
        // body is `{}`.
        title?.let { body.put("title", it) }
        description?.let { body.put("description", it) }
        tags?.let { body.put("tags", JSONArray(it)) }
        val json = request(patch("/api/spaces/$showId", body))
        return Show.fromJson(json.getJSONObject("space"))
    }

    /** Set (or clear, with null) the show's music mood. */
    suspend fun setMusicMood(showId: String, mood: String?): Show {
        // `JSONObject.NULL` is needed because org.json drops a key that is put with a Kotlin null,
        // and then nothing would be sent to clear the mood.
        val body = JSONObject().put("musicMood", mood ?: JSONObject.NULL)
        val json = request(patch("/api/spaces/$showId", body))
        return Show.fromJson(json.getJSONObject("space"))
    }

    /** Put this show's music on stage or pull it down. */
    suspend fun setMusicOnStage(showId: String, onStage: Boolean): Show {
        val body = JSONObject().put("musicOnStage", onStage)
        val json = request(patch("/api/spaces/$showId", body))
        return Show.fromJson(json.getJSONObject("space"))
    }

    // --- Auth & participation ---

    /** `/api/me` → the signed-in user, or `null` when the server answers 401 or 404. */
    suspend fun me(): Me? = try {
        Me.fromJson(request(get("/api/me")))
    } catch (e: ApiException) {
        // Any other status, and any network failure, still propagates.
        if (e.status == 401 || e.status == 404) null else throw e
    }

    /** Join a show; returns the join details. */
    suspend fun join(showId: String): JoinResponse {
        // The request is built inline so that it carries an empty JSON object as its body.
        val req = withSession(Request.Builder().url("$baseUrl/api/spaces/$showId/join")
            .post("{}".toRequestBody(jsonType))).build()
        return JoinResponse.fromJson(request(req))
    }

    suspend fun stageStatus(showId: String): StageStatus =
        StageStatus.fromJson(request(get("/api/spaces/$showId/stage")))

    suspend fun stageAction(showId: String, action: String): StageActionResponse {
        val json = request(post("/api/spaces/$showId/stage", JSONObject().put("action", action)))
        return StageActionResponse.fromJson(json)
    }

    suspend fun inviteToStage(showId: String, targetIdentity: String) {
        request(
            post(
                "/api/spaces/$showId/stage",
                JSONObject().put("action", "invite").put("targetIdentity", targetIdentity),
            ),
        )
    }

    suspend fun react(showId: String, emoji: String) {
        request(post("/api/spaces/$showId/reactions", JSONObject().put("emoji", emoji)))
    }

    /** Submit user feedback, tagged with platform, app version and current screen. */
    suspend fun sendFeedback(
        message: String,
        category: String,
        showId: String?,
        context: JSONObject,
    ) {
        val body = JSONObject()
            .put("message", message)
            .put("category", category)
            .put("platform", "android")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("page", Diagnostics.screen)
            .put("context", context)
        if (showId != null) body.put("spaceId", showId)
        request(post("/api/feedback", body))
    }

    /** Report a fatal crash to the server; the response is ignored. */
    suspend fun reportCrash(
        exceptionClass: String,
        message: String,
        stack: String,
        screen: String,
    ) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val body = JSONObject()
            .put("platform", "android")
            .put("message", message)
            .put("exceptionClass", exceptionClass)
            .put("stack", stack)
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("osVersion", android.os.Build.VERSION.RELEASE)
            .put("device", android.os.Build.MODEL)
            .put("screen", screen)
            .put("fatal", true)
        // This call skips `request`, so a non-2xx status is neither recorded nor thrown; a network
        // failure still propagates to the caller.
        client.newCall(post("/api/crashes", body)).execute().use { /* best-effort */ }
    }

    /** Turn a reminder for a show on or off; returns the resulting reminded state. */
    suspend fun remind(showId: String, on: Boolean): Boolean {
        val json = request(
            post("/api/spaces/$showId/remind", JSONObject().put("on", on)),
        )
        // If the server omits "reminded", the requested state is assumed.
        return json.optBoolean("reminded", on)
    }

    // --- Follows ---

    /** Follow or unfollow a host by DID; returns the resulting following state. */
    suspend fun followHost(hostDid: String, on: Boolean): Boolean {
        val json = request(
            post("/api/hosts/$hostDid/follow", JSONObject().put("on", on)),
        )
        // If "following" is absent, the requested state is returned.
        return json.optBoolean("following", on)
    }

    /** Follow or unfollow a specific show; returns the resulting following state. */
    suspend fun followShow(showId: String, on: Boolean): Boolean {
        val json = request(
            post("/api/spaces/$showId/follow", JSONObject().put("on", on)),
        )
        return json.optBoolean("following", on)
    }

    /** Reminders that are due. */
    suspend fun dueReminders(): List<DueReminder> {
        val json = request(get("/api/me/reminders?due=1"))
        // A missing "due" array is treated as no reminders.
        val arr = json.optJSONArray("due") ?: return emptyList()
        return (0 until arr.length()).map { DueReminder.fromJson(arr.getJSONObject(it)) }
    }

    /** Resolve a server-provided relative path to an absolute URL. */
    fun absolute(path: String): String =
        if (path.startsWith("http")) path else "$baseUrl$path"

    /** Profiles for a set of identities. */
    suspend fun users(identities: Collection<String>): List<UserSummary> {
        // An empty set returns without a network call.
        if (identities.isEmpty()) return emptyList()
        // The joined list is encoded as a whole, so the separators are sent escaped: ["a","b"]
        // becomes "a%2Cb".
        val q = java.net.URLEncoder.encode(identities.joinToString(","), "UTF-8")
        val json = request(get("/api/users?identities=$q"))
        val arr = json.optJSONArray("users") ?: return emptyList()
        return (0 until arr.length()).map { UserSummary.fromJson(arr.getJSONObject(it)) }
    }

    /** Typeahead actor search by handle or name. */
    suspend fun searchActors(q: String): List<ActorSuggestion> {
        val json = request(get("/api/actors/search?q=${java.net.URLEncoder.encode(q, "UTF-8")}"))
        val arr = json.optJSONArray("actors") ?: return emptyList()
        return (0 until arr.length()).map { ActorSuggestion.fromJson(arr.getJSONObject(it)) }
    }

    // --- Admin ---

    /** Counts and the user list; a server without the overview answers 404. */
    suspend fun adminOverview(): AdminOverviewResponse =
        AdminOverviewResponse.fromJson(request(get("/api/admin/overview")))

    /** The plain user list (no overview). */
    suspend fun adminUsers(): AdminOverviewResponse =
        AdminOverviewResponse.fromJson(request(get("/api/admin/users")))

    /** Moderate an account: [action] is "kick", "ban" or "unban"; [reason] goes with a ban. */
    suspend fun adminAction(did: String, action: String, reason: String?) {
        val body = JSONObject().put("action", action)
        reason?.let { body.put("reason", it) }
        request(post("/api/admin/users/$did", body))
    }

    // --- Push ---

    suspend fun registerDevice(token: String, appVersion: String) {
        request(
            post(
                "/api/devices",
                JSONObject().put("token", token).put("platform", "android").put("appVersion", appVersion),
            ),
        )
    }

    /** Drop a push token. [sessionCookie] is sent as given, since the session is being cleared. */
    suspend fun unregisterDevice(token: String, sessionCookie: String) {
        val req = Request.Builder().url("$baseUrl/api/devices")
            .delete(JSONObject().put("token", token).toString().toRequestBody(jsonType))
            .header("Accept", "application/json").header("Cookie", sessionCookie).build()
        request(req)
    }

    // --- Plumbing ---

    /** Build a JSON POST carrying the session headers. */
    internal fun post(path: String, body: JSONObject): Request =
        withSession(
            Request.Builder().url("$baseUrl$path")
                .post(body.toString().toRequestBody(jsonType)),
        ).build()

    private fun patch(path: String, body: JSONObject): Request =
        withSession(
            Request.Builder().url("$baseUrl$path")
                .patch(body.toString().toRequestBody(jsonType)),
        ).build()

    private fun get(path: String): Request =
        withSession(Request.Builder().url("$baseUrl$path").get()).build()

    private fun withSession(builder: Request.Builder): Request.Builder {
        builder.header("Accept", "application/json")
        // `header` replaces any existing value. With no session cookie, the request goes out
        // without a Cookie header.
        session.cookieHeader()?.let { builder.header("Cookie", it) }
        return builder
    }

    /** Execute [req], return the parsed JSON body, or throw ApiException on !2xx. */
    private suspend fun request(req: Request): JSONObject = withContext(Dispatchers.IO) {
        // Network failures and API errors are both recorded in Diagnostics.
        val resp = try {
            client.newCall(req).execute()
        } catch (e: Throwable) {
            // The failure is recorded and then rethrown, so callers still see the original
            // exception rather than an ApiException.
            Diagnostics.event("network_error", "${req.method} ${req.url.encodedPath}: ${e.message ?: e.javaClass.simpleName}")
            throw e
        }
        resp.use { r ->
            val text = r.body.string()
            if (!r.isSuccessful) {
                // Falls back to "http_<code>" when the error body is not JSON or lacks the
                // expected fields, e.g. an HTML 502 page gives "http_502".
                val err = runCatching { ApiError.fromJson(JSONObject(text)) }
                    .getOrDefault(ApiError("http_${r.code}"))
                Diagnostics.event("api_error", "${req.method} ${req.url.encodedPath} -> ${r.code} ${err.error}", org.json.JSONObject().put("message", err.message ?: org.json.JSONObject.NULL))
                throw ApiException(r.code, err.error, err.message, err.resetsAt)
            }
            // A 2xx whose body is not a JSON object throws a JSONException here, not an
            // ApiException.
            JSONObject(text)
        }
    }
}

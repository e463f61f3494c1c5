// Stand-in for the app's server: its HTTP API, a plain sign-in page and the LiveKit SFU's room part, state in memory.
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps every record in memory and runs each request under one lock. The room part is served over
 * plain HTTP: connect, long-polled events, update and leave. Its join tokens are random hex
 * strings looked up in a map. LiveKit's SFU differs on both counts: it signals over a WebSocket at
 * /rtc and accepts only JWT access tokens signed with an API secret.
 */
private const val COOKIE = "bs_spaces_session"

private class Fail(val status: Int, val code: String, message: String, val extra: JSONObject = JSONObject()) :
    Exception(message)

private class Reply(val status: Int, val body: String, val type: String = "application/json", val cookie: String? = null)

/**
 * The app's server on 127.0.0.1, seeded from [seed] (users, shows, follows, reminders). Every
 * request runs under one lock; `/rtc/events` waits on it for new room events.
 */
class StubServer(seed: File) {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val random = SecureRandom()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var base = ""
    private var maxShowMinutes = 75
    private var anonCount = 0
    private var showCount = 0

    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, String>()
    private val shows = LinkedHashMap<String, ShowRec>()
    private val hostFollows = HashSet<Pair<String, String>>()
    private val showFollows = HashSet<Pair<String, String>>()
    /** (did, show id) → due. */
    private val reminders = LinkedHashMap<Pair<String, String>, Boolean>()
    private val speakers = HashMap<String, MutableSet<String>>()
    /** show id → invited identity → inviting host's did. */
    private val invites = HashMap<String, MutableMap<String, String>>()
    private val grants = HashMap<String, Grant>()
    private val rooms = HashMap<String, Room>()
    private val joins = ArrayList<JSONObject>()
    private val tokens = LinkedHashMap<String, String>()
    private val feedbackList = ArrayList<JSONObject>()
    private val crashList = ArrayList<JSONObject>()

    init {
        lock.withLock {
            val o = JSONObject(seed.readText())
            maxShowMinutes = o.optInt("maxShowMinutes", 75)
            o.optJSONArray("users").objs().forEach { u ->
                users[u.getString("did")] = User(u.getString("did"), u.getString("handle"), u.str("displayName")).apply {
                    isAdmin = u.optBoolean("isAdmin")
                    paidFeatures = u.optBoolean("paidFeatures")
                    if (u.has("weeklyListenSeconds")) listenLimit = u.getInt("weeklyListenSeconds")
                }
            }
            o.optJSONArray("shows").objs().forEach { s ->
                val sh = ShowRec(s.getString("id"), s.getString("title"), s.str("host"))
                sh.description = s.str("description")
                sh.tags = s.optJSONArray("tags").strings()
                sh.status = s.optString("status", "active")
                sh.replay = s.optJSONObject("replay")
                sh.likeCount = s.optInt("likeCount")
                sh.sessionCount = s.optInt("sessionCount")
                sh.totalListeners = s.optInt("totalListeners")
                if (s.has("scheduledInMinutes")) {
                    sh.status = "scheduled"
                    sh.scheduledAt = Instant.now().plusSeconds(s.getLong("scheduledInMinutes") * 60).toString()
                }
                shows[sh.id] = sh
                if (s.optBoolean("live")) setLive(sh, true, null)
            }
            o.optJSONArray("follows").objs().forEach { f ->
                f.str("host")?.let { hostFollows += f.getString("user") to it }
                f.str("show")?.let { showFollows += f.getString("user") to it }
            }
            o.optJSONArray("reminders").objs().forEach { reminders[it.getString("user") to it.getString("show")] = false }
        }
    }

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the base URL. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool().also { server.executor = it }
        server.createContext("/") { serve(it) }
        server.start()
        http = server
        base = "http://127.0.0.1:${server.address.port}"
        return base
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
    }

    // --- Read accessors for tests ---

    val feedback: List<JSONObject> get() = lock.withLock { feedbackList.toList() }
    val crashes: List<JSONObject> get() = lock.withLock { crashList.toList() }
    /** Push token → did. */
    val deviceTokens: Map<String, String> get() = lock.withLock { LinkedHashMap(tokens) }

    /** The show's connected participants, as `/rtc/connect` describes them. */
    fun participants(showId: String): List<JSONObject> =
        lock.withLock { rooms[showId]?.participants?.values?.map { it.json() }.orEmpty() }

    /** Sets (or makes) [handle]'s reminder for [showId] and marks it due. */
    fun markReminderDue(handle: String, showId: String) = lock.withLock { reminders[byHandle(handle).did to showId] = true }

    /** Gives [handle] a weekly listen limit ([limitSeconds], null = none) with [usedSeconds] used. */
    fun setListenLimit(handle: String, limitSeconds: Int?, usedSeconds: Int = 0) = lock.withLock {
        byHandle(handle).apply { listenLimit = limitSeconds; listenedSeconds = usedSeconds }
        Unit
    }

    private fun byHandle(handle: String) = users.values.first { it.handle == handle }

    // --- HTTP ---

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val cookie = ex.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
                ?.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
            val path = ex.requestURI.path.trim('/').split('/')
            lock.withLock { route(ex.requestMethod, path, query, body, cookie?.let { sessions[it] }?.let { users[it] }) }
        } catch (e: Fail) {
            Reply(e.status, e.extra.put("error", e.code).put("message", e.message).toString())
        } catch (e: JSONException) {
            Reply(400, JSONObject().put("error", "bad_request").put("message", e.message).toString())
        } catch (e: Exception) {
            Reply(500, JSONObject().put("error", "internal").put("message", e.toString()).toString())
        }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", "${reply.type}; charset=utf-8")
        reply.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A line on the server's console for what a user can't see in the app (reports it received). */
    private fun log(what: String, body: JSONObject) = println("# server got $what: ${body.toString().take(300)}")

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun route(m: String, p: List<String>, q: Map<String, String>, body: String, me: User?): Reply {
        fun at(method: String, vararg pat: String) =
            m == method && p.size == pat.size && pat.indices.all { pat[it] == "*" || pat[it] == p[it] }
        val b by lazy { if (body.isBlank()) JSONObject() else JSONObject(body) }
        val json: JSONObject = when {
            at("GET", "login") -> return page("Sign in", "<form method=\"post\" action=\"/login\"><label>Handle " +
                "<input name=\"handle\" autofocus></label> <button type=\"submit\">Sign in</button></form>")
            at("POST", "login") -> return login(body)
            at("POST", "rtc", "connect") -> connect(b.getString("token"))
            at("GET", "rtc", "events") -> events(q["token"], q["after"]?.toIntOrNull() ?: 0)
            at("POST", "rtc", "update") -> update(b)
            at("POST", "rtc", "leave") -> participant(b.optString("token")).let { (room, pt) -> drop(room, pt); JSONObject() }
            at("GET", "api", "spaces") -> JSONObject().put("spaces", JSONArray(shows.values.map { showJson(it, me) }))
            at("POST", "api", "spaces") -> createOrStart(need(me), b)
            at("GET", "api", "spaces", "*") -> JSONObject().put("space", showJson(show(p[2]), me))
            at("PATCH", "api", "spaces", "*") -> patch(hosted(need(me), p[2]), b, me)
            at("POST", "api", "spaces", "*", "live") -> hosted(need(me), p[2]).let { sh ->
                setLive(sh, b.getString("action") == "start", b.str("reason"))
                onAirJson(sh, me)
            }
            at("POST", "api", "spaces", "*", "join") -> join(show(p[2]), me)
            at("GET", "api", "spaces", "*", "stage") -> show(p[2]).let { sh ->
                val u = need(me)
                JSONObject().put("onAir", sh.isLive).put("onStage", roleOf(sh, u.did) != "audience")
                    .put("pendingInvite", invitesOf(sh)[u.did]?.let { JSONObject().put("hostDid", it) } ?: JSONObject.NULL)
            }
            at("POST", "api", "spaces", "*", "stage") -> stage(show(p[2]), need(me), b)
            at("POST", "api", "spaces", "*", "reactions") -> show(p[2]).let { sh ->
                sh.reactionCount++
                broadcast(sh, JSONObject().put("type", "reaction").put("did", me?.did ?: "").put("emoji", b.optString("emoji", "❤️")))
                JSONObject()
            }
            at("POST", "api", "spaces", "*", "remind") -> show(p[2]).let { sh ->
                val on = b.optBoolean("on")
                if (on) reminders.getOrPut(need(me).did to sh.id) { false } else reminders.remove(need(me).did to sh.id)
                JSONObject().put("reminded", on)
            }
            at("POST", "api", "spaces", "*", "follow") -> follow(showFollows, need(me).did to show(p[2]).id, b)
            at("POST", "api", "hosts", "*", "follow") -> follow(hostFollows, need(me).did to user(p[2]).did, b)
            at("GET", "api", "me") -> need(me).summary().put("id", me!!.did).put("isAdmin", me.isAdmin)
                .put("paidFeatures", me.paidFeatures)
            at("GET", "api", "me", "shows") -> need(me).let { u ->
                JSONObject().put("hosted", JSONArray(shows.values.filter { it.hostDid == u.did }.map { showJson(it, u) }))
                    .put("joined", JSONArray(joins.filter { it.getString("did") == u.did }.reversed().distinctBy { it.getString("showId") }
                        .mapNotNull { j -> shows[j.getString("showId")]?.let { JSONObject(j.toString()).put("space", showJson(it, u)) } }))
            }
            at("GET", "api", "me", "reminders") -> need(me).let { u ->
                val due = reminders.filter { it.key.first == u.did && it.value }.keys.toList()
                due.forEach { reminders.remove(it) }
                JSONObject().put("due", JSONArray(due.mapNotNull { shows[it.second] }.map { sh ->
                    JSONObject().put("spaceId", sh.id).put("title", sh.title).put("host", hostJson(sh.hostDid))
                }))
            }
            at("GET", "api", "users") -> JSONObject().put("users",
                JSONArray(q["identities"].orEmpty().split(',').mapNotNull { users[it]?.summary() }))
            at("GET", "api", "actors", "search") -> q["q"].orEmpty().trim().removePrefix("@").lowercase().let { s ->
                JSONObject().put("actors", JSONArray(users.values.filter {
                    s.isNotEmpty() && (s in it.handle.lowercase() || s in it.displayName.orEmpty().lowercase())
                }.take(10).map { JSONObject().put("did", it.did).put("handle", it.handle).put("displayName", it.displayName ?: JSONObject.NULL) }))
            }
            at("GET", "api", "admin", "overview") -> adminUsers(admin(me)).put("overview", JSONObject()
                .put("totalUsers", users.size).put("bannedUsers", users.values.count { it.bannedAt != null })
                .put("totalShows", shows.size).put("liveNow", shows.values.count { it.isLive })
                .put("totalSessions", shows.values.sumOf { it.sessionCount }).put("buildId", "stub"))
            at("GET", "api", "admin", "users") -> adminUsers(admin(me))
            at("POST", "api", "admin", "users", "*") -> adminAction(admin(me), user(p[3]), b)
            at("POST", "api", "devices") -> { tokens[b.getString("token")] = need(me).did; JSONObject().put("ok", true) }
            at("DELETE", "api", "devices") -> {
                val u = need(me)
                if (tokens[b.getString("token")] == u.did) tokens.remove(b.getString("token"))
                JSONObject().put("ok", true)
            }
            at("POST", "api", "feedback") -> { feedbackList += b.put("did", me?.did ?: JSONObject.NULL); log("feedback", b); JSONObject().put("ok", true) }
            at("POST", "api", "crashes") -> { crashList += b.put("did", me?.did ?: JSONObject.NULL); log("crash report", b); JSONObject().put("ok", true) }
            else -> throw Fail(404, "not_found", "No route for $m /${p.joinToString("/")}.")
        }
        return Reply(200, json.toString())
    }

    // --- Sign-in ---

    private fun page(title: String, content: String, status: Int = 200, cookie: String? = null) = Reply(status,
        "<!doctype html><html><head><title>$title</title></head><body><h1>$title</h1>$content</body></html>", "text/html", cookie)

    private fun login(form: String): Reply {
        val handle = form.split('&').firstOrNull { it.startsWith("handle=") }?.let { dec(it.substringAfter('=')) }
            .orEmpty().trim().removePrefix("@")
        if (handle.isEmpty()) return page("Sign in", "<p>Enter a handle to sign in.</p><a href=\"/login\">Back</a>", 400)
        val u = users.values.firstOrNull { it.handle.equals(handle, true) }
            ?: User("did:plc:" + hex(12), handle, null).also { users[it.did] = it }
        if (u.bannedAt != null) return page("Sign in", "<p>@${u.handle} is banned.</p>", 403)
        val cookie = hex(24)
        sessions[cookie] = u.did
        return page("Signed in", "<p>Signed in as @${u.handle}.</p>", cookie = "$COOKIE=$cookie; Path=/")
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // --- Lookups ---

    private fun need(me: User?): User = me ?: throw Fail(401, "unauthorized", "Sign in first.")

    private fun admin(me: User?): User = need(me).also { if (!it.isAdmin) throw Fail(403, "forbidden", "Admins only.") }

    private fun show(id: String) = shows[id] ?: throw Fail(404, "not_found", "No such show.")

    private fun user(did: String) = users[did] ?: throw Fail(404, "not_found", "No such user.")

    private fun hosted(u: User, id: String) =
        show(id).also { if (it.hostDid != u.did) throw Fail(403, "forbidden", "Only the host can do that.") }

    private fun roleOf(sh: ShowRec, identity: String) = when (identity) {
        sh.hostDid -> "host"
        in speakers[sh.id].orEmpty() -> "speaker"
        else -> "audience"
    }

    private fun invitesOf(sh: ShowRec) = invites.getOrPut(sh.id) { HashMap() }

    private fun follow(set: MutableSet<Pair<String, String>>, key: Pair<String, String>, b: JSONObject): JSONObject {
        val on = b.optBoolean("on")
        if (on) set += key else set -= key
        return JSONObject().put("following", on)
    }

    // --- Shows ---

    private fun hostJson(did: String?): JSONObject =
        did?.let { users[it] }?.summary() ?: JSONObject().put("did", "").put("handle", "")

    private fun showJson(sh: ShowRec, viewer: User?): JSONObject {
        val ps = rooms[sh.id]?.participants?.values.orEmpty()
        val v = viewer?.did
        return JSONObject().put("id", sh.id).put("slug", sh.id).put("title", sh.title)
            .put("description", sh.description ?: JSONObject.NULL).put("isLive", sh.isLive).put("status", sh.status)
            .put("scheduledAt", sh.scheduledAt ?: JSONObject.NULL)
            .put("listenerCount", ps.count { !it.canPublish }).put("speakerCount", ps.count { it.canPublish })
            .put("reactionCount", sh.reactionCount).put("likeCount", sh.likeCount).put("sessionCount", sh.sessionCount)
            .put("totalListeners", sh.totalListeners).put("tags", JSONArray(sh.tags))
            .put("createdAt", sh.createdAt).put("updatedAt", sh.updatedAt).put("host", hostJson(sh.hostDid))
            .put("shareableUrl", "$base/show/${sh.id}").put("replay", sh.replay ?: JSONObject.NULL)
            .put("reminded", v != null && (v to sh.id) in reminders)
            .put("hostFollowed", v != null && sh.hostDid != null && (v to sh.hostDid!!) in hostFollows)
            .put("showFollowed", v != null && (v to sh.id) in showFollows).put("isNamedShow", sh.named)
            .put("followedInRoom", JSONArray(ps.filter { v != null && (v to it.identity) in hostFollows }.map { hostJson(it.identity) }))
            .put("musicMood", sh.musicMood ?: JSONObject.NULL).put("musicOnStage", sh.musicOnStage)
    }

    private fun onAirJson(sh: ShowRec, me: User?) = JSONObject().put("space", showJson(sh, me))
        .put("endsAt", sh.endsAt ?: JSONObject.NULL).put("maxShowMinutes", maxShowMinutes)

    /**
     * POST /api/spaces: start [b]'s `spaceId` (a hostless one is claimed), or the user's default
     * (untitled) show, or a new titled one.
     */
    private fun createOrStart(u: User, b: JSONObject): JSONObject {
        val title = b.str("title")
        val startNow = b.optBoolean("startNow")
        val scheduledAt = b.str("scheduledAt")
        if (!startNow && scheduledAt == null) throw Fail(400, "scheduled_at_required", "Pick a time for the show.")
        val sh = b.str("spaceId")?.let { id -> show(id).takeIf { it.hostDid == null }?.also { claim(it, u) } ?: hosted(u, id) }
            ?: shows.values.firstOrNull { title == null && it.hostDid == u.did && !it.named }
            ?: ShowRec("s-${++showCount}-${hex(3)}", title ?: "${u.displayName ?: "@" + u.handle}'s show", u.did).also {
                it.named = title != null
                shows[it.id] = it
            }
        if (b.has("tags")) sh.tags = b.getJSONArray("tags").strings()
        if (b.has("audience")) sh.audience = b.getString("audience")
        if (b.has("invitedUserIds")) sh.invited = b.getJSONArray("invitedUserIds").strings()
        if (startNow) {
            setLive(sh, true, null)
        } else {
            sh.status = "scheduled"
            sh.scheduledAt = scheduledAt
        }
        return onAirJson(sh, u)
    }

    private fun setLive(sh: ShowRec, on: Boolean, reason: String?) {
        if (on && !sh.isLive) {
            sh.sessionCount++
            reminders.keys.filter { it.second == sh.id }.forEach { reminders[it] = true }
        }
        sh.isLive = on
        sh.status = "active"
        if (on) sh.scheduledAt = null
        sh.endsAt = if (on) sh.endsAt ?: Instant.now().plusSeconds(maxShowMinutes * 60L).toString() else null
        sh.updatedAt = now()
        broadcast(sh, JSONObject().put("type", "on_air_changed").put("onAir", on).put("reason", reason))
    }

    private fun patch(sh: ShowRec, b: JSONObject, me: User?): JSONObject {
        val msg = JSONObject().put("type", "space_updated")
        if (b.has("title")) sh.title = b.getString("title").also { msg.put("title", it) }
        if (b.has("description")) sh.description = b.str("description").also { msg.put("description", it ?: JSONObject.NULL) }
        if (b.has("tags")) sh.tags = b.getJSONArray("tags").strings().also { msg.put("tags", JSONArray(it)) }
        if (b.has("musicMood")) sh.musicMood = b.str("musicMood").also { msg.put("musicMood", it ?: JSONObject.NULL) }
        if (b.has("musicOnStage")) sh.musicOnStage = b.getBoolean("musicOnStage").also { msg.put("musicOnStage", it) }
        sh.updatedAt = now()
        broadcast(sh, msg)
        return JSONObject().put("space", showJson(sh, me))
    }

    // --- Joining and the stage ---

    private fun wsUrl() = base.replaceFirst("http", "ws") + "/rtc"

    private fun mint(sh: ShowRec, identity: String, name: String): JSONObject {
        val role = roleOf(sh, identity)
        val token = hex(16)
        grants[token] = Grant(sh.id, identity, name, role)
        return JSONObject().put("token", token).put("wsUrl", wsUrl()).put("role", role)
    }

    private fun join(sh: ShowRec, me: User?): JSONObject {
        if (me == null && !sh.isLive) throw Fail(401, "unauthorized", "Sign in to join a show that is not on air.")
        val identity = me?.did ?: "anon:${++anonCount}"
        val res = mint(sh, identity, me?.let { it.displayName ?: "@${it.handle}" } ?: "")
        val limit = me?.listenLimit
        if (limit != null && res.getString("role") == "audience") {
            val left = limit - me.listenedSeconds
            if (left <= 0) throw Fail(403, "weekly_listen_limit", "You've used this week's listening time.",
                JSONObject().put("resetsAt", LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                    .atStartOfDay(ZoneOffset.UTC).toInstant().toString()))
            res.put("listenSecondsLeft", left)
        }
        if (sh.listeners.add(identity)) sh.totalListeners++
        if (me != null) joins += JSONObject().put("sessionId", "j${joins.size + 1}").put("did", me.did).put("showId", sh.id)
            .put("role", res.getString("role")).put("joinedAt", now()).put("stageSeconds", 0)
        if (sh.isLive) res.put("endsAt", sh.endsAt).put("maxShowMinutes", maxShowMinutes)
        return res.put("roomName", sh.id).put("identity", identity).put("handle", me?.handle ?: "")
            .put("displayName", me?.displayName ?: JSONObject.NULL).put("avatarUrl", JSONObject.NULL)
            .put("anonymous", me == null).put("iceServers", JSONArray())
    }

    private fun stage(sh: ShowRec, u: User, b: JSONObject): JSONObject {
        val target = b.optString("targetIdentity")
        val onStage = speakers.getOrPut(sh.id) { HashSet() }
        val name = u.displayName ?: "@${u.handle}"
        fun data(type: String, identity: String) = broadcast(sh, JSONObject().put("type", type).put("identity", identity))
        when (b.optString("action")) {
            "invite" -> {
                hosted(u, sh.id)
                invitesOf(sh)[target] = u.did
                data("stage_invite", target)
            }
            "accept" -> {
                invitesOf(sh).remove(u.did) ?: throw Fail(409, "no_invite", "There is no invite to accept.")
                onStage += u.did
                setHand(sh, u.did, false)
                data("stage_role_changed", u.did)
                setCanPublish(sh, u.did, true)
                return mint(sh, u.did, name)
            }
            "decline" -> {
                invitesOf(sh).remove(u.did)
                data("stage_invite_declined", u.did)
            }
            "raise", "lower" -> setHand(sh, u.did, b.optString("action") == "raise")
            "leave", "step_down" -> {
                onStage -= u.did
                data("stage_role_changed", u.did)
                setCanPublish(sh, u.did, sh.hostDid == u.did)
                return mint(sh, u.did, name)
            }
            "remove" -> {
                hosted(u, sh.id)
                onStage -= target
                data("stage_removed", target)
                setCanPublish(sh, target, false)
            }
            else -> throw Fail(400, "bad_action", "Unknown stage action.")
        }
        return JSONObject()
    }

    /** A hostless show becomes [u]'s: the room hears `host_changed`. */
    private fun claim(sh: ShowRec, u: User) {
        sh.hostDid = u.did
        broadcast(sh, JSONObject().put("type", "host_changed").put("host", u.summary()))
        setCanPublish(sh, u.did, true)
    }

    private fun setHand(sh: ShowRec, identity: String, up: Boolean) {
        val p = rooms[sh.id]?.participants?.get(identity) ?: return
        if (up) p.attributes["hand"] = "1" else if (p.attributes.remove("hand") == null) return
        emit(rooms[sh.id]!!, JSONObject().put("type", "participant_updated").put("participant", p.json()))
    }

    private fun setCanPublish(sh: ShowRec, identity: String, can: Boolean) {
        val p = rooms[sh.id]?.participants?.get(identity) ?: return
        p.canPublish = can
        if (!can) p.micOn = false
        emit(rooms[sh.id]!!, JSONObject().put("type", "participant_updated").put("participant", p.json()))
    }

    // --- Admin ---

    private fun adminUsers(admin: User) = JSONObject().put("users", JSONArray(users.values.map {
        it.summary().put("createdAt", it.createdAt).put("bannedAt", it.bannedAt ?: JSONObject.NULL)
            .put("banReason", it.banReason ?: JSONObject.NULL).put("canAct", it.did != admin.did && !it.isAdmin)
    }))

    private fun adminAction(admin: User, target: User, b: JSONObject): JSONObject {
        if (target.did == admin.did || target.isAdmin) throw Fail(403, "forbidden", "You can't act on this account.")
        when (b.optString("action")) {
            "ban" -> { target.bannedAt = now(); target.banReason = b.str("reason"); signOut(target) }
            "kick" -> signOut(target)
            "unban" -> { target.bannedAt = null; target.banReason = null }
            else -> throw Fail(400, "bad_action", "Unknown admin action.")
        }
        return JSONObject().put("ok", true)
    }

    private fun signOut(u: User) {
        sessions.values.removeAll { it == u.did }
        rooms.values.forEach { room -> room.participants[u.did]?.let { drop(room, it) } }
    }

    // --- Rooms (the SFU's part) ---

    private fun emit(room: Room, event: JSONObject, skip: String? = null) {
        room.events += event.put("seq", room.events.size + 1) to skip
        changed.signalAll()
    }

    /** Sends a data message from the server to everyone in the show's room. */
    private fun broadcast(sh: ShowRec, payload: JSONObject) = emit(rooms.getOrPut(sh.id) { Room() },
        JSONObject().put("type", "data").put("payload", payload.toString()).put("from", JSONObject.NULL))

    /** The room and participant that [token] stands for while it is connected; 401 otherwise. */
    private fun participant(token: String?): Pair<Room, Participant> {
        val g = grants[token] ?: throw Fail(401, "invalid_token", "Unknown token.")
        val room = rooms[g.showId]
        val p = room?.participants?.get(g.identity)?.takeIf { it.token == token }
            ?: throw Fail(401, "not_connected", "Not connected.")
        return room to p
    }

    private fun connect(token: String): JSONObject {
        val g = grants[token] ?: throw Fail(401, "invalid_token", "Unknown token.")
        val room = rooms.getOrPut(g.showId) { Room() }
        room.participants.remove(g.identity)?.let { accrue(it) }
        val p = Participant(token, g)
        room.participants[g.identity] = p
        emit(room, JSONObject().put("type", "participant_connected").put("participant", p.json()), skip = g.identity)
        return p.json().put("participants", JSONArray(room.participants.values.filter { it !== p }.map { it.json() }))
            .put("cursor", room.events.size).apply { remove("micOn"); remove("attributes") }
    }

    private fun events(token: String?, after: Int): JSONObject {
        var (room, p) = participant(token)
        var wait = TimeUnit.MILLISECONDS.toNanos(1000)
        while (room.events.size <= after && wait > 0) {
            wait = changed.awaitNanos(wait)
            p = participant(token).second
        }
        val list = room.events.drop(after).filter { it.second != p.identity }.map { it.first }
        return JSONObject().put("events", JSONArray(list)).put("cursor", room.events.size)
    }

    /**
     * Applies attribute changes from any connected token, unlike LiveKit, which accepts a
     * participant's own attribute changes only with the canUpdateOwnMetadata permission.
     */
    private fun update(b: JSONObject): JSONObject {
        val (room, p) = participant(b.optString("token"))
        if (b.has("micOn")) p.micOn = b.getBoolean("micOn")
        b.optJSONObject("attributes")?.let { a ->
            a.keys().forEach { k -> a.getString(k).let { if (it.isEmpty()) p.attributes.remove(k) else p.attributes[k] = it } }
        }
        emit(room, JSONObject().put("type", "participant_updated").put("participant", p.json()))
        return JSONObject()
    }

    private fun drop(room: Room, p: Participant) {
        room.participants.remove(p.identity)
        accrue(p)
        emit(room, JSONObject().put("type", "participant_disconnected").put("identity", p.identity))
    }

    /** Listening time counts against the weekly limit while connected as audience. */
    private fun accrue(p: Participant) {
        if (p.grant.role == "audience") users[p.identity]?.let {
            it.listenedSeconds += ((System.currentTimeMillis() - p.since) / 1000).toInt()
        }
    }
}

/** Runs the server alone: `main(seed.json [port])`; prints the base URL. */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrElse(0) { "stubs/server/seed.json" }))
    println(server.start(args.getOrNull(1)?.toInt() ?: 0))
}

// Stands in for the event backend (join API and Action-Cable-style cable) and for the Janus media
// server (streaming plugin), all on one 127.0.0.1 port. Every reply is computed from the event file
// (see stubs/sample-event.json) and the request.
package io.elrorio.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ServerSocketFactory
import kotlin.random.Random

class EventBackendStandIn(private val eventFile: File) : Closeable {
    private class Listener(val joinCode: String, val connectionId: Long)

    private val server = MockWebServer()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val listeners = ConcurrentHashMap<String, Listener>() // by the access token issued
    private val cables = ConcurrentHashMap.newKeySet<Cable>()
    private val connectionIds = AtomicLong()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "EventBackendStandIn").apply { isDaemon = true } }
    @Volatile private var data = read()

    /** True: every new connection and every request is disconnected at start. */
    @Volatile var unreachable = false

    val apiUrl get() = "http://127.0.0.1:${server.port}/"

    fun start(): EventBackendStandIn = apply {
        server.serverSocketFactory = object : ServerSocketFactory() { // keeps the accepted sockets for dropConnections()
            override fun createServerSocket(): ServerSocket = object : ServerSocket() {
                override fun accept(): Socket = Socket().also { implAccept(it); sockets.removeIf(Socket::isClosed); sockets += it }
            }
            override fun createServerSocket(port: Int): ServerSocket = error("unused")
            override fun createServerSocket(port: Int, backlog: Int): ServerSocket = error("unused")
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?): ServerSocket = error("unused")
        }
        server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().apply { socketPolicy = if (unreachable) SocketPolicy.DISCONNECT_AT_START else SocketPolicy.KEEP_OPEN }
            override fun dispatch(request: RecordedRequest) =
                if (unreachable) MockResponse().apply { socketPolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST } else serve(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Re-reads the event file and pushes each event's channels to its subscribed cables. */
    fun reload() {
        data = read()
        cables.forEach { it.pushEvent() }
    }

    /** Closes every open connection at once (cable and Janus WebSockets included): clients see a failure. */
    fun dropConnections() = sockets.toList().forEach { sockets -= it; runCatching { it.close() } }

    override fun close() {
        dropConnections()
        runCatching { server.shutdown() }
        timer.shutdownNow()
    }

    private fun read() = Json.parseToJsonElement(eventFile.readText()) as JsonObject
    private fun event(joinCode: String?) = data.objects("events").find { it.str("join_code") == joinCode }
    private fun subscribers(joinCode: String) = cables.count { it.identifier != null && it.who.joinCode == joinCode }
    private val base get() = "127.0.0.1:${server.port}"

    private fun serve(request: RecordedRequest): MockResponse {
        val upgrade = request.getHeader("Upgrade").equals("websocket", ignoreCase = true)
        return when (request.path?.substringBefore('?')) {
            "/join" -> if (request.method == "POST") join(request) else status(405, "POST expected")
            "/cable" -> listeners[request.getHeader("Authorization")?.removePrefix("Bearer ")]
                ?.takeIf { upgrade }?.let { MockResponse().withWebSocketUpgrade(Cable(it)) } ?: status(401, "unauthorized")
            "/janus" -> if (upgrade) MockResponse().setHeader("Sec-WebSocket-Protocol", "janus-protocol").withWebSocketUpgrade(JanusSocket())
                        else status(400, "WebSocket expected")
            else -> status(404, "no such path")
        }
    }

    private fun join(request: RecordedRequest): MockResponse {
        val key = data.objects("api_keys").find { it.str("key") == request.getHeader("X-Api-Key") } ?: return status(401, "invalid API key")
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()) as? JsonObject }.getOrNull()
        val device = body?.get("device_info") as? JsonObject
        val password = body?.get("password")
        if (body?.str("join_code") == null || device == null || (password != null && password != JsonNull && (password as? JsonPrimitive)?.isString != true) ||
            listOf("system", "system_version", "product", "product_version", "hardware_model", "preferred_locale").any { device.str(it).isNullOrBlank() }
        ) return status(400, "malformed body")
        val code = body.str("join_code")!!
        val event = event(code) ?: return status(404, "event not found")
        if (event.str("password") != null && event.str("password") != body.str("password")) return status(403, "wrong password")
        if (event.bool("active") != true) return status(410, "event not active")
        if (subscribers(code) >= (event.long("listener_limit") ?: Long.MAX_VALUE)) return status(429, "listener limit reached")
        val connectionId = connectionIds.incrementAndGet()
        val token = listOf(
            buildJsonObject { put("alg", "none"); put("typ", "JWT") },
            buildJsonObject {
                put("hide_branding", key.bool("hide_branding") ?: false); put("allow_custom_ui", key.bool("allow_custom_ui") ?: false)
                put("event", code); put("connection_id", connectionId)
            },
        ).joinToString(".") { base64(it.toString()) } + "." + base64(randomToken(16))
        listeners[token] = Listener(code, connectionId)
        return json(200, buildJsonObject {
            put("access_token", token); put("connection_id", connectionId)
            put("auto_resume_timeout", event.long("auto_resume_timeout_ms") ?: 4000); put("role", "listener")
            put("cable_url", "ws://$base/cable")
            putJsonObject("janus") { put("listener_url", "ws://$base/janus"); put("auth_token", event.str("janus_token")) }
            put("speaker", JsonNull)
        })
    }

    private fun status(code: Int, message: String) = json(code, buildJsonObject { put("error", message) })
    private fun json(code: Int, body: JsonObject) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun base64(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    /** One listener's cable: welcome, pings, the ListenerChannel subscription and its subtitle feeds. */
    private inner class Cable(val who: Listener) : WebSocketListener() {
        @Volatile var identifier: String? = null
        private lateinit var socket: WebSocket
        private val tasks = ConcurrentHashMap<String, List<Future<*>>>() // subtitle feeds by "channel/language", and the pings

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            cables += this
            send(buildJsonObject { put("type", "welcome") })
            tasks["ping"] = listOf(timer.scheduleAtFixedRate(Runnable {
                send(buildJsonObject { put("type", "ping"); put("message", System.currentTimeMillis() / 1000) })
            }, 3, 3, TimeUnit.SECONDS))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = parse(text) ?: return
            val id = frame.str("identifier") ?: return
            when (frame.str("command")) {
                "subscribe" -> parse(id).let {
                    if (it?.str("channel") == "ListenerChannel" && it.long("connection_id") == who.connectionId) {
                        identifier = id
                        send(buildJsonObject { put("identifier", id); put("type", "confirm_subscription") })
                        pushEvent()
                    } else send(buildJsonObject { put("identifier", id); put("type", "reject_subscription") })
                }
                "unsubscribe" -> if (id == identifier) { identifier = null; cancel { it != "ping" } }
                "message" -> if (id == identifier) parse(frame.str("data"))?.let { subtitles(it) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            stop()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = stop()

        fun pushEvent() {
            val id = identifier ?: return
            val event = event(who.joinCode) ?: return
            send(buildJsonObject {
                put("identifier", id)
                putJsonObject("message") {
                    put("type", "event"); put("headphones_only", event.bool("headphones_only") ?: false)
                    put("channels", JsonArray(event.objects("channels").map { channel ->
                        buildJsonObject {
                            listOf("id", "name", "online", "muted", "ai_speaker", "mountpoint_id", "mountpoint_pin").forEach { put(it, channel[it] ?: JsonNull) }
                            put("subtitle_languages", JsonArray(channel.subtitles().keys.filter { it != "transcript" }.map(::JsonPrimitive)))
                        }
                    }))
                }
            })
        }

        private fun subtitles(data: JsonObject) {
            val channelId = data.long("channel_id")
            val language = data.str("language")
            cancel { it == "$channelId/$language" }
            if (data.str("action") != "subscribe_subtitles") return
            val id = identifier ?: return
            val channel = event(who.joinCode)?.objects("channels")?.find { it.long("id") == channelId } ?: return
            val lines = channel.subtitles()[language ?: "transcript"] as? JsonArray ?: return
            tasks["$channelId/$language"] = lines.mapIndexed { i, line ->
                timer.schedule(Runnable {
                    send(buildJsonObject {
                        put("identifier", id)
                        putJsonObject("message") { put("type", "subtitle"); put("channel_id", channelId); put("language", language); put("text", line) }
                    })
                }, 100L * (i + 1), TimeUnit.MILLISECONDS)
            }
        }

        private fun stop() {
            cables -= this
            identifier = null
            cancel { true }
        }

        private fun cancel(which: (String) -> Boolean) = tasks.keys.filter(which).forEach { key -> tasks.remove(key)?.forEach { it.cancel(false) } }

        private fun send(message: JsonObject) = socket.send(message.toString())
    }

    /** One Janus WebSocket with its sessions; only the streaming plugin is served. */
    private inner class JanusSocket : WebSocketListener() {
        private inner class Session(val token: String) { val handles = ConcurrentHashMap<Long, Handle>() }
        private inner class Handle { @Volatile var offerMids: List<String?>? = null } // the mids of the offer while watching
        /**
         * Sessions here last as long as the socket and never time out, whereas Janus by default
         * drops a session that sends nothing within its session timeout.
         */
        private val sessions = ConcurrentHashMap<Long, Session>()

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = parse(text) ?: return
            val transaction = request.str("transaction")
            val sessionId = request.long("session_id")
            val handleId = request.long("handle_id")
            fun send(type: String, withTransaction: Boolean = true, fill: JsonObjectBuilder.() -> Unit = {}) {
                webSocket.send(buildJsonObject {
                    put("janus", type); sessionId?.let { put("session_id", it) }; if (withTransaction) put("transaction", transaction); fill()
                }.toString())
            }
            fun error(code: Int, reason: String) = send("error") { putJsonObject("error") { put("code", code); put("reason", reason) } }
            fun pluginEvent(data: JsonObjectBuilder.() -> Unit, jsep: JsonElement? = null) = send("event") {
                put("sender", handleId)
                putJsonObject("plugindata") { put("plugin", "janus.plugin.streaming"); putJsonObject("data") { put("streaming", "event"); data() } }
                jsep?.let { put("jsep", it) }
            }
            fun pluginError(code: Int, reason: String) = pluginEvent({ put("error_code", code); put("error", reason) })

            val token = request.str("token")
            val event = data.objects("events").find { token != null && it.str("janus_token") == token }
                ?: return error(403, "Unauthorized request (wrong or missing secret/token)")
            val type = request.str("janus")
            if (type == "create") {
                val id = Random.nextLong(1, 1L shl 53)
                sessions[id] = Session(token!!)
                webSocket.send(buildJsonObject { put("janus", "success"); put("transaction", transaction); putJsonObject("data") { put("id", id) } }.toString())
                return
            }
            val session = sessions[sessionId] ?: return error(458, "No such session $sessionId")
            if (session.token != token) return error(403, "Unauthorized request (wrong or missing secret/token)")
            // Janus also serves core requests such as detach, destroy and info. Here every type
            // other than keepalive, attach, trickle and message gets error 453.
            when (type) {
                "keepalive" -> return send("ack")
                "attach" -> {
                    if (request.str("plugin") != "janus.plugin.streaming") return error(460, "No such plugin '${request.str("plugin")}'")
                    val id = Random.nextLong(1, 1L shl 53)
                    session.handles[id] = Handle()
                    return send("success") { putJsonObject("data") { put("id", id) } }
                }
                "trickle", "message" -> Unit
                else -> return error(453, "Unknown request '$type'")
            }
            val handle = session.handles[handleId] ?: return error(459, "No such handle $handleId in session $sessionId")
            send("ack")
            // Trickled candidates get only the ack and are otherwise dropped, whereas Janus hands
            // them to the handle's peer connection.
            if (type == "trickle") return
            val body = request["body"] as? JsonObject
            val jsep = request["jsep"] as? JsonObject
            // Only watch, start and stop are handled here. Other streaming plugin requests that
            // Janus offers, such as list, info, pause and switch, get plugin error 453.
            when (body?.str("request")) {
                "watch" -> {
                    val id = body.long("id")
                    val mountpoint = event.objects("mountpoints").find { it.long("id") == id } ?: return pluginError(455, "No such mountpoint/stream $id")
                    if (mountpoint.str("pin") != null && mountpoint.str("pin") != body.str("pin")) return pluginError(457, "Unauthorized (wrong pin)")
                    // The offer is text only: no ICE or DTLS runs here and no audio is sent,
                    // unlike the Janus streaming plugin, whose offer leads to a real media
                    // session.
                    val offer = offer(id!!)
                    handle.offerMids = mids(offer)
                    pluginEvent({ putJsonObject("result") { put("status", "preparing") } }, buildJsonObject { put("type", "offer"); put("sdp", offer) })
                }
                "start" -> {
                    val mids = handle.offerMids ?: return pluginError(460, "Not watching anything")
                    val answer = jsep?.str("sdp")?.takeIf { jsep.str("type") == "answer" } ?: return pluginError(456, "Missing answer")
                    val receiving = sdpSections(answer).all { !it[0].startsWith("m=audio") || "a=recvonly" in it || "a=inactive" in it }
                    if (mids(answer) != mids || !receiving) return pluginError(454, "Answer does not match the offer")
                    pluginEvent({ putJsonObject("result") { put("status", "starting") } })
                    // webrtcup is sent at once here, whereas Janus sends it only after the ICE and
                    // DTLS handshake with the client has completed.
                    send("webrtcup", withTransaction = false) { put("sender", handleId) }
                }
                "stop" -> {
                    handle.offerMids = null
                    pluginEvent({ putJsonObject("result") { put("status", "stopping") } })
                    send("hangup", withTransaction = false) { put("sender", handleId); put("reason", "Close PC") }
                }
                else -> pluginError(453, "Unknown request '${body?.str("request")}'")
            }
        }

        private fun mids(sdp: String) = sdpSections(sdp).map { s -> s.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") }

        /** The mountpoint's offer: one sendonly audio m-line, mid 0, the mountpoint id as the o= session id. */
        private fun offer(mountpointId: Long) = listOf(
            "v=0", "o=- $mountpointId ${System.currentTimeMillis()} IN IP4 127.0.0.1", "s=Mountpoint $mountpointId", "t=0 0",
            "a=group:BUNDLE 0", "a=msid-semantic: WMS janus",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 127.0.0.1", "a=sendonly", "a=mid:0", "a=rtcp-mux",
            "a=ice-ufrag:${randomToken(4)}", "a=ice-pwd:${randomToken(24)}", "a=ice-options:trickle",
            "a=fingerprint:sha-256 ${fakeFingerprint()}", "a=setup:actpass", "a=rtpmap:111 opus/48000/2",
            "a=msid:janus janusa0", "a=ssrc:${Random.nextInt(1, Int.MAX_VALUE)} cname:janus",
            "a=candidate:1 1 udp 2015363327 127.0.0.1 ${server.port} typ host", "a=end-of-candidates",
        ).joinToString("\r\n", postfix = "\r\n")
    }
}

/** The m-sections of an SDP, each a list of its lines starting with the m= line. */
internal fun sdpSections(sdp: String): List<List<String>> = mutableListOf<MutableList<String>>().apply {
    sdp.lineSequence().map { it.trim() }.forEach { if (it.startsWith("m=")) add(mutableListOf(it)) else lastOrNull()?.add(it) }
}

internal fun randomToken(length: Int) = (1..length).map { (('a'..'z') + ('A'..'Z') + ('0'..'9')).random() }.joinToString("")
internal fun fakeFingerprint() = (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }

private fun parse(text: String?) = text?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.content?.toLongOrNull()
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
private fun JsonObject.objects(key: String) = (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
private fun JsonObject.subtitles() = this["subtitles"] as? JsonObject ?: JsonObject(emptyMap())

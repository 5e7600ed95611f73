/*
 * Opens a WebSocket with a bearer token as soon as it is constructed, and answers the server's
 * welcome frame with a subscribe command for ListenerChannel under this connection id. Untyped
 * frames carry payloads: event messages become onEvent with decoded channels, and subtitle
 * messages become onSubtitle. Subtitle requests are sent as message commands under the same
 * identifier. A close from the server and a socket failure both reach onFailure.
 */
package io.elrorio.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One channel of the event as the cable describes it.
 */
@Serializable
internal data class CableChannel(
    val id: Long,
    val name: String,
    val online: Boolean,
    val muted: Boolean,
    @SerialName("ai_speaker") val aiSpeaker: Boolean,
    @SerialName("mountpoint_id") val mountpointId: Long,
    @SerialName("mountpoint_pin") val mountpointPin: String,
    @SerialName("subtitle_languages") val subtitleLanguages: List<String> = emptyList(),
)

/**
 * The listener's subscription on the event backend's cable (Action Cable framing): the event's
 * channels on every change, and the subtitle lines of a channel and language.
 */
internal class CableConnection(
    client: OkHttpClient,
    url: String,
    accessToken: String,
    connectionId: Long,
    private val listener: Listener,
) {
    interface Listener {
        fun onEvent(headphonesOnly: Boolean, channels: List<CableChannel>)
        fun onSubtitle(channelId: Long, language: String?, text: String)
        fun onFailure(t: Throwable)
    }

    /**
     * ignoreUnknownKeys lets channel objects carry fields that CableChannel does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The identifier is sent as a JSON string inside each command rather than as a nested object,
     * for example the text {"channel":"ListenerChannel","connection_id":7}.
     */
    private val identifier = buildJsonObject {
        put("channel", "ListenerChannel")
        put("connection_id", connectionId)
    }.toString()

    /**
     * OkHttp runs these callbacks on its own thread, so the Listener methods are called there and
     * not on the thread that built this object.
     */
    private val webSocket: WebSocket = client.newWebSocket(
        Request.Builder().url(url).header("Authorization", "Bearer $accessToken").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = handle(webSocket, text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the server's code completes the close handshake. The close is then
                // reported as a failure, so even a clean close from the server reaches onFailure.
                webSocket.close(code, null)
                listener.onFailure(IllegalStateException("cable closed: $code $reason"))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = listener.onFailure(t)
        },
    )

    private fun handle(webSocket: WebSocket, text: String) {
        val frame = json.parseToJsonElement(text).jsonObject
        when (frame["type"]?.jsonPrimitive?.contentOrNull) {
            "welcome" -> webSocket.send(command("subscribe"))
            "ping", "confirm_subscription" -> Unit
            // Frames with no type carry broadcasts under message. Any type not listed above, and a
            // frame without a message object, is ignored.
            null -> {
                val message = frame["message"] as? JsonObject ?: return
                // A missing headphones_only counts as false, and each channel object is decoded
                // into CableChannel.
                when (message["type"]?.jsonPrimitive?.contentOrNull) {
                    "event" -> listener.onEvent(
                        message["headphones_only"]?.jsonPrimitive?.boolean ?: false,
                        message["channels"]!!.jsonArray.map { json.decodeFromJsonElement<CableChannel>(it) },
                    )
                    "subtitle" -> listener.onSubtitle(
                        message["channel_id"]!!.jsonPrimitive.long,
                        message["language"]?.jsonPrimitive?.contentOrNull,
                        message["text"]!!.jsonPrimitive.content,
                    )
                }
            }
        }
    }

    /** A null language asks for the transcript. */
    fun subscribeSubtitles(channelId: Long, language: String?) = subtitles("subscribe_subtitles", channelId, language)

    fun unsubscribeSubtitles(channelId: Long, language: String?) = subtitles("unsubscribe_subtitles", channelId, language)

    private fun subtitles(action: String, channelId: Long, language: String?) {
        val data = buildJsonObject {
            put("action", action)
            put("channel_id", channelId)
            // put with a null String writes JSON null, which is how a transcript request goes out.
            put("language", language)
        }
        // data is nested as a string too, in the same way as identifier.
        webSocket.send(command("message", data.toString()))
    }

    private fun command(command: String, data: String? = null) = buildJsonObject {
        put("command", command)
        put("identifier", identifier)
        if (data != null) put("data", data)
    }.toString()

    fun close() {
        // 1000 is the WebSocket normal-closure code.
        webSocket.close(1000, null)
    }
}

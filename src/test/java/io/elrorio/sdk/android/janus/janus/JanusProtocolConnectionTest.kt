/*
 * Drives JanusProtocolConnection over a WebSocket to EventBackendStandIn's /janus endpoint, and
 * checks the message factory and reply matching without any server. Each request hands the
 * connection a success listener and an error listener. Replies records what each listener gets on
 * the transport's thread, and its success() or error() waits for the first reply. Every connection
 * made is kept in connections, so the @After step disconnects it even when an assertion fails
 * midway.
 */
package io.elrorio.sdk.android.janus.janus

import android.os.Looper
import io.elrorio.internal.IMessageListener
import io.elrorio.internal.JanusConfig
import io.elrorio.internal.ProtocolMessage
import io.elrorio.internal.StreamingMountpoint
import io.elrorio.internal.StreamingPin
import io.elrorio.sdk.android.janus.janus.JanusProtocolConnection.ProtocolState.CONNECTED
import io.elrorio.sdk.android.janus.janus.JanusProtocolConnection.ProtocolState.CONNECTING
import io.elrorio.sdk.android.janus.janus.JanusProtocolConnection.ProtocolState.DISCONNECTED
import io.elrorio.test.StandInRule
import io.elrorio.test.await
import okhttp3.ConnectionSpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.SessionDescription
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class JanusProtocolConnectionTest {
    @get:Rule val standIn = StandInRule()
    private val connections = mutableListOf<JanusProtocolConnection>()
    private val factory = JanusBaseProtocolMessage.JanusProtocolMessageFactory()

    /** The replies one request got, recorded from the transport's thread. */
    private class Replies {
        // These are copy-on-write lists because the listeners append from the transport's thread
        // while the test thread reads.
        val successes = CopyOnWriteArrayList<ProtocolMessage>()
        val errors = CopyOnWriteArrayList<ProtocolMessage>()
        // Returns the first success. If an error has arrived and no success has, it throws
        // AssertionError at once instead of waiting out the 15-second timeout.
        fun success() = await { successes.firstOrNull() ?: errors.firstOrNull()?.let { throw AssertionError("error reply: $it") } }
        fun error() = await { errors.firstOrNull() as JanusErrorMessage? ?: successes.firstOrNull()?.let { throw AssertionError("success reply: $it") } }
    }

    /**
     * Returns the Replies before any reply can arrive; callers read it later through success(),
     * error() or its lists.
     */
    private fun request(send: (IMessageListener, IMessageListener) -> Unit) =
        Replies().apply { send(IMessageListener { successes += it }, IMessageListener { errors += it }) }

    private fun connection(token: String): JanusProtocolConnection {
        val url = standIn.backend.apiUrl.replace("http://", "ws://") + "janus"
        return JanusProtocolConnection(url, "demo-key", JanusConfig(url, token), false, ConnectionSpec.MODERN_TLS, null).also { connections += it }
    }

    private fun connect(token: String = "janus-concert") = connection(token).apply { connectWithAuthToken(token) }

    private fun ready() = connect().let { c -> await { c.takeIf { it.isReady } } }

    private fun watch(janus: JanusProtocolConnection, mountpoint: Long, pin: String) =
        request { ok, err -> janus.watchStream(StreamingMountpoint(mountpoint), StreamingPin(pin), ok, err) }

    @After fun disconnect() = connections.forEach { it.disconnect() }

    @Test
    fun connectCreatesASessionOnlyWithTheEventsToken() {
        val janus = ready()
        assertNotNull(janus.sessionId)
        request(janus::attachStreaming).success() // the server knows the session id stamped on the request

        val rejected = connect("wrong-token")
        // Waits until the connection has left CONNECTING, so the socket is open before the manual
        // request goes out.
        await { rejected.takeIf { it.state != CONNECTING } }
        Thread.sleep(200) // lets the connection's own create request go out first
        // EventBackendStandIn answers 403 to a token that matches no event's janus_token, whether
        // the request is a create or any other request.
        assertEquals(403, request(rejected::createSession).error().errorCode)
        // A rejected token leaves the socket connected, but no session id is ever set.
        assertEquals(CONNECTED, rejected.state)
        assertNull(rejected.sessionId)
    }

    @Test
    fun watchStreamGivesAnOfferOnlyWithTheRightPin() {
        val janus = ready()
        request(janus::attachStreaming).success()
        // EventBackendStandIn answers 457 when the mountpoint has a pin that differs from the one
        // sent.
        val wrongPin = watch(janus, 12, "1111")
        assertEquals(457, wrongPin.error().errorCode)

        val offer = (watch(janus, 11, "1111").success() as JanusEventMessage).jsep.toSessionDescription()
        assertEquals(SessionDescription.Type.OFFER, offer.type)
        assertTrue(offer.description.startsWith("v=0"))
        assertEquals(emptyList<ProtocolMessage>(), wrongPin.successes)
    }

    @Test
    fun startAndStopStreamingThenDisconnect() {
        val janus = ready()
        request(janus::attachStreaming).success()
        val offer = (watch(janus, 11, "1111").success() as JanusEventMessage).jsep.toSessionDescription()
        // EventBackendStandIn accepts an answer only if its m-sections carry the offer's mids and
        // each audio section is recvonly or inactive. Flipping sendonly to recvonly meets both
        // conditions.
        val answer = SessionDescription(SessionDescription.Type.ANSWER, offer.description.replace("a=sendonly", "a=recvonly"))
        assertTrue(request { ok, err -> janus.startStreaming(answer, ok, err) }.success() is JanusEventMessage)

        request(janus::stopStreaming).success()
        val stopAgain = request(janus::stopStreaming)
        request(janus::attachStreaming).success() // replies come in order: a second stop would have been answered by now
        // EventBackendStandIn replies to every stop it receives with an ack and an event. Empty
        // lists therefore mean the repeated stop drew no reply on either listener.
        assertEquals(emptyList<ProtocolMessage>(), stopAgain.successes + stopAgain.errors)

        janus.disconnect()
        assertEquals(DISCONNECTED, janus.state)
        assertNull(janus.sessionId)
    }

    @Test
    fun keepAlivesGoOutAgainAfterDisconnectAndConnect() {
        val janus = ready()
        janus.disconnect()
        // Reconnects the same object, checking that a connection can come back after disconnect().
        janus.connectWithAuthToken("janus-concert")
        await { janus.takeIf { it.isReady } }
        val acks = Replies()
        janus.addOneShotListener(JanusBaseProtocolMessage(JanusAckResponseProtocolMessage.ACK_TYPE)) { acks.successes += it }
        // Advances the main looper's clock by 30 seconds, running whatever falls due in that time.
        // EventBackendStandIn answers a keepalive with ack, which the one-shot listener records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        acks.success()
    }

    @Test
    fun factoryPicksTheClassByTheJanusType() {
        // Each janus type maps to its own class, and an unlisted type such as timeout falls back
        // to JanusBaseProtocolMessage. The assertSame message names the type that failed.
        mapOf(
            "ack" to JanusAckResponseProtocolMessage::class.java, "success" to JanusSuccessMessage::class.java,
            "event" to JanusEventMessage::class.java, "error" to JanusErrorMessage::class.java,
            "hangup" to JanusHangupEventProtocolMessage::class.java, "webrtcup" to JanusWebRTCUpProtocolMessage::class.java,
            "media" to JanusMediaProtocolMessage::class.java, "timeout" to JanusBaseProtocolMessage::class.java,
        ).forEach { (type, expected) -> assertSame(type, expected, factory.parse("""{"janus":"$type","transaction":"t"}""")!!.javaClass) }
        // A message without a janus field also gives the base class, while text that is not JSON
        // gives null.
        assertSame(JanusBaseProtocolMessage::class.java, factory.parse("""{"transaction":"t"}""")!!.javaClass)
        assertNull(factory.parse("{not json"))
    }

    @Test
    fun successesAndEventsCarryingAnErrorReachTheErrorListenerOnce() {
        // This connection is never connected: replies are fed straight into handleIncomingMessage
        // as if read from the socket.
        val janus = connection("janus-concert")
        listOf("success" to JanusSuccessMessage("t-success", 7L), "event" to JanusEventMessage("t-event", 7L)).forEach { (type, template) ->
            val replies = Replies()
            janus.addOneShotListener(template) { replies.successes += it }
            janus.addOneShotListener(JanusErrorMessage("t-$type", 7L)) { replies.errors += it }
            // The %s takes the fields of plugindata.data, so one reply shape serves both the error
            // case and the normal case.
            val reply = """{"janus":"$type","transaction":"t-$type","session_id":7,"plugindata":{"plugin":"p","data":{%s}}}"""
            // Both copies carry error_code 457. The one-shot error listener gets only the first,
            // and the success listener gets neither.
            repeat(2) { janus.handleIncomingMessage(reply.format(""""error_code":457,"error":"wrong pin"""")) }
            assertEquals(listOf(457), replies.errors.map { (it as JanusErrorMessage).errorCode })
            assertEquals(emptyList<ProtocolMessage>(), replies.successes)
            // The same reply without an error code reaches the success listener, which was still
            // registered.
            janus.handleIncomingMessage(reply.format(""""streaming":"event""""))
            assertEquals(type, 1, replies.successes.size)
        }
    }

    @Test
    fun aTemplateMatchesOnlyItsTransactionAndSession() {
        // A template matches only a reply of its own janus type with the same transaction and
        // session id. A reply without session_id fails against a template that has one.
        val template = JanusSuccessMessage("t1", 5L)
        assertTrue(template.matches(factory.parse("""{"janus":"success","transaction":"t1","session_id":5}""")))
        listOf(
            """{"janus":"success","transaction":"t2","session_id":5}""",
            """{"janus":"success","transaction":"t1","session_id":6}""",
            """{"janus":"success","transaction":"t1"}""",
            """{"janus":"event","transaction":"t1","session_id":5}""",
        ).forEach { assertFalse(it, template.matches(factory.parse(it))) }
        assertTrue(JanusSuccessMessage("t1").matches(factory.parse("""{"janus":"success","transaction":"t1"}""")))
        assertTrue(JanusCreateSessionRequestProtocolMessage("t1").identifyingEquals(JanusCreateSessionRequestProtocolMessage("t1")))
        assertFalse(JanusCreateSessionRequestProtocolMessage("t1").identifyingEquals(JanusCreateSessionRequestProtocolMessage("t2")))
    }
}

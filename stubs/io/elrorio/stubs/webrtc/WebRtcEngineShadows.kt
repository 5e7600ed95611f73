// Stands in for the native WebRTC engine of org.webrtc (io.getstream:stream-webrtc-android) under
// Robolectric with instrumentedPackages=org.webrtc: the factory needs no native library, and a peer
// connection answers a remote offer with a matching recvonly answer, reports loopback ICE candidates
// and a connected state. Callbacks come on a background thread, as from the real engine.
package io.elrorio.stubs.webrtc

import android.content.Context
import io.elrorio.stubs.fakeFingerprint
import io.elrorio.stubs.randomToken
import io.elrorio.stubs.sdpSections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.AddIceObserver
import org.webrtc.ContextUtils
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.PeerConnection.SignalingState
import org.webrtc.PeerConnectionFactory
import org.webrtc.SSLCertificateVerifier
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/**
 * Both shadows share one handle counter, and the factory hands each observer to the new
 * connection's shadow. Every connection task runs in order on one shared daemon thread and is
 * dropped once the connection is closed, so ICE gathering, which is queued after
 * setLocalDescription succeeds, always follows that success.
 */
@Implements(value = PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowPeerConnectionFactory {
    companion object {
        private val handles = AtomicLong()

        /** Only what initialize() does in Java: the native library is not loaded. */
        @JvmStatic @Implementation
        fun initialize(options: PeerConnectionFactory.InitializationOptions) =
            ContextUtils.initialize(ReflectionHelpers.getField<Context>(options, "applicationContext"))

        @JvmStatic @Implementation
        fun checkInitializeHasBeenCalled() =
            check(ContextUtils.getApplicationContext() != null) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }

        /**
         * All arguments are ignored and the factory's handle is only a counter value, whereas the
         * real native call builds the factory from them.
         */
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?, options: PeerConnectionFactory.Options?, audioDeviceModule: Long, audioEncoderFactory: Long,
            audioDecoderFactory: Long, videoEncoderFactory: VideoEncoderFactory?, videoDecoderFactory: VideoDecoderFactory?,
            audioProcessing: Long, fecController: Long, networkController: Long, networkStatePredictor: Long, neteq: Long,
        ): PeerConnectionFactory = ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java, ClassParameter.from(Long::class.javaPrimitiveType!!, handles.incrementAndGet()))
    }

    /**
     * Configuration, constraints and verifier are ignored, unlike in the real factory.
     */
    @Implementation
    fun createPeerConnectionInternal(
        configuration: PeerConnection.RTCConfiguration?, constraints: MediaConstraints?, observer: PeerConnection.Observer?, verifier: SSLCertificateVerifier?,
    ): PeerConnection? = observer?.let {
        ReflectionHelpers.callConstructor(PeerConnection::class.java, ClassParameter.from(Long::class.javaPrimitiveType!!, handles.incrementAndGet()))
            .also { pc -> Shadow.extract<ShadowPeerConnection>(pc).observer = observer }
    }
}

@Implements(value = PeerConnection::class, isInAndroidSdk = false)
class ShadowPeerConnection {
    companion object {
        private val engine = Executors.newSingleThreadExecutor { Thread(it, "webrtc stand-in").apply { isDaemon = true } }
    }

    var observer: PeerConnection.Observer? = null
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remote: SessionDescription? = null
    @Volatile private var signaling = SignalingState.STABLE
    @Volatile private var ice = IceConnectionState.NEW
    @Volatile private var gathering = IceGatheringState.NEW
    @Volatile private var connection = PeerConnectionState.NEW
    @Volatile private var closed = false
    private val ufrag = randomToken(4)

    private fun later(task: () -> Unit) = engine.execute { if (!closed) task() }

    @Implementation
    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) = later {
        if (sdpSections(description.description).isEmpty()) return@later sdpObserver.onSetFailure("SessionDescription has no m-line")
        remote = description
        // An answer is accepted even with no local offer pending, while the real engine rejects
        // it.
        signal(if (description.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        sdpObserver.onSetSuccess()
    }

    @Implementation
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints?) = later {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER }?.description
            ?: return@later sdpObserver.onCreateFailure("no remote offer to answer")
        val sections = sdpSections(offer)
        val mids = sections.mapIndexed { i, lines -> lines.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: "$i" }
        val answer = listOf("v=0", "o=- ${Random.nextLong(1, Long.MAX_VALUE)} 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "a=group:BUNDLE ${mids.joinToString(" ")}", "a=msid-semantic: WMS") +
            sections.flatMapIndexed { i, lines ->
                listOf(lines[0], "c=IN IP4 0.0.0.0", "a=rtcp:9 IN IP4 0.0.0.0", "a=ice-ufrag:$ufrag", "a=ice-pwd:${randomToken(24)}",
                    "a=ice-options:trickle", "a=fingerprint:sha-256 ${fakeFingerprint()}", "a=setup:active", "a=mid:${mids[i]}",
                    "a=recvonly", "a=rtcp-mux") + lines.filter { it.startsWith("a=rtpmap:") || it.startsWith("a=fmtp:") }
            }
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, answer.joinToString("\r\n", postfix = "\r\n")))
    }

    @Implementation
    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) = later {
        local = description
        signal(if (description.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        sdpObserver.onSetSuccess()
        later { connect(description) }
    }

    /** Gathers two loopback host candidates per m-line, then reports the connection up. */
    private fun connect(description: SessionDescription) {
        val observer = observer ?: return
        observer.onIceGatheringChange(IceGatheringState.GATHERING.also { gathering = it })
        sdpSections(description.description).forEachIndexed { i, lines ->
            val mid = lines.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: "$i"
            observer.onIceCandidate(IceCandidate(mid, i, "candidate:1 1 udp 2122260223 127.0.0.1 ${50000 + i} typ host generation 0 ufrag $ufrag network-id 1"))
            observer.onIceCandidate(IceCandidate(mid, i, "candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag $ufrag network-id 1"))
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE.also { gathering = it })
        observer.onIceConnectionChange(IceConnectionState.CHECKING.also { ice = it })
        observer.onConnectionChange(PeerConnectionState.CONNECTING.also { connection = it })
        observer.onIceConnectionChange(IceConnectionState.CONNECTED.also { ice = it })
        observer.onConnectionChange(PeerConnectionState.CONNECTED.also { connection = it })
    }

    private fun signal(state: SignalingState) {
        if (state != signaling) observer?.onSignalingChange(state.also { signaling = it })
    }

    @Implementation fun getLocalDescription() = local
    @Implementation fun getRemoteDescription() = remote
    @Implementation fun addIceCandidate(candidate: IceCandidate?) = !closed && remote != null
    /**
     * The candidate is ignored and success is always reported, while the real engine can report
     * onAddFailure.
     */
    @Implementation fun addIceCandidate(candidate: IceCandidate?, addIceObserver: AddIceObserver) = later { addIceObserver.onAddSuccess() }
    @Implementation fun signalingState() = signaling
    @Implementation fun iceConnectionState() = ice
    @Implementation fun iceGatheringState() = gathering
    @Implementation fun connectionState() = connection

    /** Like the real engine, closing fires no more callbacks. */
    @Implementation
    fun close() {
        closed = true
        signaling = SignalingState.CLOSED
        ice = IceConnectionState.CLOSED
        connection = PeerConnectionState.CLOSED
    }
}

/*
 * Runs one listening session end to end. startAction joins through LvApi, opens a cable connection
 * for channel lists and subtitles and a Janus WebSocket for media, and publishes Ready once both
 * have answered. startChannel negotiates a WebRTC peer connection with the Janus streaming plugin,
 * stopChannel tears it down, and the subtitle calls subscribe over the cable. A lost cable or
 * Janus connection leads to timed reconnect attempts that resume the channel that played. leave
 * ends everything, and after it nothing more is published.
 */
package io.elrorio.internal

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Base64
import androidx.core.content.ContextCompat
import io.elrorio.sdk.android.R
import io.elrorio.sdk.android.janus.janus.JanusEventMessage
import io.elrorio.sdk.android.janus.janus.JanusProtocolConnection
import io.elrorio.sdk.android.lvApi.LvApi
import io.elrorio.sdk.android.publicApi.core.model.ElroRioChannel
import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState
import io.elrorio.sdk.android.publicApi.core.model.ForegroundServiceConfig
import io.elrorio.sdk.android.publicApi.core.model.NotificationText
import io.elrorio.sdk.android.publicApi.core.model.SdkPlatform
import io.elrorio.sdk.android.publicApi.core.model.SdkRetryState
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleLanguage
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.sdk.android.publicApi.core.model.toSdkClaims
import io.elrorio.sdk.android.publicApi.service.ElroRioMediaService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * One joined event: the join, the cable, the Janus session and the channel that plays. Every
 * change of state runs on one serial dispatcher; replies of connections that were closed since
 * (an older [generation]) are ignored.
 */
class VoiceSession(
    private val joinCode: String,
    private val password: String?,
    private val apiKey: String?,
    private val scope: CoroutineScope,
    val context: Context,
    private val outputMode: ElroRioOutput,
    private val foregroundServiceConfig: ForegroundServiceConfig,
    platform: SdkPlatform,
) {
    /**
     * The channel whose media runs now and its peer connection, which stopPlayback,
     * closeConnections and leave dispose.
     */
    private class Playback(val channelId: Long, val peerConnection: PeerConnection)

    /**
     * A subtitle request. A null channelId follows whichever channel plays, while a number pins
     * one channel. fragments is handed out in the subtitle state, and subscribedChannel is the
     * cable subscription actually open, or null when there is none.
     */
    private class Subtitles(val channelId: Long?, val language: SdkSubtitleLanguage) {
        val fragments = MutableStateFlow(listOf<String>())
        var subscribedChannel: Long? = null
        /**
         * Language code sent to the cable and matched against incoming lines; it is null for any
         * language that is not Translated.
         */
        val code get() = (language as? SdkSubtitleLanguage.Translated)?.languageCode
    }

    /**
     * Runs at most one coroutine at a time, so the session's fields change in a fixed order
     * without locks. Code on it must suspend (await, delay, Janus calls) to let queued callbacks
     * run.
     */
    private val serial = Dispatchers.Default.limitedParallelism(1)
    private val translations = ResourceTranslations(context.resources)
    /**
     * One HTTP client shared by LvApi and every cable connection.
     */
    private val client = OkHttpClient()
    private val api = LvApi(context, platform, client)

    /**
     * Written by leave outside the serial dispatcher, hence volatile. Once it is true, nothing
     * writes ElroRioState and onSerial drops callbacks.
     */
    @Volatile private var left = false
    /**
     * Bumped on every connect and every close; callbacks carry the value they were made with. For
     * example, after the first connect (1), a drop and a retry move it through close (2), close
     * (3) and connect (4), so late failures of connection 1 are ignored.
     */
    private var generation = 0
    /**
     * True only from a complete connect until the next close; publishReady and connectionLost do
     * nothing while it is false.
     */
    private var connected = false
    /**
     * How long after a drop automatic retries go on before a no-network error; taken from each
     * join.
     */
    private var autoResumeTimeoutMs = 0L
    private var cable: CableConnection? = null
    private var janus: JanusProtocolConnection? = null
    /**
     * Latest channel list from the cable; play looks ids up here and ignores ids not in it.
     */
    private var channels = listOf<CableChannel>()
    private var headphonesOnly = false
    /**
     * Per-channel state shown in Ready; a missing entry shows STOPPED, and closeConnections clears
     * the map.
     */
    private val playingStates = mutableMapOf<Long, ElroRioPlayingState>()
    private var playing: Playback? = null
    /**
     * The running play attempt. It is cancelled by a new play, by stopChannel while CONNECTING,
     * and on close and leave.
     */
    private var playJob: Job? = null
    /**
     * Channel to start again after a reconnect. It is set when a close disposes the playing
     * channel and cleared when the user picks a channel.
     */
    private var resumeChannel: Long? = null
    private var subtitles: Subtitles? = null
    /**
     * Wall-clock millis of the drop, compared with autoResumeTimeoutMs after each failed retry.
     */
    private var droppedAt = 0L
    private var reconnectJob: Job? = null
    /**
     * Created on the first play and reused; leave disposes it.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null

    /** Joins the event; returns once it is Ready or shows an Error. */
    suspend fun startAction() = withContext(serial) {
        // The output is applied before joining, which also puts the audio manager into
        // communication mode.
        changeOutput(outputMode == ElroRioOutput.SPEAKER)
        join()
    }

    private suspend fun join() {
        publish(SdkUiState.Loading)
        // On failure, the Error's retry runs the whole join again on serial; errorState leaves the
        // retry out for 401, 403 and 404.
        tryConnect()?.let { e -> publish(errorState(e) { scope.launch(serial) { join() } }) }
    }

    /** Connects; on a failure, closes what was opened and returns the failure. */
    private suspend fun tryConnect(): Exception? = try {
        connect()
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Closes whatever cable or Janus connection was partly opened; the generation bump makes
        // their late callbacks no-ops.
        closeConnections()
        e
    }

    /**
     * Maps a failure to a localized Error state: join replies by HTTP status, IOExceptions as no
     * network, and anything else as generic. For example, 429 gives the listener-limit text with a
     * retry, and 500 gives the request-failed text showing 500, also with a retry.
     */
    private fun errorState(e: Exception, retry: () -> Unit): SdkUiState.Error = with(translations) {
        when (e) {
            is LvApi.JoinException -> when (e.status) {
                // These three statuses come without a retry action.
                401 -> SdkUiState.Error(sdkErrorInvalidApiKey(), null)
                403 -> SdkUiState.Error(sdkErrorWrongPassword(), null)
                404 -> SdkUiState.Error(sdkErrorNotFound(), null)
                410 -> SdkUiState.Error(sdkErrorInactive(), retry)
                429 -> SdkUiState.Error(sdkErrorListenerLimitReached(), retry)
                else -> SdkUiState.Error(sdkErrorRequestFailed(e.status), retry)
            }
            is IOException -> SdkUiState.Error(sdkErrorNoNetwork(), retry)
            else -> SdkUiState.Error(sdkErrorGeneric(), retry)
        }
    }

    /** Join, claims, cable and Janus session; throws when any of them fails. */
    private suspend fun connect() {
        // A failing join throws before anything is opened. Only after it succeeds is the new
        // generation taken, and the listeners below capture that value.
        val event = api.join(joinCode, password, apiKey)
        val gen = ++generation
        autoResumeTimeoutMs = event.autoResumeTimeoutMs
        // A token whose claims cannot be read yields null claims.
        if (!left) ElroRioState.claims.value = decodeClaims(event.accessToken)
        // Ready needs both deferreds: the first cable event supplies the channels, and Janus READY
        // supplies the media session. A failure of either completes its deferred exceptionally, so
        // the await below throws.
        val firstEvent = CompletableDeferred<Unit>()
        val janusReady = CompletableDeferred<Unit>()
        cable = CableConnection(client, event.cableUrl, event.accessToken, event.cableChannelConnectionId, object : CableConnection.Listener {
            override fun onEvent(headphonesOnly: Boolean, channels: List<CableChannel>) {
                // This runs on serial while connect is suspended in await, so the channels are
                // stored before firstEvent lets connect go on. Later events also republish Ready.
                onSerial(gen) { onCableEvent(headphonesOnly, channels); firstEvent.complete(Unit) }
            }

            override fun onSubtitle(channelId: Long, language: String?, text: String) {
                onSerial(gen) { onSubtitleLine(channelId, language, text) }
            }

            override fun onFailure(t: Throwable) {
                // This fails a connect that is still waiting and has no effect once firstEvent is
                // done. connectionLost then takes over, which does nothing until connected is
                // true.
                firstEvent.completeExceptionally(IOException(t))
                onSerial(gen) { connectionLost() }
            }
        })
        val janusUrl = event.janusModel.listenerUrl
        // TLS is used only when the URL starts with "wss".
        janus = object : JanusProtocolConnection(
            janusUrl, apiKey, event.janusModel, janusUrl.startsWith("wss"), ConnectionSpec.MODERN_TLS, null
        ) {
            // Feeds connect from the Janus state: READY completes janusReady, and TRANS_ERROR
            // fails it and reports a lost connection.
            override fun setState(state: IProtocolState) {
                super.setState(state)
                if (state == ProtocolState.READY) janusReady.complete(Unit)
                if (state == ProtocolState.TRANS_ERROR) {
                    janusReady.completeExceptionally(IOException("Janus connection failed"))
                    onSerial(gen) { connectionLost() }
                }
            }
        }.also { it.connectWithAuthToken(event.janusModel.authToken) }
        // Null after 10 s without both answers, otherwise Unit, so null means timeout. For
        // example, if the cable answers in 2 s but Janus never reaches READY, the IOException
        // below follows.
        val ready = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            firstEvent.await()
            janusReady.await()
        }
        if (ready == null) throw IOException("No answer from the event's servers")
        // From here on, cable or Janus failures start reconnects instead of failing this connect.
        connected = true
        publishReady()
    }

    /**
     * Queues a callback on serial and runs it only if no close or new connect happened since gen
     * was taken and leave has not run.
     */
    private fun onSerial(gen: Int, block: suspend () -> Unit) {
        scope.launch(serial) { if (gen == generation && !left) block() }
    }

    /**
     * Reads the second dot-separated part of the token as unpadded URL-safe Base64 JSON. A missing
     * part, bad Base64 or bad JSON all yield null through runCatching.
     */
    private fun decodeClaims(accessToken: String) = runCatching {
        val payload = String(Base64.decode(accessToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        LvApi.json.decodeFromString(SdkClaimsSource.serializer(), payload).toSdkClaims()
    }.getOrNull()

    /**
     * Tears down cable, Janus and playback but leaves the foreground service running, so a
     * reconnect can resume the remembered channel.
     */
    private fun closeConnections() {
        generation++
        connected = false
        // The cancelled attempt's catch finds generation already changed and skips its STOPPED
        // write.
        playJob?.cancel()
        playing?.let {
            resumeChannel = it.channelId
            it.peerConnection.dispose()
        }
        playing = null
        playingStates.clear()
        // The old cable's subscription goes with it; clearing this makes the next subscribe open a
        // new one without unsubscribing first.
        subtitles?.subscribedChannel = null
        cable?.close()
        cable = null
        janus?.disconnect()
        janus = null
    }

    /**
     * After leave, nothing overwrites the values reset() restored.
     */
    private fun publish(state: SdkUiState) {
        if (!left) ElroRioState.uiState.value = state
    }

    /**
     * Builds Ready from the stored channels and playing states. The callbacks point back into this
     * session, and each one queues its action on serial.
     */
    private fun publishReady() {
        if (!connected) return
        publish(
            SdkUiState.Ready(
                channels = channels.map {
                    ElroRioChannel(it.id, it.name, it.online, it.muted, it.aiSpeaker, playingStates[it.id] ?: ElroRioPlayingState.STOPPED)
                },
                isHeadphonesOnly = headphonesOnly,
                onStartChannel = ::startChannel,
                onStopChannel = ::stopChannel,
                onStartSubtitles = ::startSubtitles,
                onStopSubtitles = ::stopSubtitles,
            )
        )
    }

    /**
     * Keeps a chosen subtitle mode and its fragments and updates only the language map; with no
     * mode chosen, the state stays Disabled with the new map.
     */
    private fun onCableEvent(headphonesOnly: Boolean, channels: List<CableChannel>) {
        this.headphonesOnly = headphonesOnly
        this.channels = channels
        val available = availableSubtitles()
        if (!left) ElroRioState.subtitleState.update {
            when (it) {
                is SdkSubtitleState.Specific -> it.copy(availableSubtitles = available)
                is SdkSubtitleState.Automatic -> it.copy(availableSubtitles = available)
                else -> SdkSubtitleState.Disabled(available)
            }
        }
        publishReady()
    }

    /**
     * Maps each channel id to its set of subtitle languages; for example, a channel listing ["de",
     * "en", "de"] maps to {de, en}.
     */
    private fun availableSubtitles() = channels.associate { it.id to it.subtitleLanguages.toSet() }

    // ---- reconnecting

    private fun connectionLost() {
        // Only a completed connection counts; failures during connect are left to tryConnect.
        if (!connected) return
        droppedAt = System.currentTimeMillis()
        closeConnections()
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // Epoch seconds of the next attempt, now plus 1, so the UI can count down.
        val at = System.currentTimeMillis() / 1000 + RETRY_DELAY_S
        publish(SdkUiState.Reconnecting(SdkRetryState.AwaitingNextReconnectAttempt(at), ::reconnect))
        // Kept so a manual reconnect or leave can cancel the timed retry.
        reconnectJob = scope.launch(serial) {
            delay(RETRY_DELAY_S * 1000)
            attemptReconnect()
        }
    }

    /** Joins again at once; the channel that played resumes. */
    fun reconnect() {
        scope.launch(serial) {
            // A manual retry replaces the pending timed one.
            reconnectJob?.cancel()
            // While still connected, a manual retry counts as a fresh drop and restarts the
            // auto-resume window.
            if (connected) droppedAt = System.currentTimeMillis()
            attemptReconnect()
        }
    }

    /**
     * One retry: closes what is left, connects again and, on success, restores subtitles and the
     * channel that played.
     */
    private suspend fun attemptReconnect() {
        publish(SdkUiState.Reconnecting(SdkRetryState.RetryInProgress, ::reconnect))
        closeConnections()
        val e = tryConnect()
        if (e != null) {
            when {
                // A join refused by status ends retrying with that status's error.
                e is LvApi.JoinException -> publish(errorState(e, ::reconnect))
                // Inside the window, another attempt follows after RETRY_DELAY_S and the service
                // keeps running. For example, with autoResumeTimeoutMs 30000, a failure 12 s after
                // the drop schedules another try, while one at 31 s shows the no-network error.
                System.currentTimeMillis() - droppedAt < autoResumeTimeoutMs -> return scheduleReconnect()
                else -> publish(SdkUiState.Error(translations.sdkErrorNoNetwork(), ::reconnect))
            }
            // Giving up stops the foreground service kept for the resumed channel; resumeChannel
            // stays set, so a later successful reconnect still plays it.
            if (resumeChannel != null) stopService()
            return
        }
        // Pinned subtitles resubscribe on the new cable now; following subtitles get their
        // subscription once the resumed channel plays.
        subtitles?.let { subscribe(it, it.channelId) }
        // play clears resumeChannel unless the channel is missing from the new list.
        resumeChannel?.let { play(it) }
    }

    // ---- playing

    fun startChannel(channelId: Long) {
        // Entry point from the Ready state; the work is queued on serial.
        scope.launch(serial) { play(channelId) }
    }

    /**
     * A channel still CONNECTING is stopped by cancelling its attempt, whose catch marks it
     * STOPPED; other ids are ignored.
     */
    fun stopChannel(channelId: Long) {
        scope.launch(serial) {
            if (playing?.channelId == channelId) stopPlayback()
            else if (playingStates[channelId] == ElroRioPlayingState.CONNECTING) playJob?.cancel()
        }
    }

    /**
     * Starts a channel. It returns at once for unknown or already playing ids and stops what
     * plays. The negotiation then runs in its own job so stopChannel can cancel it; that job
     * starts only once this coroutine frees serial.
     */
    private suspend fun play(channelId: Long) {
        val channel = channels.firstOrNull { it.id == channelId } ?: return
        if (playing?.channelId == channelId) return
        playJob?.cancel()
        stopPlayback()
        resumeChannel = null
        // Without a Janus connection nothing starts and the channel's state is left as it was.
        val janus = janus ?: return
        // Captured so a close during negotiation can be recognized in the catch.
        val gen = generation
        setPlayingState(channelId, ElroRioPlayingState.CONNECTING)
        val job = scope.launch(serial) {
            var peerConnection: PeerConnection? = null
            try {
                // An offline channel goes straight to the catch and back to STOPPED.
                check(channel.online) { "Channel ${channel.id} is offline" }
                // Attaches the streaming plugin, asks to watch the mountpoint with its pin, and
                // takes the SDP offer from the reply's jsep; a reply of another type fails the
                // cast into the catch.
                janusCall { ok, error -> janus.attachStreaming(ok, error) }
                val offer = janusCall { ok, error ->
                    janus.watchStream(StreamingMountpoint(channel.mountpointId), StreamingPin(channel.mountpointPin), ok, error)
                } as JanusEventMessage
                // The answer is created and set locally, then sent with startStreaming; only once
                // Janus accepts it does the channel count as playing.
                val pc = createPeerConnection(janus)
                peerConnection = pc
                pc.sdp { setRemoteDescription(it, offer.jsep.toSessionDescription()) }
                val answer = pc.sdp { createAnswer(it, MediaConstraints()) }!!
                pc.sdp { setLocalDescription(it, answer) }
                janusCall { ok, error -> janus.startStreaming(answer, ok, error) }
                playing = Playback(channelId, pc)
                setPlayingState(channelId, ElroRioPlayingState.PLAYING)
                // The foreground service starts only once media runs.
                startService()
                // Subtitles that follow the playing channel switch to this one.
                subtitles?.takeIf { it.channelId == null }?.let { subscribe(it, channelId) }
            } catch (e: Exception) {
                // Also reached on cancellation. The STOPPED write is skipped when a close has
                // moved generation on, since closeConnections already cleared the states.
                peerConnection?.dispose()
                if (gen == generation) setPlayingState(channelId, ElroRioPlayingState.STOPPED)
            }
        }
        playJob = job
    }

    /**
     * Clearing playing first makes a repeated stop return at once. A failing or silent
     * stopStreaming is ignored, and the peer connection is disposed either way.
     */
    private suspend fun stopPlayback() {
        val playback = playing ?: return
        playing = null
        setPlayingState(playback.channelId, ElroRioPlayingState.STOPPING)
        janus?.let { janus -> runCatching { janusCall { ok, error -> janus.stopStreaming(ok, error) } } }
        playback.peerConnection.dispose()
        setPlayingState(playback.channelId, ElroRioPlayingState.STOPPED)
        // Following subtitles lose their channel; pinned ones stay subscribed.
        subtitles?.takeIf { it.channelId == null }?.let { unsubscribe(it) }
        stopService()
    }

    /**
     * Every change republishes Ready, which is a no-op while not connected.
     */
    private fun setPlayingState(channelId: Long, state: ElroRioPlayingState) {
        playingStates[channelId] = state
        publishReady()
    }

    /**
     * Turns the Janus callback pair into a suspend call: the first listener resumes with the
     * reply, and the second fails with an IOException. The isActive checks make a callback after
     * timeout, cancellation or an earlier callback do nothing, and no reply within 10 s throws.
     */
    private suspend fun janusCall(call: (IMessageListener, IMessageListener) -> Unit): ProtocolMessage =
        withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                call(
                    { if (continuation.isActive) continuation.resume(it) },
                    { if (continuation.isActive) continuation.resumeWithException(IOException("Janus error: $it")) },
                )
            }
        } ?: throw IOException("No answer from Janus")

    /**
     * Adapts SdpObserver: create operations return the description, and set operations return
     * null.
     */
    private suspend fun PeerConnection.sdp(call: PeerConnection.(SdpObserver) -> Unit): SessionDescription? =
        suspendCancellableCoroutine { continuation ->
            call(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) = continuation.resume(description)
                override fun onSetSuccess() = continuation.resume(null)
                override fun onCreateFailure(error: String?) = continuation.resumeWithException(IOException(error))
                override fun onSetFailure(error: String?) = continuation.resumeWithException(IOException(error))
            })
        }

    private fun createPeerConnection(janus: JanusProtocolConnection): PeerConnection {
        // The factory is initialized and built on the first play only.
        val factory = peerConnectionFactory ?: run {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
            PeerConnectionFactory.builder().createPeerConnectionFactory().also { peerConnectionFactory = it }
        }
        // No ICE servers are configured; SDP uses unified plan.
        val configuration = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        return factory.createPeerConnection(configuration, object : PeerConnection.Observer {
            // Each local candidate is trickled to Janus, and gathering COMPLETE sends the end of
            // trickling.
            override fun onIceCandidate(candidate: IceCandidate) = janus.trickleStreamingCandidate(candidate)
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                if (state == PeerConnection.IceGatheringState.COMPLETE) janus.completeStreamingTrickle()
            }
            // Other peer connection events are not used.
            override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onDataChannel(channel: DataChannel) = Unit
            override fun onRenegotiationNeeded() = Unit
        })!!
    }

    // ---- foreground service and output

    private fun startService() {
        // Nothing runs when the service is disabled. The notification text comes from a raw
        // string, a resource id or the SDK default.
        val config = foregroundServiceConfig as? ForegroundServiceConfig.Enabled ?: return
        val text = when (val message = config.message) {
            is NotificationText.RawValue -> message.value
            is NotificationText.ResourceValue -> context.getString(message.value)
            NotificationText.DefaultMessage -> context.getString(R.string.foreground_service_default_message)
        }
        // The text reaches ElroRioMediaService as an extra; from API 26, a service started this
        // way must enter the foreground soon after.
        ContextCompat.startForegroundService(
            context,
            Intent(context, ElroRioMediaService::class.java).putExtra(ElroRioMediaService.EXTRA_NOTIFICATION_MESSAGE, text),
        )
    }

    /**
     * Sends ACTION_STOP through startService, and only when the service is enabled.
     */
    private fun stopService() {
        if (foregroundServiceConfig is ForegroundServiceConfig.Enabled) {
            context.startService(Intent(context, ElroRioMediaService::class.java).setAction(ElroRioMediaService.ACTION_STOP))
        }
    }

    /**
     * Not queued on serial. It switches audio to communication mode, turns the speakerphone on or
     * off, and publishes the chosen output, which reset() keeps.
     */
    fun changeOutput(useLoudSpeaker: Boolean) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = useLoudSpeaker
        ElroRioState.mutableOutputMode.value = if (useLoudSpeaker) ElroRioOutput.SPEAKER else ElroRioOutput.HEADPHONES
    }

    // ---- subtitles

    fun startSubtitles(channelId: Long?, language: SdkSubtitleLanguage) {
        // Replaces any earlier request with a fresh Subtitles whose fragments start empty,
        // publishes the Specific or Automatic state, then subscribes.
        scope.launch(serial) {
            subtitles?.let { unsubscribe(it) }
            val next = Subtitles(channelId, language)
            subtitles = next
            val available = availableSubtitles()
            if (!left) ElroRioState.subtitleState.value = if (channelId != null) {
                SdkSubtitleState.Specific(channelId, language, available, next.fragments)
            } else {
                SdkSubtitleState.Automatic(language, available, next.fragments)
            }
            // Pinned subtitles subscribe their channel, and following ones the playing channel;
            // with nothing playing, there is no subscription until play.
            subscribe(next, channelId ?: playing?.channelId)
        }
    }

    fun stopSubtitles() {
        // Unsubscribes and publishes Disabled with the current language map.
        scope.launch(serial) {
            subtitles?.let { unsubscribe(it) }
            subtitles = null
            if (!left) ElroRioState.subtitleState.value = SdkSubtitleState.Disabled(availableSubtitles())
        }
    }

    /**
     * Drops any earlier subscription first, so one Subtitles holds at most one; a null channel
     * leaves it unsubscribed.
     */
    private fun subscribe(subtitles: Subtitles, channelId: Long?) {
        unsubscribe(subtitles)
        if (channelId == null) return
        cable?.subscribeSubtitles(channelId, subtitles.code)
        subtitles.subscribedChannel = channelId
    }

    /**
     * Uses the same code as subscribe, so the cable receives the matching pair.
     */
    private fun unsubscribe(subtitles: Subtitles) {
        val channelId = subtitles.subscribedChannel ?: return
        cable?.unsubscribeSubtitles(channelId, subtitles.code)
        subtitles.subscribedChannel = null
    }

    /**
     * Lines for another channel or language are ignored, such as lines still arriving from a
     * subscription just replaced. Only the newest 20 are kept: with 20 held, a new line drops the
     * oldest.
     */
    private fun onSubtitleLine(channelId: Long, language: String?, text: String) {
        val current = subtitles ?: return
        if (current.subscribedChannel != channelId || current.code != language) return
        current.fragments.update { (it + text).takeLast(MAX_FRAGMENTS) }
    }

    // ---- leaving

    /** Stops everything and returns the state flows to their start values. */
    fun leave() {
        // Set first so queued callbacks and any later publish find the session left.
        left = true
        reconnectJob?.cancel()
        playJob?.cancel()
        if (playing != null) stopService()
        playing?.peerConnection?.dispose()
        playing = null
        cable?.close()
        janus?.disconnect()
        peerConnectionFactory?.dispose()
        // The shared flows return to their start values, except the output mode.
        ElroRioState.reset()
    }

    /**
     * CONNECT_TIMEOUT_MS bounds connect and every Janus call. RETRY_DELAY_S is the pause before
     * each automatic retry, and MAX_FRAGMENTS caps the subtitle lines kept.
     */
    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000L
        const val RETRY_DELAY_S = 1L
        const val MAX_FRAGMENTS = 20
    }
}

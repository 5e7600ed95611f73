package io.elrorio.sdk.android.publicApi.core

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.ComponentActivity
import io.elrorio.internal.ElroRioState
import io.elrorio.internal.ResourceTranslations
import io.elrorio.internal.VoiceSession
import io.elrorio.sdk.android.publicApi.core.model.ForegroundServiceConfig
import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput
import io.elrorio.sdk.android.publicApi.core.model.SdkClaims
import io.elrorio.sdk.android.publicApi.core.model.SdkPlatform
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleLanguage
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.sdk.android.publicApi.core.model.Translations
import io.elrorio.sdk.android.publicApi.core.model.exceptions.SdkNotConnectedException
import io.elrorio.sdk.android.publicApi.core.model.exceptions.SdkUninitializedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/** After calling [initializeElroRio], you can join into an event using a join code provided by the event. */
object ElroRio {
    private var _translations: ResourceTranslations? = null
    private var context: Context? = null
    private var session: VoiceSession? = null
    private var scope: CoroutineScope? = null

    private lateinit var _foregroundServiceConfig: ForegroundServiceConfig
    private var platform: SdkPlatform? = null
    private val lock = Any()

    /**
     * Return the current voice session if available. If no event has been joined via [joinEvent], it throws an
     * [SdkNotConnectedException] exception.
     */
    private fun requireSession(): VoiceSession = synchronized(lock) {
        session ?: throw SdkNotConnectedException()
    }

    @JvmStatic
    @JvmOverloads
    fun Application.initializeElroRio(
        sdkPlatform: SdkPlatform = SdkPlatform.Android,
        foregroundServiceConfig: ForegroundServiceConfig = ForegroundServiceConfig.enabledWithDefaultMessage,
    ) {
        // Only the application context is stored, so the singleton never keeps an Activity alive.
        initializeElroRio(this.applicationContext, sdkPlatform, foregroundServiceConfig)
    }

    @JvmStatic
    @JvmOverloads
    fun ComponentActivity.initializeElroRio(
        sdkPlatform: SdkPlatform = SdkPlatform.Android,
        foregroundServiceConfig: ForegroundServiceConfig = ForegroundServiceConfig.enabledWithDefaultMessage,
    ) {
        initializeElroRio(this.applicationContext, sdkPlatform, foregroundServiceConfig)
    }

    /**
     * Initializes the sdk.
     *
     * @param context The applicationContext from the host application
     * @param sdkPlatform Indicates the host platform of the sdk
     * @param foregroundServiceConfig Foreground service config, enabled with the default notification message by default
     */
    @JvmStatic
    fun initializeElroRio(
        context: Context,
        sdkPlatform: SdkPlatform = SdkPlatform.Android,
        foregroundServiceConfig: ForegroundServiceConfig = ForegroundServiceConfig.enabledWithDefaultMessage,
    ) {
        this._translations = ResourceTranslations(context.resources)
        // joinEvent reads this lateinit field only after the context check, which passes only once
        // this method has run.
        this._foregroundServiceConfig = foregroundServiceConfig
        this.context = context
        this.platform = sdkPlatform
    }

    /**
     * Call to join into an event.
     *
     * @param joinCode Identifier for the event to join
     * @param password If the event is protected, provide its password
     * @param apiKey The sdk api key
     */
    @JvmStatic
    suspend fun joinEvent(
        joinCode: String,
        password: String? = null,
        apiKey: String?,
    ) {
        // Adding SupervisorJob() replaces the caller's Job, so cancelling the caller does not
        // cancel the session scope; only leaveEvent cancels it. The caller's dispatcher is kept.
        val selfScope: CoroutineScope = CoroutineScope(coroutineContext + SupervisorJob())
        // Context and platform are checked before taking the lock, so calling this before
        // initialization throws without locking.
        val sessionContext = context
            ?: throw SdkUninitializedException("Tried to join event before initializing sdk")
        val sdkPlatform = platform
            ?: throw SdkUninitializedException("Tried to join event before initializing sdk")

        synchronized(lock) {
            // initializeElroRio sets translations together with context and platform, so this
            // only fails if initialization never ran.
            if (_translations == null) {
                throw SdkUninitializedException()
            }

            // close existing job
            leaveEvent()

            // The output mode is read from the shared state, so a changeOutput call made before
            // joining applies to the new session.
            val session = VoiceSession(
                joinCode = joinCode,
                password = password,
                apiKey = apiKey,
                scope = selfScope,
                context = sessionContext,
                outputMode = outputMode.value,
                foregroundServiceConfig = _foregroundServiceConfig,
                platform = sdkPlatform,
            )

            // Scope and session are set together under the lock so that leaveEvent cancels the
            // scope belonging to the current session.
            this@ElroRio.scope = selfScope
            this@ElroRio.session = session
        }

        // The session is read again after the lock is released, so startAction runs on
        // Dispatchers.Default without holding the lock.
        val session = requireSession()
        withContext(Dispatchers.Default) {
            session.startAction()
        }
    }

    @JvmStatic
    fun leaveEvent() = synchronized(lock) {
        // The session leaves before its scope is cancelled, so leave() still runs with a live
        // scope. With no session, this method does nothing.
        this.session?.leave()
        this.session = null
        this.scope?.cancel()
        this.scope = null
    }

    /**
     * With no session, the choice is stored in ElroRioState and used by the next joinEvent.
     */
    fun changeOutput(useLoudSpeaker: Boolean) {
        try {
            requireSession().changeOutput(useLoudSpeaker)
        } catch (_: SdkNotConnectedException) {
            // If we are not already connected, we want to change the audio mode to take the new value when
            // connecting
            ElroRioState.mutableOutputMode.value = if (useLoudSpeaker) ElroRioOutput.SPEAKER else ElroRioOutput.HEADPHONES
        }
    }

    /**
     * Throws SdkUninitializedException until initializeElroRio has run.
     */
    val translations: Translations
        get() = _translations
            ?: throw SdkUninitializedException("Tried to access translations before initializing sdk")

    /**
     * @return StateFlow of user claims
     */
    val claims: StateFlow<SdkClaims?>
        get() = ElroRioState.claims

    /**
     * Sdk output includes speaker | headphones
     *
     * @return StateFlow of current output device
     */
    val outputMode: StateFlow<ElroRioOutput>
        get() = ElroRioState.outputMode

    /**
     * @return StateFlow of current subtitle state
     */
    val subtitleState: StateFlow<SdkSubtitleState>
        get() = ElroRioState.subtitleState

    /**
     * Use sdk uiState to update the UI
     *
     * @return StateFlow of current sdk ui state
     */
    val uiState: StateFlow<SdkUiState>
        get() = ElroRioState.uiState

    /**
     * Opens the provider website in a browser
     *
     * To be used in conjunction with the matching label available in [Translations]
     */
    fun openElroRioWebsite() {
        // Throws SdkNotConnectedException before any event is joined, even though only the
        // session's context is used.
        val session = requireSession()
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://audio-events.example/")
        ).let { browserIntent ->
            browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                session.context.startActivity(browserIntent)
            } catch (e: ActivityNotFoundException) {
                // Should only happen if a device has no browser installed
            }
        }
    }

    /**
     * Reconnects the current session
     */
    fun reconnect() {
        // This and the channel and subtitle methods below throw SdkNotConnectedException when no
        // event has been joined.
        requireSession().reconnect()
    }

    /**
     * Tries to subscribe to a certain channel.
     *
     * @param channelId - The id of the channel the user wants to join
     */
    fun startChannel(channelId: Long) {
        requireSession().startChannel(channelId)
    }

    /**
     * Tries to start the subtitles for a certain channel and language.
     *
     * @param subtitleChannelId - The id of the channel the user wants to join, may be null.
     * @param language - The language in which the subtitles should be served.
     */
    fun startSubtitles(subtitleChannelId: Long?, language: SdkSubtitleLanguage) {
        requireSession().startSubtitles(subtitleChannelId, language)
    }

    /**
     * Stops the channel with the given id.
     */
    fun stopChannel(channelId: Long) {
        requireSession().stopChannel(channelId)
    }

    /**
     * Stops the subtitles.
     */
    fun stopSubtitles() {
        requireSession().stopSubtitles()
    }
}

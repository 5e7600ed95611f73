/*
 * Connects a React Native spec module to the ElroRio SDK's singleton. `initialize` sets up the SDK
 * with the current activity and then starts three coroutines on that activity's `lifecycleScope`,
 * which collect the UI state, audio output and subtitle state and push each change to JavaScript
 * through the spec's emit methods. The synchronous getters read the current values of the same
 * flows and encode them with the same `Json` instance, so pulled and pushed payloads have the same
 * shape. The channel and subtitle commands act only when the UI state is `Ready`, checked through
 * `getStateOrNull`. The remaining getters convert JavaScript doubles to integers and pass through
 * to the SDK's translations.
 */
package io.elrorio.react

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.systeminfo.ReactNativeVersion

import io.elrorio.sdk.android.publicApi.core.ElroRio
import io.elrorio.sdk.android.publicApi.core.model.ForegroundServiceConfig
import io.elrorio.sdk.android.publicApi.core.model.ElroRioOutput
import io.elrorio.sdk.android.publicApi.core.model.ElroRioPlayingState
import io.elrorio.sdk.android.publicApi.core.model.NotificationText
import io.elrorio.sdk.android.publicApi.core.model.SdkClaims
import io.elrorio.sdk.android.publicApi.core.model.SdkPlatform
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleLanguage
import io.elrorio.sdk.android.publicApi.core.model.SdkSubtitleState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState
import io.elrorio.sdk.android.publicApi.core.model.SdkUiState.Ready
import io.elrorio.sdk.android.publicApi.core.model.exceptions.SdkUninitializedException

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json

import timber.log.Timber

/**
 * The name given here must match the one that `getName` returns, since both come from `NAME`.
 */
@ReactModule(name = ElroRioModule.NAME)
class ElroRioModule(reactContext: ReactApplicationContext) :
  NativeElroRioSdkSpec(reactContext) {
  private val timber = Timber.tag("[SDK]")
  /**
   * With `ALL_JSON_OBJECTS`, every encoded class object carries a "type" field, even when it is
   * encoded with its own concrete serializer, as in the `NativeLoading` fallback below.
   */
  private val json = Json {
    classDiscriminator = "type"
    classDiscriminatorMode = ClassDiscriminatorMode.ALL_JSON_OBJECTS
  }

  companion object {
    const val NAME = "ElroRioModule"
  }

  override fun getName(): String {
    return NAME
  }

  override fun initialize(androidServiceConfig: String?) {
    // A null config disables the foreground service. The exact string "DEFAULT_MESSAGE" selects
    // the SDK's default notification text. Any other string, such as "Listening", becomes the raw
    // notification text.
    val foregroundServiceConfig = when {
      androidServiceConfig == null -> ForegroundServiceConfig.Disabled
      androidServiceConfig == "DEFAULT_MESSAGE" -> ForegroundServiceConfig.enabledWithDefaultMessage
      else -> ForegroundServiceConfig.Enabled(NotificationText.RawValue(androidServiceConfig))
    }
    // Trees are planted before the first log call, so the messages below are printed.
    Timber.plant(Timber.DebugTree())
    try {
      // Both checks are needed: the activity is passed as the SDK context, and the
      // `AppCompatActivity` cast supplies the `lifecycleScope` for the observers. If either fails,
      // the SDK is not initialized and no events are ever emitted.
      val activity = currentActivity
      val appCompatActivity = currentActivity as? AppCompatActivity
      if (activity == null || appCompatActivity == null) {
        timber.e("initialize failed: currentActivity null or not an AppCompatActivity")
        return
      }
      // The platform string is built as "major.minor.patch" from React Native's version map.
      ElroRio.initializeElroRio(
        context = activity,
        sdkPlatform = SdkPlatform.ReactNative(
          Version.SDK_VERSION,
          "${ReactNativeVersion.VERSION["major"]}.${ReactNativeVersion.VERSION["minor"]}.${ReactNativeVersion.VERSION["patch"]}"
        ),
        foregroundServiceConfig = foregroundServiceConfig
      )
      timber.d("finished initializing")
      // The observers start only after initialization succeeds and live as long as the activity's
      // lifecycle scope.
      launchUiStateObservation(appCompatActivity)
      launchOutputModeObservation(appCompatActivity)
      launchAvailableSubtitleObservation(appCompatActivity)
    } catch (ex: Exception) {
      timber.e(ex, "initialize failed")
    }
  }

  /**
   * An initial "[]" clears any subtitles JavaScript may still show. `collectLatest` cancels the
   * inner fragments collection whenever a new subtitle state arrives. `showsFragments` makes sure
   * "[]" is sent only on a change from `Enabled` to another state. For example, `Enabled` then
   * `Disabled` emits "[]" once, while `Disabled` then `Disabled` emits nothing extra.
   */
  private fun launchAvailableSubtitleObservation(activity: AppCompatActivity) {
    activity.lifecycleScope.launch {
      emitOnSubtitlesChanged("[]")
      var showsFragments = false
      ElroRio.subtitleState
        .collectLatest {
          // Long keys become JSON object keys in string form, and set entries may be null, for
          // example {"5":["de",null]}.
          emitOnAvailableSubtitleConfigsChanged(
            json.encodeToString(
              MapSerializer(Long.serializer(), SetSerializer(String.serializer().nullable)),
              it.availableSubtitles
            )
          )
          // The inner collect keeps this block suspended until its flow ends or the next subtitle
          // state cancels it.
          if (it is SdkSubtitleState.Enabled) {
            showsFragments = true
            // we only update subtitles when enabled

            it.fragments.collect { fragments ->
              // we collect the fragments and emit our subtitle event

              emitOnSubtitlesChanged(
                json.encodeToString(
                  ListSerializer(String.serializer()),
                  fragments
                )
              )
            }
          } else if (showsFragments) {
            // disabling clears the fragments shown, as getCurrentSubtitles does
            showsFragments = false
            emitOnSubtitlesChanged("[]")
          }
        }
    }
  }

  private fun launchOutputModeObservation(activity: AppCompatActivity) {
    activity.lifecycleScope.launch {
      ElroRio.outputMode
        .collect {
          // Only `SPEAKER` maps to true; every other output mode is sent as false.
          emitOnAudioOutputChanged(it == ElroRioOutput.SPEAKER)
        }

    }
  }

  private fun launchUiStateObservation(activity: AppCompatActivity) {
    activity.lifecycleScope.launch {
      ElroRio.uiState
        .collect {
          // This uses the same serializer and mapping as `getCurrentUiState`, so events and pulled
          // state decode the same way on the JavaScript side.
          val encodedState: String = json.encodeToString(NativeUiState.serializer(), it.mapToTransferable())
          timber.d("New state %s", encodedState)
          emitOnUiStateChanged(
            encodedState
          )
        }
    }
  }

  /**
   * JavaScript numbers arrive as `Double`; `toLong` drops any fraction, so 12.0 becomes 12. When
   * the state is not `Ready`, the call is only logged.
   */
  override fun startChannel(id: Double) {
    val state = getStateOrNull<Ready>("startChannel") ?: return
    val channelId = id.toLong()
    timber.d("calling startChannel($channelId)")
    state.onStartChannel.invoke(channelId)
  }

  /**
   * No id is taken. The first channel in list order that is `CONNECTING` or `PLAYING` is stopped.
   * The warning fires only when no channel matches, because `also` returns the found channel.
   */
  override fun stopChannel() {
    val state = getStateOrNull<Ready>("stopChannel") ?: return
    state.channels
      .firstOrNull { it.playingState == ElroRioPlayingState.CONNECTING || it.playingState == ElroRioPlayingState.PLAYING }
      ?.also { elroRioChannel ->
        timber.d("calling stopChannel(${elroRioChannel.id})")
        state.onStopChannel.invoke(elroRioChannel.id)
      } ?: timber.w("No channel in connecting or playing state to stop!")
  }

  /**
   * Any exception, such as use before initialization, falls back to encoded `NativeLoading`, which
   * still carries its "type" field.
   */
  override fun getCurrentUiState(): String {
    return try {
        timber.d("Getting current ui-state")
        json.encodeToString(
          NativeUiState.serializer(),
          ElroRio.uiState.value.mapToTransferable()
        )
    } catch (ex: Exception) {
      timber.w(ex, "Tried accessing state without prior initialization, returning default!")
      json.encodeToString(NativeLoading.serializer(), NativeLoading)
    }
  }

  override fun getCurrentAudioState(): Boolean {
    return try {
      ElroRio.outputMode.value  == ElroRioOutput.SPEAKER
    } catch (ex: Exception) {
      timber.w(ex, "Tried accessing audio state without prior initialization, returning default!")
      false
    }
  }

  /**
   * Every state other than `Enabled` reads as an empty list, which matches what the subtitle
   * observer emits on disable.
   */
  override fun getCurrentSubtitles(): String {
    return when (val state = ElroRio.subtitleState.value) {
      is SdkSubtitleState.Enabled -> json.encodeToString(
        ListSerializer(String.serializer()),
        state.fragments.value
      )
      else -> "[]"
    }
  }

  override fun getCurrentAvailableSubtitleConfigs(): String {
    return json.encodeToString(
      MapSerializer(Long.serializer(), SetSerializer(String.serializer().nullable)),
      ElroRio.subtitleState.value.availableSubtitles
    )
  }

  /**
   * This returns null when no claims are present, and JavaScript receives null.
   */
  override fun getCurrentClaims(): String? {
    return ElroRio.claims.value?.let { json.encodeToString(SdkClaims.serializer(), it) }
  }

  override fun setElroRioUseSpeaker(value: Boolean) {
    ElroRio.changeOutput(value)
  }

  /**
   * A channel id of -1 is sent to the SDK as null. A null language code selects `Transcript`, and
   * any code selects `Translated`. For example, (-1.0, "de") becomes (null, Translated("de")).
   */
  override fun startSubtitles(channelId: Double, languageCode: String?) {
    getStateOrNull<Ready>("startSubtitles")
      ?.onStartSubtitles
      ?.invoke(
        channelId.toLong().takeIf { it != -1L },
        languageCode
          ?.let { SdkSubtitleLanguage.Translated(it) }
          ?: SdkSubtitleLanguage.Transcript
      )
  }

  override fun stopSubtitles() {
    getStateOrNull<Ready>("stopSubtitles")?.onStopSubtitles?.invoke()
  }

  override fun openElroRioWebsite() {
    ElroRio.openElroRioWebsite()
  }

  /**
   * `launch` always returns a job, so `check(false)` throws `IllegalStateException` only when
   * there is no activity or it is not a `ComponentActivity`.
   */
  override fun joinEvent(joinCode: String, password: String?, apiKey: String) {
    (reactApplicationContext.currentActivity as? ComponentActivity)?.lifecycleScope?.launch {
      ElroRio.joinEvent(
        joinCode,
        password,
        apiKey
      )
    } ?: check(value = false) { "Could not create scope to connect! activity: ${reactApplicationContext.currentActivity}" }
  }

  override fun leaveEvent() {
    ElroRio.leaveEvent()
  }

  override fun reconnect() {
    ElroRio.reconnect()
  }

  /**
   * These translation getters forward to the SDK unchanged; only the numeric arguments below are
   * converted.
   */
  override fun channelStatusOffline(): String {
    return ElroRio.translations.channelStatusOffline()
  }

  override fun noChannels(): String {
    return ElroRio.translations.noChannels()
  }

  override fun isAiChannelStatusMessage(): String {
    return ElroRio.translations.isAiChannelStatusMessage()
  }

  override fun errorScreenRetrying(): String {
    return ElroRio.translations.errorScreenRetrying()
  }

  /**
   * A fractional second count is truncated, so 4.9 becomes 4.
   */
  override fun errorScreenRetryingIn(seconds: Double): String {
    return ElroRio.translations.errorScreenRetryingIn(
      seconds = seconds.toLong(),
    )
  }

  override fun sdkErrorGeneric(): String {
    return ElroRio.translations.sdkErrorGeneric()
  }

  override fun sdkErrorInactive(): String {
    return ElroRio.translations.sdkErrorInactive()
  }

  override fun sdkErrorInvalidApiKey(): String {
    return ElroRio.translations.sdkErrorInvalidApiKey()
  }

  override fun sdkErrorListenerLimitReached(): String {
    return ElroRio.translations.sdkErrorListenerLimitReached()
  }

  override fun sdkErrorNoNetwork(): String {
    return ElroRio.translations.sdkErrorNoNetwork()
  }

  override fun sdkErrorNotFound(): String {
    return ElroRio.translations.sdkErrorNotFound()
  }

  /**
   * The error code is truncated to `Int` before lookup.
   */
  override fun sdkErrorRequestFailed(errorCode: Double): String {
    return ElroRio.translations.sdkErrorRequestFailed(errorCode = errorCode.toInt(),)
  }

  override fun sdkErrorWrongPassword(): String {
    return ElroRio.translations.sdkErrorWrongPassword()
  }

  override fun sdkNoMatchingChannels(): String {
    return ElroRio.translations.sdkNoMatchingChannels()
  }

  override fun streamingByTitle(): String {
    return ElroRio.translations.streamingByTitle()
  }

  override fun errorRetryNowButton(): String {
    return ElroRio.translations.errorRetryNowButton()
  }

  override fun accessibilityChannelPlay(): String {
    return ElroRio.translations.accessibilityChannelPlay()
  }

  override fun accessibilityChannelStatusMuted(): String {
    return ElroRio.translations.accessibilityChannelStatusMuted()
  }

  override fun accessibilityChannelStop(): String {
    return ElroRio.translations.accessibilityChannelStop()
  }

  /**
   * Being reified lets `is T` check the real state type at runtime. Only
   * `SdkUninitializedException` is caught, so other exceptions propagate. An uninitialized SDK is
   * logged as a wrong state "null" and returns null, the same as a state of another type.
   */
  private inline fun <reified T : SdkUiState> getStateOrNull(methodName: String): T? {
    var state: SdkUiState?
    try {
      state = ElroRio.uiState.value
    } catch (ex: SdkUninitializedException) {
      timber.e(
        ex,
        "Tried accessing state without prior initialization"
      )
      state = null
    }
    if (state is T) return state
    timber.e(
      "$methodName called in wrong state $state",
    )
    return null
  }
}

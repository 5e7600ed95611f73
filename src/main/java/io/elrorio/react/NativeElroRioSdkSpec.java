/*
 * Declares the native side of a React Native TurboModule registered as ElroRioModule: a concrete
 * subclass implements every abstract method, and JavaScript calls them through the bridge. Methods
 * marked isBlockingSynchronousMethod hand their value straight back to the calling JS thread,
 * while the plain @ReactMethod void ones run asynchronously and return nothing. State changes
 * travel the other way through the four protected emit helpers, which push a named event with one
 * string or boolean payload to JavaScript.
 */
package io.elrorio.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeElroRioSdkSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this value, so JavaScript must request the module under exactly this string.
   */
  public static final String NAME = "ElroRioModule";

  public NativeElroRioSdkSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Each emit helper passes an event name and one payload to the inherited event emitter callback;
   * the name strings must match the event names the JavaScript side subscribes to.
   */
  protected final void emitOnUiStateChanged(String uiState) {
    mEventEmitterCallback.invoke("onUiStateChanged", uiState);
  }

  protected final void emitOnAudioOutputChanged(boolean useSpeaker) {
    mEventEmitterCallback.invoke("onAudioOutputChanged", useSpeaker);
  }

  protected final void emitOnAvailableSubtitleConfigsChanged(String configs) {
    mEventEmitterCallback.invoke("onAvailableSubtitleConfigsChanged", configs);
  }

  protected final void emitOnSubtitlesChanged(String subtitle) {
    mEventEmitterCallback.invoke("onSubtitlesChanged", subtitle);
  }

  /**
   * Synchronous: the JS caller blocks until the string is returned, so an implementation that does
   * slow work here stalls JavaScript.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String accessibilityChannelPlay();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String accessibilityChannelStatusMuted();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String accessibilityChannelStop();

  /**
   * Asynchronous with no return value; androidServiceConfig may be null.
   */
  @ReactMethod
  public abstract void initialize(@Nullable String androidServiceConfig);

  /**
   * Only password may be null; joinCode and apiKey carry no nullability annotation.
   */
  @ReactMethod
  public abstract void joinEvent(String joinCode, @Nullable String password, String apiKey);

  @ReactMethod
  public abstract void leaveEvent();


  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCurrentUiState();

  /**
   * The channel id arrives as a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void startChannel(double channelId);

  @ReactMethod
  public abstract void stopChannel();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean getCurrentAudioState();

  @ReactMethod
  public abstract void setElroRioUseSpeaker(boolean useSpeaker);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCurrentAvailableSubtitleConfigs();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCurrentSubtitles();

  /**
   * Takes the same double channel id as startChannel; languageShortForm may be null.
   */
  @ReactMethod
  public abstract void startSubtitles(double channelId, @Nullable String languageShortForm);

  @ReactMethod
  public abstract void stopSubtitles();


  /**
   * The only synchronous getter marked as possibly returning null.
   */
  @Nullable
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCurrentClaims();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String errorRetryNowButton();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String isAiChannelStatusMessage();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String channelStatusOffline();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String errorScreenRetrying();

  /**
   * countdownSeconds, like statusCode further down, arrives as a JavaScript number in double form.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String errorScreenRetryingIn(double countdownSeconds);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String noChannels();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkErrorWrongPassword();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkErrorListenerLimitReached();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkErrorNotFound();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkErrorNoNetwork();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkErrorInactive();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkErrorInvalidApiKey();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkErrorRequestFailed(double statusCode);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkErrorGeneric();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String sdkNoMatchingChannels();

  /**
   * Fire-and-forget: there is no promise or callback, so JavaScript cannot learn whether the call
   * succeeded.
   */
  @ReactMethod
  public abstract void openElroRioWebsite();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String streamingByTitle();

  @ReactMethod
  public abstract void reconnect();
}

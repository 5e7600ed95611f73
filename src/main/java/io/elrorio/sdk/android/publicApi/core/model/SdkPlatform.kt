package io.elrorio.sdk.android.publicApi.core.model

/**
 * Describes the environment in which the SDK is operating.
 * The Android SDK can be used both natively and via React Native.
 */
public sealed interface SdkPlatform {
    /**
     * e.g. "android" or "react-native <reactVersion>"
     */
    public val sdkPlatform: String

    /**
     * Version name of the SDK, e.g. "1.0.1".
     */
    public val sdkVersion: String

    /**
     * The SDK used natively on Android.
     */
    public data object Android : SdkPlatform {
        /**
         * Fixed for native use, while ReactNative takes sdkVersion from its caller.
         */
        override val sdkPlatform: String = "android"
        override val sdkVersion: String = "1.0.1"
    }

    /**
     * Meant for the java/kt-based SDK deployed inside a javascript (React Native) container.
     */
    public data class ReactNative(
        override val sdkVersion: String,
        val reactVersion: String,
    ) : SdkPlatform {
        /**
         * Built once at construction: reactVersion "X" gives "react-native X".
         */
        override val sdkPlatform: String = "react-native ${reactVersion}"
    }
}

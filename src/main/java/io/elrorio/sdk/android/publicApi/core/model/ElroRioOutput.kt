package io.elrorio.sdk.android.publicApi.core.model

/**
 * Where the event's audio is played: the loudspeaker or the headphones (earpiece).
 */
public enum class ElroRioOutput { SPEAKER, HEADPHONES }

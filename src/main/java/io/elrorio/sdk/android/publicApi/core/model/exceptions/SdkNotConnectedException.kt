/*
 * Unchecked exception whose message defaults to an empty string when none is given.
 */
package io.elrorio.sdk.android.publicApi.core.model.exceptions

class SdkNotConnectedException (override val message: String = "") : RuntimeException(message)

/*
 * Unchecked exception whose message defaults to an empty string when none is given.
 */
package io.elrorio.sdk.android.publicApi.core.model.exceptions

class SdkUninitializedException (override val message: String = "") : RuntimeException(message)

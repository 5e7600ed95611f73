/*
 * Holds the SDK version string as a compile-time constant.
 */
package io.elrorio.react

object Version {
    const val SDK_VERSION = "1.0.3"
}

/*
 * Holds the library's version as a compile-time constant string.
 */
package sdk.core.internal.modules.info.version

object SdkInfo {
    // the library's version, the same as the pom's
    const val version = "1.0.0"
}

/*
 * Holds one compile-time debug flag, fixed to true.
 */
package cx.vmx.sdcontacts

object BuildConfig {
    const val DEBUG = true
}

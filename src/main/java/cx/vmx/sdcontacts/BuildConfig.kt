package cx.vmx.sdcontacts

/** A debug build. */
object BuildConfig {
    const val DEBUG = true
}

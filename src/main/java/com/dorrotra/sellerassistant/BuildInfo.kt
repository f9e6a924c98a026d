package com.dorrotra.sellerassistant

/** App version string. */
object BuildInfo {
    /**
     * A const val is inlined at compile time wherever it is read.
     */
    const val VERSION = "1.4.0"
}

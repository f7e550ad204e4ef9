package com.renritix.activity

import android.os.Bundle

/** The PIN check in front of service commands; the app sets no PIN, so every command passes. */
object PinActivity {
    /**
     * Key of the Boolean extra that marks a command as passed.
     */
    const val EXTRA_PIN_PASSED = "pin_passed"

    /** The extras that mark a command as having passed the PIN check. */
    fun passPinExtras(): Bundle = Bundle().apply { putBoolean(EXTRA_PIN_PASSED, true) }
}

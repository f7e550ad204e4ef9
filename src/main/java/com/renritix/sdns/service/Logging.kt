package com.renritix.sdns.service

import android.util.Log

/** Logs [msg] at error level under [tag]. */
fun loge(tag: String, msg: Any?) {
    // The string template turns a null msg into the text "null" instead of failing.
    Log.e(tag, "$msg")
}

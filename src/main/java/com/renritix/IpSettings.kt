package com.renritix

import android.content.Context
import app.prefs2.AppPreferences

/**
 * IPv4 is always carried: no setting turns it off.
 */
fun isIpv4Enabled(context: Context): Boolean = true

/**
 * The IPv6 switch of the DNS changer screen.
 */
fun isIpv6Enabled(context: Context): Boolean = AppPreferences(context).isEnableIpv6()

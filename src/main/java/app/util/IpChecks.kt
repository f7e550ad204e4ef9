/*
 * String extensions that test whether the text is an IPv4 or IPv6 address.
 */
package app.util

import org.minidns.util.InetAddressUtil

fun String.hasIpv4(): Boolean {
    return InetAddressUtil.isIpV4Address(this)
}

fun String.hasIpv6(): Boolean {
    return InetAddressUtil.isIpV6Address(this)
}

package app.util

fun String.hasIpv4(): Boolean {
    // True whenever the call returns any non-null result.
    return jc.s_2.h(this) != null
}

fun String.hasIpv6(): Boolean {
    // True whenever the call returns any non-null result.
    return jc.s_2.j(this) != null
}

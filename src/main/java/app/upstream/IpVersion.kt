package app.upstream

/**
 * Only two values; no value means both families.
 */
enum class IpVersion {
    IPV4,
    IPV6
}

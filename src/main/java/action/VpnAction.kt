package action

/**
 * Commands that DnsVpnService.sendCommand delivers to the running service.
 */
enum class VpnAction {
    /**
     * Adding or reordering constants changes each ordinal() and the order of values().
     */
    STOP,
    PAUSE_RESUME
}

package command

/**
 * AdVpnService's commands, sent as the ordinal in the "COMMAND" extra: the order is fixed.
 */
enum class ServiceCommand {
    /**
     * The ordinal travels in intents, so reordering these would swap START and STOP.
     */
    START,
    STOP
}

package model

/**
 * NodeService's actions; the name is sent as the intent's action.
 */
enum class ServiceAction {
    /**
     * Sent by name, so renaming a constant breaks intents that use the old name.
     */
    START,
    STOP
}

package app.upstream

/** Flags a [ServerEntry] can carry. */
object ServerFlags {
    /**
     * Stored by enum name in preferences, so renaming a value breaks reading stored servers.
     */
    enum class Flag {
        /** Listed only when all servers are shown. */
        HIDDEN
    }
}

package app.update

/**
 * App-wide switches: whether Play in-app updates are checked, and whether servers flagged hidden
 * are listed.
 */
object AppSettings {
    var inAppUpdates = true
    /**
     * A constant, unlike inAppUpdates, so it cannot change at run time.
     */
    const val SHOW_ALL_SERVERS = false
}

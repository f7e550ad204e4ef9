package app.update

/**
 * Return false when nothing was done, so the press does not count as consumed.
 */
interface BackPressHandler {

    /**
     * Handles a back press; true when it was consumed.
     */
    fun onBackPressed(): Boolean

}

package app.update

interface UpdateAvailability {

    /**
     * True when an update can be offered.
     */
    fun isAvailable(): Boolean

}

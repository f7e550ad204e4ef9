package app.prefs3

/**
 * A network mode, stored by its id.
 */
enum class NetworkUtils(val id: Int) {
    MONO(0);

    companion object {
        /**
         * An unknown id gives null, e.g. fromId(1) while MONO is the only mode.
         */
        fun fromId(id: Int): NetworkUtils? = values().firstOrNull { it.id == id }
    }
}

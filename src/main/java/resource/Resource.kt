package resource

import constants.ErrorType

/**
 * The result of an asynchronous call, handed to a listener: Loading first, then Success or Error.
 */
sealed class Resource<out T> {
    data class Success<out T>(val data: T, val message: String) : Resource<T>()
    data class Error(val type: ErrorType, val message: String) : Resource<Nothing>()
    /**
     * Loading holds nothing, so a single instance serves every type.
     */
    object Loading : Resource<Nothing>()
}

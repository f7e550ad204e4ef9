package constants

/**
 * The kinds of failure that Resource.Error carries.
 */
enum class ErrorType {
    NO_RESPONSE,
    NETWORK_ERROR,
    INVALID_DATA
}

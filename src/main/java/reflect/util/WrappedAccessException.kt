/*
 * Wraps an IllegalAccessException as the cause of a module-internal Exception.
 */
package reflect.util

internal class WrappedAccessException(cause: IllegalAccessException) : Exception(cause)

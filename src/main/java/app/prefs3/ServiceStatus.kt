/*
 * Two states a service can be in: stopped or started.
 */
package app.prefs3

enum class ServiceStatus {
    STOPPED,
    STARTED

}

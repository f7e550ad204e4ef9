// Stand-in for the unserved DNS-over-HTTPS tunnel library (package dnstunnelproxy): the options
// (filtering variants) a catalogued server offers. Written for this project from its callers.
package dnstunnelproxy

enum class ServerOptions {
    Option1,
    Option2,
    Option3,
    Option4,
    Option5,
    Option6,
    Option7,
    Option8
}

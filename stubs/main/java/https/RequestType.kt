// Stand-in for the unserved DNS-over-HTTPS client library (package https): how a DoH query is
// sent (RequestType) and how its answer comes back (ResponseType). Written for this project from
// its callers.
package https

enum class RequestType {
    /** Wire-format message as the POST body. */
    WIREFORMAT_POST,
    /** Wire-format message in the `dns` parameter of a GET. */
    WIREFORMAT,
    /** `name` and `type` parameters of a GET. */
    PARAMETER_REQUEST
}

enum class ResponseType(val contentType: String) {
    WIREFORMAT("application/dns-message"),
    JSON("application/dns-json")
}

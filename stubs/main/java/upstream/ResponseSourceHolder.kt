// Stand-in for the unserved DNS-over-HTTPS client library (package upstream): where the answer to
// a DNS query came from, as the query log stores it.
package upstream

interface ResponseSourceHolder {
    enum class Source {
        UPSTREAM,
        CACHE,
        LOCALRESOLVER,
        CACHE_AND_LOCALRESOLVER,
        OTHER
    }
}

package app.core

import app.upstream.ServerEntry
import quic.QuicUpstreamAddress

/**
 * The kinds of server the server dialog's spinner offers, in spinner order.
 */
enum class ServerChoice {
    HTTPS,
    QUIC;

    /**
     * QUIC matches a server with any QUIC address; HTTPS matches one with none.
     */
    fun matches(server: ServerEntry<*>): Boolean =
        server.addresses().any { it is QuicUpstreamAddress } == (this == QUIC)
}

object ChoiceMapper {
    /**
     * index is a spinner position; a value outside 0..1 throws.
     */
    fun fromIndex(index: Int): ServerChoice = ServerChoice.values()[index]
}

package model

/**
 * The kind of a stored server; its name is what DnsServer.type holds.
 */
enum class DnsType {
    /**
     * Names are stored, so renaming a constant cuts off stored servers of that type.
     */
    Public,
    DnsFlex,
    Doh,
    SecureDoh,
    Secure,
    Custom,
    CustomDoh,
    Node
}

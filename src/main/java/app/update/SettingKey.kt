/*
 * Pairs each setting key with a fixed string id.
 */
package app.update

enum class SettingKey(val id: String) {

    DNSRULES("dns-rules"),

    NONVPNMODE("non-vpn-mode");

}

package config

import settings.Configuration

/**
 * The DNS config: the servers to use ([ruleSet] entries, whose values are server addresses) and
 * which kinds of DNS are on.
 */
class ConfigFile : Configuration() {
    var ruleSet = RuleSet()
    var ipv6Enabled = false
    var dnsEnabled = false
    var dohEnabled = false

    class RuleSet {
        var enabled = false
        var entries: MutableList<ConfigEntry> = ArrayList()
    }

    class ConfigEntry {
        var name = ""
        var type = 0
        /**
         * Either a server address or an http(s) rule source URL. AdVpnService and RuleUpdateTask
         * each use only their kind.
         */
        var value = ""
    }
}

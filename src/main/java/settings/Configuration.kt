package settings

/**
 * The stored settings that the rule database update job reads. The DNS config (config.ConfigFile)
 * is one of these.
 */
open class Configuration {
    /**
     * A plain field lets Java readers use it without a getter.
     */
    @JvmField
    var ruleSettings = RuleSettings()

    class RuleSettings {
        /** Whether the rule data is refreshed by the daily update job. */
        @JvmField
        var autoUpdate = true
    }
}

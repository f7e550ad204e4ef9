/*
 * Checks a new preference value against a matcher only when a second predicate says the check
 * applies, and accepts the value without checking otherwise.
 */
package preference.restriction

import kotlin.text.isNullOrBlank

class ConditionalPreferenceRestriction<Type>(
    val restrictionMatcher: (String, Type) -> Boolean,
    private val condition: (String, Type) -> Boolean,
    val errorText: String?
) : PreferenceRestriction<Type>() {
    @Throws(IllegalStateException::class)
    override fun validate(key: String, value: Type) {
        // When the condition is false, the matcher never runs, so a value that would fail the
        // matcher still passes.
        if (!condition(key, value)) return

        if (!restrictionMatcher(key, value)) {
            throw IllegalStateException(
                ("A preference restriction failed for key '$key' with new value '$value' "
                        + if (errorText.isNullOrBlank()) "" else "($errorText)")
            )
        }
    }
}

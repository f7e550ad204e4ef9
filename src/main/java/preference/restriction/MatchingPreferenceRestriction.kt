/*
 * Rejects any new preference value for which the matcher returns false by throwing
 * IllegalStateException, with no condition guarding the check.
 */
package preference.restriction

import kotlin.text.isNullOrBlank

class MatchingPreferenceRestriction<Type>(
    val restrictionMatcher: (String, Type) -> Boolean,
    val errorText: String?
) : PreferenceRestriction<Type>() {
    @Throws(IllegalStateException::class)
    override fun validate(key: String, value: Type) {
        if (!restrictionMatcher(key, value)) {
            // For example, key 'port' with errorText 'too high' gives a message ending '(too
            // high)'; a null or blank errorText ends the message after the quoted value.
            throw IllegalStateException(
                ("A preference restriction failed for key '$key' with new value '$value' "
                        + if (errorText.isNullOrBlank()) "" else "($errorText)")
            )
        }
    }
}

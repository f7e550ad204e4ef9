package preference.restriction

/**
 * A restriction that gets applies upon a change attempt with a preference
 *
 * @param <Type> The preference type
 */
abstract class PreferenceRestriction<Type> {
    /**
     * Validates a change attempt with a preference of type [Type]
     *
     * @param key The key of the preference
     * @param value The value the preference has been changed to
     * @throws IllegalStateException Whenever the validation didn't work out and you want to abort the change
     */
    abstract fun validate(key: String, value: Type)
}

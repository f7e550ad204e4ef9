package app.prefs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesJsonTest {

    @Test
    fun exportedKeysImportWithTheirTypesAndNullsKeepValues() {
        val app = RuntimeEnvironment.getApplication()
        val from = app.getSharedPreferences("from", 0)
        from.edit().putBoolean("on", true).putInt("port", 53).putLong("since", 3_000_000_000L)
            .putFloat("ratio", 1.5f).putString("name", "dns").putStringSet("hosts", setOf("a", "b"))
            .putString("private", "x").commit()
        val json = PreferencesJson.exportPreferences(setOf("on", "port", "since", "ratio", "name", "hosts"), from)

        val into = app.getSharedPreferences("into", 0)
        into.edit().putString("kept", "y").commit()
        into.edit().also { PreferencesJson.importPreferences(json, it) }.commit()
        assertEquals(from.all - "private" + ("kept" to "y"), into.all)

        into.edit().also { PreferencesJson.importPreferences("""{"kept":null,"port":5.0}""", it) }.commit()
        assertEquals("y", into.getString("kept", null))
        assertEquals(5.0f, into.all["port"])

        // A Long holding a small whole number is written back as a Long into preferences holding it.
        from.edit().putLong("since", 7L).commit()
        val small = PreferencesJson.exportPreferences(setOf("since", "port"), from)
        from.edit().also { PreferencesJson.importPreferences(small, it, from) }.commit()
        assertEquals(listOf<Any>(7L, 53), listOf(from.getLong("since", 0), from.getInt("port", 0)))
    }
}

/*
 * Builds a context whose configuration uses the language saved in the preference store, or returns
 * the base context unchanged when that setting is "auto". The saved value is split on "_" into a
 * language and an optional country and turned into a Locale. That Locale is set on the base
 * context's configuration, which is used to create a new context wrapped in LocaleContextWrapper.
 */
package app.core

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import com.renritix.preferenceStore
import java.util.Locale

class LocaleContextWrapper(context: Context) : ContextWrapper(context) {
    companion object {
        fun wrapWithSavedLocale(context: Context, newBase:Context): Context {
            val pref = preferenceStore(context)
            val language = pref.getLanguage()

            // If language is set to "auto", return the original context to use system default
            if (language == "auto") {
                return newBase
            }else{
                // The part after the first "_" is the country, so "pt_BR" gives Locale("pt", "BR")
                // and "en" gives Locale("en").
                val countryData = language.split("_").getOrNull(1)
                val locale = if (countryData != null){
                    Locale(language.split("_")[0], countryData)
                }else{
                    Locale(language)
                }
                return createLocaleContext(newBase, locale)
            }
        }

        private fun createLocaleContext(context: Context, newLocale: Locale): Context {
            val config = context.resources.configuration
            config.setLocale(newLocale)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val localeList = LocaleList(newLocale)
                // This also sets the process-wide default locale list, not just this context's.
                LocaleList.setDefault(localeList)
                config.setLocales(localeList)
            }

            val newContext = context.createConfigurationContext(config)

            return LocaleContextWrapper(newContext)
        }
    }
}

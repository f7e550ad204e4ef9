package config

import android.content.Context
import com.google.gson.Gson
import java.io.File

object ConfigWriter {
    const val FILE_NAME = "settings.json"

    /** Stores [config] for ConfigStore.load; the file is replaced whole. */
    @JvmStatic
    fun writeConfig(context: Context, config: ConfigFile) {
        val file = File(context.filesDir, FILE_NAME)
        // The file is written beside the target and then renamed over it, so load never reads a
        // half-written settings.json.
        val temporary = File(context.filesDir, "$FILE_NAME.tmp")
        temporary.writeText(Gson().toJson(config))
        temporary.renameTo(file)
    }
}

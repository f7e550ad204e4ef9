package settings

import android.content.Context
import com.google.gson.Gson
import config.ConfigFile
import config.ConfigWriter
import java.io.File

object ConfigStore {
    /** The config that ConfigWriter wrote last; a new ConfigFile when none was written yet. */
    @JvmStatic
    fun load(context: Context): ConfigFile {
        val file = File(context.filesDir, ConfigWriter.FILE_NAME)
        if (!file.exists()) return ConfigFile()
        // Gson returns null for an empty file, which also falls back to defaults.
        return Gson().fromJson(file.readText(), ConfigFile::class.java) ?: ConfigFile()
    }
}

package update

import android.content.Context
import android.os.AsyncTask
import config.ConfigFile
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Updates the rule data that the config names: a rule set entry whose value is an http(s) URL is a
 * rule source, downloaded into the app's "rules" folder; entries whose value is a server address
 * are not sources. With [onlyIfModified] a source already downloaded is fetched again only when the
 * server reports it changed since.
 */
@Suppress("DEPRECATION")
open class RuleUpdateTask(
    context: Context,
    configuration: ConfigFile,
    private val onlyIfModified: Boolean
) : AsyncTask<Void, Void, Void>() {
    private val rulesDir = File(context.filesDir, "rules")
    /**
     * Sources are trimmed, limited to http(s), and deduplicated, so each is fetched once.
     */
    private val sources = configuration.ruleSet.entries.map { it.value.trim() }
        .filter { it.startsWith("http://") || it.startsWith("https://") }
        .distinct()
    /**
     * Counts down only on success, so failed sources stay counted.
     */
    private val pending = AtomicInteger(sources.size)

    /** The sources not updated: those still to come and those that failed. */
    fun pendingCount(): Int = pending.get()

    override fun doInBackground(vararg params: Void?): Void? {
        rulesDir.mkdirs()
        for (source in sources) {
            // Cancellation is checked between sources, not during a download.
            if (isCancelled) break
            try {
                update(source)
                pending.decrementAndGet()
            } catch (e: IOException) {
            }
        }
        return null
    }

    private fun update(source: String) {
        // The file is named by the URL's hashCode in hex: 255 gives "ff" and -1 gives "ffffffff".
        val file = File(rulesDir, Integer.toHexString(source.hashCode()))
        val connection = URL(source).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // The saved file's modification time becomes If-Modified-Since, and only when that
            // file exists.
            if (onlyIfModified && file.exists()) connection.ifModifiedSince = file.lastModified()
            val responseCode = connection.responseCode
            // A 304 leaves the existing file and counts as updated.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) return
            if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("Server returned status code $responseCode")
            // The download goes to a temporary file first, so a failed transfer leaves the
            // previous file intact.
            val temporary = File(rulesDir, "${file.name}.tmp")
            connection.inputStream.use { input -> temporary.outputStream().use { input.copyTo(it) } }
            if (!temporary.renameTo(file)) throw IOException("Could not replace $file")
        } finally {
            // Runs on every exit, including the early 304 return.
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 30000
    }
}

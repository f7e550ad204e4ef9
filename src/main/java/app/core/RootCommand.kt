package app.core

import app.update.Logger
import java.io.DataOutputStream
import java.io.IOException
import kotlin.concurrent.thread

object RootCommand {
    /**
     * A method with runs a root command. This case only `su` command. Runs a new process.
     *
     * @param command Command to run
     * @return true if yielded an exit code 0, else false
     */
    fun runRootCommand(command: String, logger: Logger?): Boolean {
        return try {
            logger?.log("Running command '$command' with SU", "CommandUtil")
            val process = startSuProcess(command)
            // Drains stdout on its own thread, so a child that fills the output pipe cannot block.
            thread { process.inputStream.readBytes() }
            // Reads all of stderr before waitFor, so a child that fills the error pipe cannot
            // block the wait.
            var errorContent: ByteArray? = process.errorStream.readBytes()
            // Empty stderr counts as no error, so only real output is logged.
            if (errorContent != null && errorContent.isEmpty()) errorContent = null
            if (errorContent != null && logger != null) logger.log(
                "Command '$command' yielded error output ${String(errorContent, Charsets.UTF_8)}", "CommandUtil"
            )
            process.waitFor()
            // Exit code 0 is success; any exception, including a missing su binary, returns false.
            process.exitValue() == 0
        } catch (e: Exception) {
            logger?.log("Command '$command' yielded exception: ${Logger.describeException(e)}", "CommandUtil")
            false
        }
    }

    /**
     * Spawns a `su` process which executes a specified command
     *
     * @param command Command to execute
     * @return Process
     * @throws IOException An IOException
     */
    @Throws(IOException::class)
    fun startSuProcess(command: String): Process {
        val process = Runtime.getRuntime().exec("su")
        val suOut = DataOutputStream(process.outputStream)
        // Sends the command and then exit on its own line, so the su shell ends once the command
        // is done.
        suOut.writeBytes(command)
        suOut.writeBytes("\n")
        suOut.writeBytes("exit")
        suOut.writeBytes("\n")
        suOut.flush()
        // Closing stdin gives the shell end of input, so it can exit and waitFor can return.
        suOut.close()
        return process
    }
}

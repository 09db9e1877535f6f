/*
 * Reports host status from the command line. start runs in its own process, prints the result and
 * exits with its code, while processExternalCommandLine does the actual work. Each call runs
 * inside a telemetry span that is marked as an error when anything other than cancellation
 * escapes, and the span is ended on every path. The first call on an instance logs the full status
 * JSON and later calls log a short form, tracked by wasFullStatusLogged. With -w the full JSON is
 * also written to a file.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.NioFiles
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.TracerLevel
import com.intellij.remoteDev.tracing.RDCT
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess

internal fun buildStatusStarterCliOptions(): Options {
  val options = Options()
  options.addOption(
    Option.builder("w").longOpt("writeJson")
      .desc("Additionally write status json to file system")
      .hasArg().argName("/path/to/file").build()
  )
  options.addOption(Option.builder("h").longOpt("help")
                      .desc("Show help")
                      .hasArg(false).argName("HELP").build())
  return options
}

open class UnattendedHostStatusStarter : ModernApplicationStarter() {
  companion object {
    private val logger = Logger.getInstance(UnattendedHostStatusStarter::class.java)
    val cliOptions: Options = buildStatusStarterCliOptions()
    const val canonicalCommandName: String = "remoteDevStatus"
    const val cliPrefix: String = "bin/remote-dev-server.sh status <path/to/proj>"
  }

  /**
   * Per instance; set on the first status report so later reports log only the short JSON.
   */
  private var wasFullStatusLogged: Boolean = false

  protected open val legacyCommandName: String?
    get() = null

  /**
   * Any throwable is logged and maps to exit code 3; otherwise the exit code comes from the
   * CliResult, which is 0 for a status report.
   */
  override suspend fun start(args: List<String>) {
    val exitCode = try {
      val status = processExternalCommandLine(args, null)
      status.message?.let { println(it) }
      status.exitCode
    }
    catch (e: Throwable) {
      logger.error(e)
      3
    }

    exitProcess(exitCode)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val tracer = TelemetryManager.getTracer(RDCT)
    val span = tracer.spanBuilder("rdct.reportHostStatus", TracerLevel.DEFAULT).setAttribute("type", "stdout.json").startSpan()
    return try {
      // The span is current only inside this block and is closed when the block exits.
      span.makeCurrent().use {
        if (this.legacyCommandName != null) {
          logger.warn("Command ${this.legacyCommandName} is deprecated. Use ${Companion.canonicalCommandName} instead")
        }

        val cliParser = DefaultParser()
        // Arguments are parsed whole, with no first element dropped. A parse error propagates,
        // marks the span as an error and, when reached through start, ends with exit code 3.
        val cliResult = cliParser.parse(cliOptions, args.toTypedArray())
        if (cliResult.hasOption("help")) {
          return printHelpAndExitWithError(UnattendedHostStatusStarter.cliPrefix, UnattendedHostStatusStarter.cliOptions)
        }
        val status = UnattendedStatusUtil.getStatus()
        if (!wasFullStatusLogged) {
          wasFullStatusLogged = true
          logger.info(status.toJson())
        }
        else {
          logger.info(status.toShortJson())
        }
        // Optionally also write the full status JSON to the given file, readable by the owner only
        cliResult.getOptionValue('w')?.let { pathToJson ->
          try {
            withContext(Dispatchers.IO) {
              val path = Paths.get(pathToJson)
              // The parent directories and the file are created only when the file is absent; an
              // existing file is overwritten by writeString.
              if (!Files.exists(path)) {
                path.parent?.let { NioFiles.createDirectories(it) }
                Files.createFile(path)
              }
              // Owner read/write is applied only on POSIX file systems, before the JSON is
              // written; elsewhere the file keeps its default permissions.
              if (path.fileSystem.supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(path, setOf(PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ))
              }
              Files.writeString(path, status.toJson())
            }
          }
          catch (t: Throwable) {
            // A failed write is only logged, so the command still returns code 0.
            logger.error(t)
          }
        }
        // The returned message always carries the full JSON, even when only the short form was
        // logged.
        CliResult(0, "STATUS:\n" + status.toJson())
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without marking the span as an error.
      throw e
    }
    catch (t: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw t
    }
    finally {
      span.end()
    }
  }
}

/*
 * Clears the IDE caches and resets the configuration from the command line, then exits. start runs
 * processExternalCommandLine with no current directory and passes the resulting code to
 * exitProcess. Because canProcessExternalCommandLine returns true, the same two steps also serve
 * external invocations. Cache invalidation always runs before the config marker is written.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.InvalidateCacheService
import com.intellij.openapi.application.CustomConfigMigrationOption
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import org.apache.commons.cli.Options
import kotlin.system.exitProcess

class UnattendedHostCacheInvalidatorStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    val exitCode = processExternalCommandLine(args, currentDirectory = null).exitCode
    // exitProcess stops the JVM, so start never returns normally.
    exitProcess(exitCode)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    logger.info("Invalidating caches started")
    logger.info("System path: ${PathManager.getSystemPath()}")
    // The predicate selects only entries whose description is null.
    InvalidateCacheService.invalidateCaches({ it.description == null })
    logger.info("Invalidating caches finished")

    logger.info("Restoring default configuration")
    logger.info("Config path: ${PathManager.getConfigPath()}")
    // Writes the marker for the clean-config start option; the log lines call this restoring the
    // default configuration.
    CustomConfigMigrationOption.StartWithCleanConfig.writeConfigMarkerFile()
    logger.info("Restoring default configuration finished")

    // Always reports 0; an exception from either step propagates instead of producing an exit
    // code.
    return CliResult(0, null)
  }

  companion object {
    private val logger = Logger.getInstance(UnattendedHostCacheInvalidatorStarter::class.java)
    const val commandName: String = "invalidateCaches"
    /**
     * The command takes no options, so this set stays empty.
     */
    val cliOptions: Options = Options()
    const val cliPrefix: String = "bin/remote-dev-server.sh invalidate-caches"
  }
}

/*
 * Builds, at most once per application, a shell script in the IDE temp directory that hands its
 * arguments to the product launcher with the open-link command, and puts that script first in an
 * environment map's BROWSER value. overrideEnv returns without change unless the registry flag is
 * on, the app runs as a remote dev host and the OS is Linux or FreeBSD. initScript creates the
 * file under a lock and caches the outcome, success or failure.
 */
package com.jetbrains.rdserver.unattendedHost.browser

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.NioFiles
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.system.OS
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.CancellationException
import kotlin.io.path.writeText
import kotlin.jvm.optionals.getOrNull

@Service(Service.Level.APP)
internal class UnattendedHostOpenLinkScriptHolder {

  companion object {
    private const val BROWSER_ENV = "BROWSER"
  }

  fun overrideEnv(env: MutableMap<String, String>) {
    if (!Registry.`is`("rdct.override.browser.env", true)) return
    if (!AppMode.isRemoteDevHost()) return
    if (OS.CURRENT != OS.Linux && OS.CURRENT != OS.FreeBSD) return
    val browserScript: Path? = initScript()
    if (browserScript == null) return
    val browserScriptPath = browserScript.toString()
    val oldValue = env[BROWSER_ENV]
    // An existing value is kept after a colon, so BROWSER "firefox" becomes "<script
    // path>:firefox" and the script comes first.
    env[BROWSER_ENV] = if (oldValue == null) browserScriptPath else "$browserScriptPath:$oldValue"
  }

  /**
   * Null means creation has not been tried yet; an empty Optional records a failed attempt, so no
   * later call retries it.
   */
  private var browserScript: Optional<Path>? = null

  @Synchronized
  fun initScript(): Path? {
    val scriptPath = browserScript
    if (scriptPath != null) {
      return scriptPath.getOrNull()
    }
    try {
      val newScript = createScriptFile()
      browserScript = Optional.of(newScript)
      return newScript
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown before anything is cached, so a later call can still try to
      // create the script.
      throw e
    }
    catch (e: Throwable) {
      // Only warn in production; when running from sources or a dev build just log it
      if (PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()) {
        Logger.getInstance(UnattendedHostOpenLinkScriptHolder::class.java).info("Cannot create browser script file")
      }
      else {
        Logger.getInstance(UnattendedHostOpenLinkScriptHolder::class.java).warn("Cannot create browser script file", e)
      }
      browserScript = Optional.empty()
      return null
    }
  }

  private fun createScriptFile(): Path {
    val body = generateScriptBody()
    // The name is fixed, so each creation overwrites the same file.
    val scriptPath = PathManager.getTempDir().resolve("remote-dev-browser.sh")
    scriptPath.writeText(body)
    NioFiles.setExecutable(scriptPath)
    return scriptPath
  }

  private fun generateScriptBody(): String {
    val productName = ApplicationInfo.getInstance().fullApplicationName
    val scriptName = ApplicationNamesInfo.getInstance().scriptName
    val launcherPath = PathManager.getBinDir().resolve(scriptName).toAbsolutePath()
    val launcherPathString = launcherPath.toString()

    // A missing launcher throws here before any file is written, which initScript catches and
    // caches as a failure.
    if (Files.notExists(launcherPath)) {
      throw IOException("File not found: $launcherPathString")
    }

    // The escaped dollar yields "$@", which passes every script argument through unchanged, and
    // exec replaces the shell with the launcher.
    return """
      #!/bin/sh
      # ------------------------------------------------------
      # $productName Remote Development browser script.
      # ------------------------------------------------------

      exec "$launcherPathString" ${UnattendedHostOpenLinkStarter.COMMAND_NAME} "${'$'}@"
      
    """.trimIndent()
  }
}

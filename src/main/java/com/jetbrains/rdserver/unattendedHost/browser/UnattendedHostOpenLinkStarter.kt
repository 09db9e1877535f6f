/*
 * Handles the openUrlOnClient command by opening an http URL through the connected controller
 * session with port forwarding. When run as its own process, start runs the same logic as
 * processExternalCommandLine, prints any message and exits with the result's code.
 * processExternalCommandLine checks the arguments and needs a live controller session. It then
 * asks UnattendedHostOpenUrlHelper to open the URL on the EDT.
 */
package com.jetbrains.rdserver.unattendedHost.browser

import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.CodeWithMeUnattendedHostBundle
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

class UnattendedHostOpenLinkStarter : ModernApplicationStarter() {
  companion object {
    const val COMMAND_NAME = "openUrlOnClient"
  }

  override suspend fun start(args: List<String>) {
    // No working directory is passed, because the URL is the only input used.
    val result = processExternalCommandLine(args, currentDirectory = null)
    result.message?.let(::println)
    exitProcess(result.exitCode)
  }

  override fun canProcessExternalCommandLine() = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val url = args.getOrNull(1).orEmpty()
    if (args.size == 2 && url.startsWith("http")) {
      val session = getControllerSessionOrNull(application)
      if (session == null) {
        return CliResult(1, CodeWithMeUnattendedHostBundle.message("open.link.command.error.controller.not.connected"))
      }
      // Any modality lets this run while a modal dialog is open, and the session's client id makes
      // the helper act for that controller.
      return withContext(Dispatchers.EDT + ModalityState.any().asContextElement() + session.clientId.asContextElement()) {
        if (UnattendedHostOpenUrlHelper.openUrlOnControllerWithPortForward(url, null)) {
          return@withContext CliResult.OK
        }
        else {
          return@withContext CliResult(1, CodeWithMeUnattendedHostBundle.message("open.link.command.error.cant.forward.port"))
        }
      }
    }
    return CliResult(1, CodeWithMeUnattendedHostBundle.message("open.link.command.error.invalid.argument", ApplicationNamesInfo.getInstance().scriptName, COMMAND_NAME))
  }
}

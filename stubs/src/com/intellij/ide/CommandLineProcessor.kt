// Stand-in for the IDE host: a command line handed to the running host (a starter's id, or project paths to open)
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.impl.ProjectManagerImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.nio.file.Path

object CommandLineProcessor {
  class Result(val future: Deferred<CliResult>)

  @JvmStatic fun processExternalCommandLine(args: List<String>, currentDirectory: String?): Result {
    val starter = args.firstOrNull()?.let { ApplicationStarter.findStarter(it) }
    if (starter != null && starter.canProcessExternalCommandLine()) {
      return Result(CoroutineScope(Dispatchers.Default).async { starter.processExternalCommandLine(args, currentDirectory) ?: CliResult.OK })
    }
    args.forEach { ProjectManagerImpl.getInstanceImpl().openProject(Path.of(currentDirectory ?: "").resolve(it)) }
    return Result(CompletableDeferred(CliResult.OK))
  }
}

// Stand-in for the IDE host: command-line starters registered as <appStarter id=".." implementation=".."/>
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.openapi.extensions.ExtensionPointName

interface ApplicationStarter {
  fun isHeadless(): Boolean = true
  val requiredModality: Int get() = NOT_IN_EDT
  fun premain(args: List<String>) {}
  fun main(args: List<String>) {}
  fun canProcessExternalCommandLine(): Boolean = false
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult? =
    CliResult(1, "${args.firstOrNull()} cannot process an external command line")

  companion object {
    const val ANY_MODALITY = 2
    const val NOT_IN_EDT = 3
    val EP_NAME = ExtensionPointName<ApplicationStarter>("com.intellij.appStarter")

    @JvmStatic fun findStarter(key: String): ApplicationStarter? =
      EP_NAME.extensionsWithAttributes.firstOrNull { it.second["id"] == key }?.first
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}

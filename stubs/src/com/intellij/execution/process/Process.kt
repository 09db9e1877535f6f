// Stand-in for the IDE host: process output and the child-environment customizer extension point
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.extensions.ExtensionPointName

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int, val isTimeout: Boolean)

interface CommandLineEnvCustomizer {
  fun customizeEnv(commandLine: GeneralCommandLine, environment: MutableMap<String, String>)

  companion object {
    val EP_NAME = ExtensionPointName<CommandLineEnvCustomizer>("com.intellij.commandLineEnvCustomizer")
  }
}

/*
 * Lets the shared UnattendedHostOpenLinkScriptHolder service override the environment of processes
 * launched through GeneralCommandLine.
 */
package com.jetbrains.rdserver.unattendedHost.browser

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CommandLineEnvCustomizer
import com.intellij.openapi.components.service

class UnattendedHostOpenLinkCommandLineEnvCustomizer : CommandLineEnvCustomizer {
  override fun customizeEnv(commandLine: GeneralCommandLine, environment: MutableMap<String, String>) {
    // The service is an application-level singleton, so every customization goes through the same
    // instance.
    service<UnattendedHostOpenLinkScriptHolder>().overrideEnv(environment)
  }
}

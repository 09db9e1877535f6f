/*
 * Lets the UnattendedHostOpenLinkScriptHolder service override the environment of VCS executables,
 * as the command-line customizer does for general processes.
 */
package com.jetbrains.rdserver.unattendedHost.browser

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsEnvCustomizer

class UnattendedHostOpenLinkVcsEnvCustomizer : VcsEnvCustomizer() {
  override fun customizeCommandAndEnvironment(
    project: Project?,
    envs: MutableMap<String, String>,
    context: VcsExecutableContext,
  ) {
    service<UnattendedHostOpenLinkScriptHolder>().overrideEnv(envs)
  }
}

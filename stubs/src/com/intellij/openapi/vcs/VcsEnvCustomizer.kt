// Stand-in for the IDE host: the extension point that edits the environment of VCS executables
package com.intellij.openapi.vcs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

abstract class VcsEnvCustomizer {
  abstract fun customizeCommandAndEnvironment(project: Project?, envs: MutableMap<String, String>, context: VcsExecutableContext)

  class VcsExecutableContext(val vcsName: String)

  companion object {
    val EP_NAME = ExtensionPointName<VcsEnvCustomizer>("com.intellij.vcsEnvCustomizer")
  }
}

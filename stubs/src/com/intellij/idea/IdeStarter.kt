// Stand-in for the IDE host: the default starter, opening the project directories it is given
package com.intellij.idea

import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.impl.ProjectManagerImpl
import java.nio.file.Path

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    args.filter { !it.startsWith("-") }.forEach { ProjectManagerImpl.getInstanceImpl().openProject(Path.of(it)) }
  }
}

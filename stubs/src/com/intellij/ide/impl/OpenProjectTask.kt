// Stand-in for the IDE host: opening a project directory (options, then ProjectManagerImpl.openProject)
package com.intellij.ide.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectManagerImpl
import java.nio.file.Path

class OpenProjectTask internal constructor(val forceOpenInNewFrame: Boolean, val isNewProject: Boolean, val beforeOpen: (() -> Boolean)?)

class OpenProjectTaskBuilder internal constructor() {
  var forceOpenInNewFrame: Boolean = false
  var isNewProject: Boolean = false
  var beforeOpen: (() -> Boolean)? = null
}

fun OpenProjectTask(build: OpenProjectTaskBuilder.() -> Unit): OpenProjectTask =
  OpenProjectTaskBuilder().apply(build).run { OpenProjectTask(forceOpenInNewFrame, isNewProject, beforeOpen) }

object ProjectUtil {
  /**
   * This stub never reads forceOpenInNewFrame and is not a suspend function, unlike the platform's
   * openOrImportAsync.
   */
  @JvmStatic fun openOrImportAsync(path: Path, options: OpenProjectTask): Project? {
    if (options.beforeOpen?.invoke() == false) return null
    Logger.getInstance(ProjectUtil::class.java).info("${if (options.isNewProject) "Creating" else "Opening"} the project in $path")
    return ProjectManagerImpl.getInstanceImpl().openProject(path)
  }
}

// Stand-in for the IDE host: the processor opening a plain directory as a project
package com.intellij.platform

import com.intellij.ide.impl.OpenProjectTaskBuilder
import java.nio.file.Files
import java.nio.file.Path

object PlatformProjectOpenProcessor {
  /** Opens the directory's .idea project; a new one is created (by the project manager) when it is not there. */
  @JvmStatic fun configureToOpenDotIdeaOrCreateNewIfNotExists(builder: OpenProjectTaskBuilder, projectDir: Path, projectName: String?) {
    builder.isNewProject = !Files.isDirectory(projectDir.resolve(".idea"))
  }
}

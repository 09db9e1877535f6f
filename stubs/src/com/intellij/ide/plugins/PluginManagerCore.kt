// Stand-in for the IDE host: how the host was started
package com.intellij.ide.plugins

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

object PluginManagerCore {
  /** A host run from a source checkout has the project's .idea dir in its home. */
  fun isRunningFromSources(): Boolean = Files.isDirectory(Path.of(PathManager.getHomePath(), ".idea"))
}

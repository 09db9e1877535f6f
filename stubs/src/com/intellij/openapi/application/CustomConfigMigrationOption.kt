// Stand-in for the IDE host: the marker in the config dir that makes the next start begin with a clean config
package com.intellij.openapi.application

import java.nio.file.Files

sealed class CustomConfigMigrationOption(protected val marker: String) {
  object StartWithCleanConfig : CustomConfigMigrationOption("start-with-clean-config")

  fun writeConfigMarkerFile() {
    Files.writeString(PathManager.getConfigDir().resolve("migrate.config"), marker + "\n")
  }

  companion object {
    /** At the host's start: a clean-config marker empties the config dir, the marker with it. */
    fun applyMarker() {
      val config = PathManager.getConfigDir()
      val marker = config.resolve("migrate.config")
      if (Files.exists(marker) && Files.readString(marker).trim() == StartWithCleanConfig.marker) config.toFile().listFiles()?.forEach { it.deleteRecursively() }
    }
  }
}

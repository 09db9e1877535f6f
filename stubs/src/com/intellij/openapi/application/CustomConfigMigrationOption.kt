// Stand-in for the IDE host: the marker in the config dir that makes the next start begin with a clean config
package com.intellij.openapi.application

import java.nio.file.Files

sealed class CustomConfigMigrationOption(private val marker: String) {
  object StartWithCleanConfig : CustomConfigMigrationOption("start-with-clean-config")

  fun writeConfigMarkerFile() {
    Files.writeString(PathManager.getConfigDir().resolve("migrate.config"), marker + "\n")
  }
}

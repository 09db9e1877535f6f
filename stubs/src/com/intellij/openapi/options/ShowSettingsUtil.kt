// Stand-in for the IDE host: settings pages and the settings dialog; headless, it logs the dialog it shows
package com.intellij.openapi.options

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

interface Configurable {
  val displayName: String
  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String, val configurables: List<Configurable>)

open class ShowSettingsUtil {
  private val logger = Logger.getInstance(ShowSettingsUtil::class.java)

  fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    logger.info("Settings dialog for '${project.name}': " +
                groups.joinToString { group -> group.displayName + group.configurables.map { it.displayName } })
  }

  /**
   * No dialog is shown and the result is always true, unlike IntelliJ, which returns whether the
   * user confirmed the change.
   */
  fun editConfigurable(project: Project, configurable: Configurable): Boolean {
    logger.info("Settings dialog for '${project.name}': ${configurable.displayName}")
    return true
  }

  companion object {
    private val instance = ShowSettingsUtil()
    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}

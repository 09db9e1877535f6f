// Stand-in for the IDE host: the settings pages the host offers, grouped
package com.intellij.ide.actions

import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  @JvmStatic fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    if (withIdeSettings) arrayOf(ConfigurableGroup("Settings", listOf(PluginManagerConfigurable()))) else emptyArray()
}

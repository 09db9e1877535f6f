// Stand-in for the IDE host: the Plugins settings page
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  override val displayName: String = "Plugins"
}

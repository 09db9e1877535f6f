// Stand-in for the IDE host: the new-UI switch, kept in the early-access registry
package com.intellij.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.EarlyAccessRegistryManager

class ExperimentalUI {
  fun setNewUIInternal(newUI: Boolean, suggestRestart: Boolean) = EarlyAccessRegistryManager.setBoolean(KEY, newUI)

  companion object {
    private const val KEY = "ide.experimental.ui"
    @JvmStatic fun isNewUI(): Boolean = EarlyAccessRegistryManager.getBoolean(KEY) ?: true
    @JvmStatic fun getInstance(): ExperimentalUI = service()
  }
}

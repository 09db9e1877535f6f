// Stand-in for the IDE host: customizers of the registered actions (EP com.intellij.actionConfigurationCustomizer)
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar

interface ActionConfigurationCustomizer {
  interface LightCustomizeStrategy {
    suspend fun customize(actionRegistrar: ActionRuntimeRegistrar)
  }
}

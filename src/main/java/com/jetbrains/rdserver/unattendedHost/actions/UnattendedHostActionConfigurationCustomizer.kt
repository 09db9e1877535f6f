/*
 * Adjusts the host's action table at startup. It installs backend versions of the VM-options and
 * registration actions and puts EmptyAction in place of several client-side actions.
 */
package com.jetbrains.rdserver.unattendedHost.actions

import com.intellij.idea.AppMode
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.jetbrains.rdserver.diagnostics.BackendOptionsManipulator

private class UnattendedHostActionConfigurationCustomizer : ActionConfigurationCustomizer, ActionConfigurationCustomizer.LightCustomizeStrategy {
  /**
   * Throwing ExtensionNotApplicableException during construction makes the platform skip this
   * customizer on anything other than a remote-dev host.
   */
  init {
    if (!AppMode.isRemoteDevHost()) {
      throw ExtensionNotApplicableException.create()
    }
  }

  override suspend fun customize(actionRegistrar: ActionRuntimeRegistrar) {
    // The VM-options editor is swapped only when the bundled options are to be edited; otherwise
    // the stock action stays.
    if (BackendOptionsManipulator.shouldEditBundledVmOptions()) {
      replaceAction(actionRegistrar, "EditCustomVmOptions", UnattendedHostEditCustomVmOptionsAction())
    }
    replaceAction(actionRegistrar, "RegisterPlugins", BackendRegisterPluginsAction(true))
    replaceAction(actionRegistrar, "Register", BackendRegisterPluginsAction(false))
    replaceAction(actionRegistrar, "About", EmptyAction())
    replaceAction(actionRegistrar, "CheckForUpdate", EmptyAction())
    replaceAction(actionRegistrar, "CreateDesktopEntry", EmptyAction())
    replaceAction(actionRegistrar, "CollectZippedLogs", EmptyAction())
    replaceAction(actionRegistrar, "Help.KeymapReference", EmptyAction())
    replaceAction(actionRegistrar, "WelcomeScreen.RevealIn", EmptyAction())
  }

  private fun replaceAction(actionRegistrar: ActionRuntimeRegistrar, actionId: String, newAction: AnAction) {
    // An id with no registered action or stub is skipped silently, so no replacement is registered
    // for it.
    val oldAction = actionRegistrar.getActionOrStub(actionId) ?: return
    actionRegistrar.replaceAction(actionId, newAction)
    // The old action is fetched before it is replaced, so its presentation and shortcuts can be
    // copied onto the new one.
    newAction.copyFrom(oldAction)
  }
}

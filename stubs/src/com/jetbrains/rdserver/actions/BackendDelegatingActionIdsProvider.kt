// Stand-in for the IDE host: the extension point listing the backend actions a client may run, with their access requirements
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.actions.AccessRequirements

interface BackendDelegatingActionIdsProvider {
  fun isWhiteListed(actionId: String, session: ClientAppSession): Boolean =
    actionId in getActionIds(session) || actionId in getDuplicatedActionIds(session)
  fun isBlackListed(actionId: String, session: ClientAppSession): Boolean
  fun isBlackListed(actionId: String, shortcut: Shortcut, session: ClientAppSession): Boolean
  fun getActionIds(session: ClientAppSession): Set<String>
  fun getDuplicatedActionIds(session: ClientAppSession): Collection<String>
  fun getAccessRequirements(actionId: String, session: ClientAppSession): AccessRequirements?

  companion object {
    val EP_NAME = ExtensionPointName<BackendDelegatingActionIdsProvider>("com.intellij.rdserver.backendDelegatingActionIdsProvider")
  }
}

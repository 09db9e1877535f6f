// Stand-in for the IDE host: backend actions offered to a client as an action model the client can run
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key

/** The actions of [group] as the client sees them; [perform] runs one on the backend, as a click on the client does. */
class BackendActionModel(private val group: ActionGroup) {
  val actions: List<AnAction> get() = group.getChildren(null).toList()

  fun perform(text: String) = actions.first { it.templatePresentation.text == text }.actionPerformed(AnActionEvent(DataContext.EMPTY))
}

class BackendActionsRegistrationHost private constructor() {
  fun createModel(group: ActionGroup, isAnonymous: Boolean): BackendActionModel = BackendActionModel(group)

  companion object {
    private val KEY = Key.create<BackendActionsRegistrationHost>("BackendActionsRegistrationHost")

    fun getInstance(session: ClientAppSession): BackendActionsRegistrationHost = synchronized(session) {
      session.getUserData(KEY) ?: BackendActionsRegistrationHost().also { session.putUserData(KEY, it) }
    }
  }
}

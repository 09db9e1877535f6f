// Stand-in for the IDE host: toolbars and runtime action registration
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JComponent
import javax.swing.JPanel

interface ActionToolbar {
  val component: JComponent
}

abstract class ActionManagerEx : ActionManager() {
  /**
   * An empty panel storing the group, unlike the platform's toolbar, which shows its actions.
   */
  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
    object : ActionToolbar {
      override val component: JComponent = JPanel().apply { name = place; putClientProperty(ActionGroup::class.java, group) }
    }

  companion object {
    @JvmStatic fun getInstanceEx(): ActionManagerEx = getInstance() as ActionManagerEx
  }
}

interface ActionRuntimeRegistrar {
  fun getActionOrStub(id: String): AnAction?
  fun replaceAction(id: String, newAction: AnAction)
}

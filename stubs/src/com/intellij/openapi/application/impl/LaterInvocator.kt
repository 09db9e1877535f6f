// Stand-in for the IDE host: the stack of modal entities (dialogs) of the EDT
package com.intellij.openapi.application.impl

import java.util.concurrent.CopyOnWriteArrayList

object LaterInvocator {
  val modalEntities = CopyOnWriteArrayList<Any>()

  @JvmStatic fun isInModalContext(): Boolean = modalEntities.isNotEmpty()
  @JvmStatic fun forceLeaveAllModals(reason: String) = modalEntities.clear()
}

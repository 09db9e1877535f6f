// Stand-in for the IDE host: a popup and the stack of open popups
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

open class AbstractPopup(override val content: JComponent, val isCancelOnClickOutside: Boolean) : JBPopup {
  override fun canClose(): Boolean = true
  override fun cancel() { (StackingPopupDispatcher.getInstance() as StackingPopupDispatcherImpl).popups.remove(this) }
}

class StackingPopupDispatcherImpl : StackingPopupDispatcher() {
  val popups = CopyOnWriteArrayList<JBPopup>()

  fun findPopup(): JBPopup? = popups.lastOrNull()
}

// Stand-in for the IDE host: popups and the stack of open popups
package com.intellij.openapi.ui.popup

import com.intellij.openapi.components.service
import com.intellij.ui.popup.StackingPopupDispatcherImpl
import javax.swing.JComponent

interface JBPopup {
  val content: JComponent
  fun canClose(): Boolean
  fun cancel()
}

abstract class StackingPopupDispatcher {
  companion object {
    @JvmStatic fun getInstance(): StackingPopupDispatcher = service<StackingPopupDispatcherImpl>()
  }
}

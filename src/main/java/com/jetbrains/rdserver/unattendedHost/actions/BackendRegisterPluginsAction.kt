/*
 * Handles the register actions on the remote host by passing the request to
 * UnattendedHostRemoteControlHandler. The plugins flag tells the two registered variants apart.
 */
package com.jetbrains.rdserver.unattendedHost.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RemoteRegisterData
import com.jetbrains.rdserver.unattendedHost.UnattendedHostRemoteControlHandler

class BackendRegisterPluginsAction(val plugins: Boolean) : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // A missing or non-string product code stays null, while a missing message becomes an empty
    // string.
    val productDescriptorCode = e.dataContext.getData("register.product-descriptor.code") as? String
    val licenseeMessage = e.dataContext.getData("register.message") as? String ?: ""
    UnattendedHostRemoteControlHandler.getInstance().register(RemoteRegisterData(productDescriptorCode, licenseeMessage, plugins))
  }
}

/*
 * Closed set of states for a forwarded port: succeeded, pending with a note icon and message, or
 * failed with a reason.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rdserver.unattendedHost.CodeWithMeUnattendedHostBundle
import javax.swing.Icon

sealed class PortForwardingStatus {
  object Success : PortForwardingStatus()

  object Pending : PortForwardingStatus() {
    val defaultIcon: Icon get() = AllIcons.General.Note

    /**
     * Without a port the message is generic; with one, it includes the port's target port number.
     */
    fun getMessage(port: ForwardedPort?): String =
      if (port == null) CodeWithMeUnattendedHostBundle.message("port.forwarding.status.pending")
      else CodeWithMeUnattendedHostBundle.message("port.forwarding.status.pending.port", port.targetPortNumber)
  }

  class Error(val reason: String) : PortForwardingStatus()
}

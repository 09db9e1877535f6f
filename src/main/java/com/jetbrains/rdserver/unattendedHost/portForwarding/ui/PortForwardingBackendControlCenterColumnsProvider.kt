/*
 * Extension point through which providers declare port-forwarding columns to show. Using a set
 * means each column appears at most once per provider.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.extensions.ExtensionPointName

interface PortForwardingBackendControlCenterColumnsProvider {
  val columns: Set<PortForwardingBackendControlCenterColumns>

  companion object {
    val EP_NAME = ExtensionPointName<PortForwardingBackendControlCenterColumnsProvider>("com.jetbrains.rdserver.unattendedHost.portForwardingColumnsProvider")
  }
}

/*
 * The columns a port-forwarding row in the control center can show.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

enum class PortForwardingBackendControlCenterColumns {
  STATUS, TARGET_PORT_PREFIX_TEXT, TARGET_PORT_VALUE, ARROW_TEXT, COUNTERPART_PORT_PREFIX_TEXT, COUNTERPART_PORT_VALUE, NAME
}

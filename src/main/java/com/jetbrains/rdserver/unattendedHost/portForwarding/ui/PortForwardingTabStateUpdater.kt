/*
 * Mirrors per-client forwarded-port events into the port forwarding tab state, keeping its table
 * rows in step with the ports. Every callback first ignores ports that ForwardedPortUtil
 * classifies as non-user TCP ports, then finds the matching row with
 * findForwardedPortUiDataForPort and either adds or removes a row or sets one of its observable
 * properties. When no row matches, the event is dropped; removal and read-only events also log
 * that at info level. Rows created here are tied to the lifetime given to the constructor.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is passed to each row built in portAdded, and state is the shared table model that
 * every callback reads and writes.
 */
class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState
) : PerClientPortListener {

  companion object {
    private val logger = thisLogger()
  }

  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    // While state.isSaving is true, added ports produce no rows.
    if (ForwardedPortUtil.isNonUserTcpPort(port) || state.isSaving)
      return

    val existingForwardedPortUi = findForwardedPortUiDataForPort(port)
    // A row is added only when none matches, so repeated add events for the same target port yield
    // one row.
    if (existingForwardedPortUi == null) {
      val portData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
      state.addForwardedPort(portData)
    }
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port))
      return

    // Only the first matching row is removed; any other rows that also match stay in the table.
    val portToRemove = findForwardedPortUiDataForPort(port)
    if (portToRemove != null) {
      state.removeForwardedPort(portToRemove)
    } else {
      logger.info("Unable to find existing port in table. Nothing to remove.")
    }
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port))
      return

    val data = findForwardedPortUiDataForPort(port)
    // A null name is stored as an empty string, whereas tooltipChanged passes a null tooltip
    // through unchanged.
    data?.nameProperty?.set(newName ?: "")
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port))
      return

    val data = findForwardedPortUiDataForPort(port)
    data?.descriptionProperty?.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port))
      return

    // A null icon leaves the row's current icon in place instead of clearing it.
    if (newIcon == null)
      return

    val data = findForwardedPortUiDataForPort(port)
    data?.statusProperty?.icon?.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port))
      return

    val data = findForwardedPortUiDataForPort(port)
    data?.tooltipProperty?.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port))
      return

    val forwardedPort = findForwardedPortUiDataForPort(port)
    if (forwardedPort != null) {
      forwardedPort.isReadOnlyProperty.set(true)
      // The reason replaces the tooltip even when it is null, which clears any earlier tooltip.
      forwardedPort.tooltipProperty.set(reason)
    } else {
      logger.info("Unable to find existing port in table. Nothing to make read-only.")
    }
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port))
      return

    val data = findForwardedPortUiDataForPort(port)
    // The exposed URL is written into the row's local port value field.
    data?.localPortValueProperty?.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port))
      return

    val data = findForwardedPortUiDataForPort(port)
    data?.updateStateDependentData(newState)
  }

  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    // The reversed check runs before the exposed check, so a configuration matching both is
    // searched in reverseForwardPorts.
    val targetForwardedPortsList = when {
      isPerClientReversedForwardedPort(port.configuration) -> state.reverseForwardPorts
      isExposedPort(port.configuration) -> state.exposedPorts
      else -> state.directForwardPorts
    }

    // Match either by the bound forwarded port or by the remote port number typed in the table
    val forwardedPortUiData = targetForwardedPortsList.firstOrNull { data ->
      data.forwardedPortProperty.value?.targetPortNumber == port.targetPortNumber ||
      data.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    }

    // Runs on every lookup, including misses, which log a null name and port.
    logger.info("Found the following forwarded port (name: ${forwardedPortUiData?.name}) in table: <${forwardedPortUiData?.forwardedPortProperty?.value}>")

    return forwardedPortUiData
  }
}

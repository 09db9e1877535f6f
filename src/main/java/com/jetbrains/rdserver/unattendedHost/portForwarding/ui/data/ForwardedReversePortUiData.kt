/*
 * Backs a UI row for reverse port forwarding, which mirrors the direct row. Here the local port is
 * the target, shown in the local grid, and the remote port is the counterpart, shown in the remote
 * text box. The port to forward comes from the local value, and the preferred server socket port
 * from the remote value. Resetting accepts only a reversed per-client TCP configuration and
 * refreshes the socket-state data from it.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {

  companion object {
    private val logger = thisLogger()
  }

  init {
    // Local is passed before remote, the opposite of the direct row's call, matching this row's
    // swapped target and counterpart.
    advisePortValueUpdate(lifetime, localPortValueProperty, remotePortValueProperty)
  }

  override fun isReadOnly(): Boolean = isReadOnly

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl {
    return localPortUrl
  }

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl {
    return remotePortTextBox
  }

  override fun getPortToForwardOrNull(): Int? {
    return getValidPortNumberOrNull(localPortValueProperty.value)
  }

  override fun getPreferedServerSocketPortNumberOrNull(): Int? {
    return getValidPortNumberOrNull(remotePortValueProperty.value)
  }

  override val name = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.type.reversed.name")

  override val targetPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.local.label.text")

  override val counterpartPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.remote.label.text")

  override val targetPortValueProperty: IProperty<String>
    get() = localPortValueProperty

  /**
   * Unlike targetPortValueProperty, this is evaluated once at construction instead of on each
   * access.
   */
  override val counterpartPortValueProperty: IProperty<String> = remotePortValueProperty

  override fun onReset(forwardedPort: ForwardedPort) {
    // A mismatched configuration type is logged as an error, and the method returns before
    // updating any state.
    val configuration = forwardedPort.configuration as? PortConfiguration.PerClientTcpReversedForwarding ?: run {
      logger.error("Unable to get configuration for reverse forwarded port: $forwardedPort")
      return
    }

    updateStateDependentData(configuration.serverSocketPortState)
  }

  private val isReadOnly = false
}

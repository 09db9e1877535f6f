// Stand-in for the IDE host: finds forwarded ports occupying a given backend (host) or frontend (client) port
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

object ForwardedPortsFilter {
  // direct: target on the backend, server socket on the client; reversed: the other way round
  fun filterBackendForwardedPorts(ports: Iterable<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { (if (it.configuration is PortConfiguration.PerClientTcpReversedForwarding) it.assignedPort else it.targetPortNumber) == port }

  fun filterFrontendForwardedPorts(ports: Iterable<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { (if (it.configuration is PortConfiguration.PerClientTcpReversedForwarding) it.targetPortNumber else it.assignedPort) == port }

  private val ForwardedPort.assignedPort: Int?
    get() = when (val c = configuration) {
      is PortConfiguration.PerClientTcpDirectForwarding -> c.serverSocketPortState
      is PortConfiguration.PerClientTcpReversedForwarding -> c.serverSocketPortState
      is PortConfiguration.UrlExposure -> null
    }.let { (it as? ServerSocketPortState.Assigned)?.port }
}

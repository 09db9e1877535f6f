/*
 * Opens a URL in the controller's browser and rewrites it when it points at this host. When the
 * host resolves to a loopback or wildcard address, the port is forwarded through the controller's
 * per-client port-forwarding manager. An existing direct TCP forwarding of that port is reused
 * before a new one is requested. The URL is then rebuilt with the port assigned to the
 * forwarding's server socket. Any failure along that path returns false without opening anything.
 */
package com.jetbrains.rdserver.unattendedHost.browser

import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.unattendedHost.UnattendedHostRemoteControlHandler
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull
import java.net.InetAddress
import java.net.URI

object UnattendedHostOpenUrlHelper {
  /** Opens [url] in the controller's browser; a host-local port is forwarded to the controller first and the url points at its end (a name the host cannot resolve is not host-local). */
  fun openUrlOnControllerWithPortForward(url: String, project: Project?): Boolean {
    val uri = URI(url)
    var target = url
    if (uri.host != null && runCatching { InetAddress.getByName(uri.host) }.getOrNull()?.let { it.isLoopbackAddress || it.isAnyLocalAddress } == true) {
      val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
      // With no connected controller this returns false before any forwarding is tried.
      val manager = PerClientPortForwardingManager.getInstance(getControllerSessionOrNull(application) ?: return false)
      val forwarded = manager.getPorts(port).firstOrNull { it.configuration is PortConfiguration.PerClientTcpDirectForwarding }
                      ?: (manager.tryForwardPort(port, type = PortType.TCP, direction = PortDirectionType.DIRECT, portTags = setOf("openUrl"),
                                                 serverSocketPortAttrs = ServerSocketPortAttributes(port, ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY),
                                                 presentation = { name = url }) as? PortForwardingResult.Success)?.port
                      ?: return false
      val state = (forwarded.configuration as PortConfiguration.PerClientTcpDirectForwarding).serverSocketPortState
      // Any state other than Assigned returns false; nothing here waits for an assignment.
      if (state !is ServerSocketPortState.Assigned) return false
      target = URI(uri.scheme, uri.userInfo, uri.host, state.port, uri.path, uri.query, uri.fragment).toString()
    }
    UnattendedHostRemoteControlHandler.getInstance().openUrlOnController(project, target, null)
    return true
  }
}

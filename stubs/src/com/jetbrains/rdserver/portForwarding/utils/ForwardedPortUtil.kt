// Stand-in for the IDE host: port forwarding helpers
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType

object ForwardedPortUtil {
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.type == PortType.NON_USER_TCP
}

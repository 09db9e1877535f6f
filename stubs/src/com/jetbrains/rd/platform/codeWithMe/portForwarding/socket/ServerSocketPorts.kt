// Stand-in for the IDE host: server sockets of forwarded ports, bound on loopback per picking strategy
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket

enum class ServerSocketPortPickingStrategy { REASSIGN_WHEN_BUSY, ERROR_WHEN_BUSY }

class ServerSocketPortAttributes(val port: Int, val strategy: ServerSocketPortPickingStrategy)

sealed class ServerSocketPortState {
  class Assigned(val port: Int) : ServerSocketPortState()
  class FailedToAssign(val reason: String) : ServerSocketPortState()
  object NotAssigned : ServerSocketPortState()
}

internal fun ServerSocketPortAttributes.bindOnLoopback(): Pair<ServerSocket?, ServerSocketPortState> {
  fun bind(p: Int) = ServerSocket(p, 50, InetAddress.getLoopbackAddress()).let { it to ServerSocketPortState.Assigned(it.localPort) }
  return try {
    bind(port)
  }
  catch (e: IOException) {
    if (strategy == ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY) bind(0)
    else null to ServerSocketPortState.FailedToAssign("Port $port is busy: ${e.message}")
  }
}

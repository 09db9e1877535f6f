// Stand-in for the IDE host: the port forwarding protocol model (in memory)
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

class PortForwardingModel {
  val openUrlInBrowser = Signal<String>()
}

val IProtocol.portForwardingModel: PortForwardingModel get() = getOrCreateExtension(PortForwardingModel::class.java) { PortForwardingModel() }

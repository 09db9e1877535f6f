// Stand-in for the IDE host: the client's diagnostics protocol model (in memory, no wire)
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property

class ServerStatus {
  val failedMetricsMessage = Property("")
  val failedMetricsStatus = Property("")
}

class CodeWithMeDiagnosticsModel {
  val serverStatus = Property<ServerStatus?>(null)
}

val IProtocol.codeWithMeDiagnosticsModel: CodeWithMeDiagnosticsModel
  get() = getOrCreateExtension(CodeWithMeDiagnosticsModel::class.java) { CodeWithMeDiagnosticsModel() }

/*
 * Publishes one aggregate server status into each diagnostics protocol model on the remote dev
 * host. When the model extension is created, it installs a new ServerStatus and fills it at once.
 * It then refreshes that status every second, for the model's lifetime, from all metrics in
 * BackendDiagnosticsService.
 */
package com.jetbrains.rdserver.unattendedHost.diagnostics

import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.CodeWithMeDiagnosticsModel
import com.jetbrains.codeWithMe.model.ServerStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricStatusCalculator
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ServerStatusService : RootExtListener<CodeWithMeDiagnosticsModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: CodeWithMeDiagnosticsModel) {
    if (AppMode.isRemoteDevHost()) {
      // Must come first, because updateServerStatus only writes into an existing status object and
      // does nothing while the value is null.
      model.serverStatus.set(ServerStatus())
      updateServerStatus(model)
      lifetime.coroutineScope.launch {
        while (true) {
          updateServerStatus(model)
          delay(1000)
        }
      }
    }
  }
  private fun updateServerStatus(model: CodeWithMeDiagnosticsModel) {
    val allMetrics = BackendDiagnosticsService.getInstance().getAllMetrics()
    // All metrics are reduced to one message and status, and the status is sent as its string
    // form.
    val (message, status) = MetricStatusCalculator.calculateMessageAndStatus(allMetrics)
    model.serverStatus.value?.let {
      it.failedMetricsMessage.set(message)
      it.failedMetricsStatus.set(status.toString())
    }
  }
}

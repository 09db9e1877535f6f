/*
 * Builds the performance tab as one vertical grid for the given lifetime. Extension rows come
 * first, then a CPU row, then three rows each fed by total, used and percentage metrics. All
 * values are looked up by name in BackendDiagnosticsService. Each built-in row receives the status
 * property of one metric and a progress bar tied to its value.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.unattendedHost.CodeWithMeUnattendedHostBundle
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import com.jetbrains.rdserver.unattendedHost.diagnostics.BackendDiagnosticsService

/** Shows every [MetricControlProvider]'s control, then CPU, memory, JVM memory and disk usage rows. */
class PerformanceGatewayTab : GatewayControlCenterTabProvider {
  override val title: String = CodeWithMeUnattendedHostBundle.message("performance.tab.title")

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    val diagnostics = BackendDiagnosticsService.getInstance()
    return verticalGrid {
      // Each extension gets its own row, built with the tab's lifetime.
      MetricControlProvider.EP_NAME.extensionList.forEach { row { it.getControl(lifetime) } }

      val cpuLoad = diagnostics.getMetricValue("systemCpuLoad")
      // The text is formatted once from the current value with the default locale. For example,
      // 37.25 gives "37.3%", or "37,3%" in a comma-decimal locale. The same property goes to both
      // the row and createProgressBar.
      val cpuPercentage = Property(String.format("%.1f", cpuLoad.value) + "%")
      createProgressRow(this, "Cpu", lifetime, CodeWithMeUnattendedHostBundle.message("performance.cpu"),
                        diagnostics.getMetric("systemCpuLoad").statusProperty, null, cpuPercentage,
                        createProgressBar(lifetime, cpuLoad, cpuPercentage))

      // Each entry holds a row id, a bundle key, and metric names in total, used, percentage
      // order; the destructuring below relies on that order.
      for ((id, labelKey, metricNames) in listOf(
        Triple("Memory", "performance.memory", listOf("totalMemoryGb", "usedMemoryGb", "usedMemoryPercentage")),
        Triple("JvmMemory", "performance.jvm.memory", listOf("maxAvailableJvmMemoryGb", "usedJvmMemoryGb", "usedJvmMemoryPercentage")),
        Triple("Disk", "performance.disk", listOf("totalDiskSpaceGb", "usedDiskSpaceGb", "usedDiskSpacePercentage")),
      )) {
        val (total, used, percentage) = metricNames
        val (value, percentageText, progress) = createMetricProgressWithLabels(diagnostics, lifetime, total, used, percentage)
        val label = CodeWithMeUnattendedHostBundle.message(labelKey)
        // The row's status comes from the percentage metric, whereas the CPU row takes it from
        // systemCpuLoad, its only metric.
        createProgressRow(this, id, lifetime, label, diagnostics.getMetric(percentage).statusProperty, value, percentageText, progress)
      }
    }.withMargin(25, 25, 25, 25)
  }
}

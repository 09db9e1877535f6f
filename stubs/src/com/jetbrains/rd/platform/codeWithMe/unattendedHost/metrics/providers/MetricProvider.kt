// Stand-in for the IDE host: the rd platform's metric provider extension point
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus

interface MetricProvider {
  val id: String
  fun getMetrics(): Map<String, Metric>

  companion object {
    val EP_NAME = ExtensionPointName<MetricProvider>("com.intellij.rdct.metricProvider")

    fun calculateMetricStatus(value: Double, warning: Double, danger: Double): MetricsStatus = when {
      value >= danger -> MetricsStatus.DANGER
      value >= warning -> MetricsStatus.WARNING
      else -> MetricsStatus.NORMAL
    }
  }
}

/*
 * Turns a JVM memory percentage into a localized label, using the "full" message when the status
 * is DANGER and the ordinary one otherwise.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus

class JvmMemoryPercentageMetric internal constructor(status: MetricsStatus, value: Double, type: MetricType) : Metric(type, status, value) {
  override fun toString(): String {
    if (statusProperty.value == MetricsStatus.DANGER) {
      // The "%.0f" format shows the percentage with no decimals, rounded, so 87.6 shows as 88.
      return PlatformSplitBundle.message("metrics.jvm.ram.full.label", String.format("%.0f", valueProperty.value))
    }
    return PlatformSplitBundle.message("metrics.jvm.ram.label", String.format("%.0f", valueProperty.value))
  }
}

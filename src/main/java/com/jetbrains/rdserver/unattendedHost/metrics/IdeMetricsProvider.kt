/*
 * Reports three text metrics that identify the running IDE: its full product name, its full
 * version and its product code. Each getMetrics call reads them fresh from the application info
 * singletons and keys them by the companion constants.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider

class IdeMetricsProvider : MetricProvider {
  override val id: String = "ideMetrics"

  companion object {
    val LOG = Logger.getInstance(IdeMetricsProvider::class.java)

    const val FULL_PRODUCT_NAME = "fullProductName"
    const val IDE_VERSION = "ideVersion"
    const val PRODUCT_CODE = "productCode"
  }

  override fun getMetrics(): Map<String, Metric> {
    LOG.trace("Updating IDE data")

    val map = mutableMapOf<String, Metric>()

    // Every entry is fixed at NORMAL, because nothing here assigns another status.
    map[FULL_PRODUCT_NAME] = ideMetric(MetricsStatus.NORMAL, ApplicationNamesInfo.getInstance().fullProductName)
    map[IDE_VERSION] = ideMetric(MetricsStatus.NORMAL, ApplicationInfo.getInstance().fullVersion)
    map[PRODUCT_CODE] = ideMetric(MetricsStatus.NORMAL, ApplicationInfo.getInstance().build.productCode)

    return map
  }

  /**
   * These metrics are typed OTHER, not PERFORMANCE, and their value is a String rather than a
   * Double.
   */
  private fun ideMetric(status: MetricsStatus, value: String): Metric {
    return Metric(MetricType.OTHER, status, value)
  }

}

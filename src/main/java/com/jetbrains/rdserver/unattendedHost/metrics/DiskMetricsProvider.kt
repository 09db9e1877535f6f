/*
 * Reports disk usage for the partition holding the user's home directory as three metrics, keyed
 * by the companion constants. getMetrics reads total and free space once, derives used space and a
 * used percentage, and wraps each value in a Metric. Only the percentage gets a computed status
 * and its own display text.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SystemProperties
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider
import java.io.File

class DiskMetricsProvider : MetricProvider {
  override val id: String = "diskMetrics"

  companion object {
    val LOG = Logger.getInstance(DiskMetricsProvider::class.java)

    const val TOTAL_DISK_SPACE_GB = "totalDiskSpaceGb"
    const val USED_DISK_SPACE_GB = "usedDiskSpaceGb"
    const val USED_DISK_SPACE_PERCENTAGE = "usedDiskSpacePercentage"
    /**
     * This is 1024^3 bytes, so sizes are binary gigabytes: 536870912000 bytes becomes 500.0.
     */
    private const val gbCoefficient = 1024L * 1024 * 1024
  }

  override fun getMetrics(): Map<String, Metric> {
    LOG.trace("Updating disk data")
    // totalSpace and freeSpace describe the whole partition, not the directory's contents.
    val file = File(SystemProperties.getUserHome())
    val totalSpaceGB = file.totalSpace.toDouble() / gbCoefficient
    val freeSpaceGB = file.freeSpace.toDouble() / gbCoefficient
    // Example: total 500 and free 50 give 100 * 450 / 500 = 90.0. If totalSpace reads 0, this
    // Double division yields NaN and does not throw.
    val usedDiskSpacePercentage = 100 * (totalSpaceGB - freeSpaceGB) / totalSpaceGB
    val map = mutableMapOf<String, Metric>()
    map[TOTAL_DISK_SPACE_GB] = diskMetric(MetricsStatus.NORMAL, totalSpaceGB)
    map[USED_DISK_SPACE_GB] = diskMetric(MetricsStatus.NORMAL, totalSpaceGB - freeSpaceGB)
    // The status comes from the percentage checked against 80.0 and 95.0. The two size metrics are
    // always NORMAL.
    map[USED_DISK_SPACE_PERCENTAGE] = diskPercentageMetric(MetricProvider.calculateMetricStatus(
      usedDiskSpacePercentage, 80.0, 95.0
    ), usedDiskSpacePercentage)
    return map
  }

  private fun diskMetric(status: MetricsStatus, value: Double): Metric {
    return Metric(MetricType.PERFORMANCE, status, value)
  }

  private fun diskPercentageMetric(status: MetricsStatus, value: Double): Metric {
    return object : Metric(
      MetricType.PERFORMANCE,
      status,
      value
    ) {

      /**
       * Rounds the current value with %.0f, so 90.4 shows as 90. The full-disk message key is used
       * only while the status is DANGER.
       */
      override fun toString(): String {
        return if (statusProperty.value === MetricsStatus.DANGER) {
          PlatformSplitBundle.message(
            "metrics.disk.full.label",
            String.format(
              "%.0f",
              valueProperty.value
            )
          )
        }
        else {
          PlatformSplitBundle.message(
            "metrics.disk.label",
            String.format(
              "%.0f",
              valueProperty.value
            )
          )
        }
      }
    }
  }
}

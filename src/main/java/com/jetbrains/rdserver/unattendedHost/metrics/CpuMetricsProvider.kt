/*
 * Reports CPU metrics for the host: processor count, system-wide CPU load as a percentage and, off
 * Windows, the 1-, 5- and 15-minute load averages. The load averages come from running the Unix
 * `uptime` command, and the result is cached in `laProperty`. The first `getMetrics` call fills
 * that cache synchronously. Every later call queues a background refresh and reads the cached
 * values, so the values it returns may be up to one refresh behind. Each load and CPU value is
 * wrapped in a `Metric` whose `toString` renders a localized label.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider
import com.jetbrains.rd.util.reactive.Property
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit

class CpuMetricsProvider : MetricProvider {
  override val id: String = "cpuMetrics"

  companion object {
    val LOG = Logger.getInstance(CpuMetricsProvider::class.java)

    const val LOAD_AVERAGE_1 = "loadAverage1"
    const val LOAD_AVERAGE_5 = "loadAverage5"
    const val LOAD_AVERAGE_15 = "loadAverage15"
    const val SYSTEM_CPU_LOAD = "systemCpuLoad"
    const val AVAILABLE_PROCESSORS = "availableProcessors"
  }

  private val disposable = Disposer.newDisposable(ApplicationManager.getApplication(), "CpuMetricsProviderQueue")
  /**
   * Merges queued updates over a 10,000 ms window off the dispatch thread, and is disposed
   * together with the application through `disposable`.
   */
  private val laUpdate = MergingUpdateQueue(javaClass.name, 10_000, true, MergingUpdateQueue.ANY_COMPONENT, disposable, null, false)
  private val laProperty = Property(LaData(0.0, 0.0, 0.0))


  override fun getMetrics(): Map<String, Metric> {
    LOG.trace("Updating CPU data")

    //if LA metric is not initialized, let's do it
    if (!initialized) {
      // A blocking first read keeps the first report from showing the placeholder 0.0 load
      // averages. On non-Unix systems `initialized` still becomes true and the placeholders
      // remain.
      if (SystemInfoRt.isUnix) {
        readLaFromUnix()
      }
      initialized = true
    }

    //asynchronously updating LA metric
    laUpdate.queue(Update.create("laUpdate") {
      if (SystemInfoRt.isUnix) {
        readLaFromUnix()
      }
    })

    val map = mutableMapOf<String, Metric>()
    val mxBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean::class.java)

    val availableProcessors = mxBean.availableProcessors
    map[AVAILABLE_PROCESSORS] = Metric(MetricType.PERFORMANCE, MetricsStatus.NORMAL, availableProcessors)

    // On a system that is neither Windows nor Unix, these entries are still added, carrying the
    // initial 0.0 values.
    if (!SystemInfo.isWindows) {
      val la1min = laProperty.value.la1
      // Thresholds scale with core count: with 8 processors, 5.6 and 8.0 are passed as the two
      // limits.
      val status1 = MetricProvider.calculateMetricStatus(la1min, 0.7 * availableProcessors, 1.0 * availableProcessors)
      map[LOAD_AVERAGE_1] = loadMetric(status1, la1min)
      val la5min = laProperty.value.la5
      map[LOAD_AVERAGE_5] = loadMetric(MetricsStatus.NORMAL, la5min)
      val la15min = laProperty.value.la15
      map[LOAD_AVERAGE_15] = loadMetric(MetricsStatus.NORMAL, la15min)
    }

    // The bean reports load as a fraction from 0 to 1, or a negative value when unavailable. For
    // example, 0.42 becomes 42.0.
    val systemCpuLoadPercent = mxBean.cpuLoad * 100

    val status = MetricProvider.calculateMetricStatus(systemCpuLoadPercent, 80.0, 95.0)

    map[SYSTEM_CPU_LOAD] = cpuMetric(status, systemCpuLoadPercent)

    return map
  }

  private data class LaData(val la1: Double, val la5: Double, val la15: Double)

  private fun readLaFromUnix() {
    try {
      val uptime = Runtime.getRuntime().exec("uptime")
      val finished = uptime.waitFor(10, TimeUnit.SECONDS)
      if (finished) {
        val bytes = uptime.inputStream.readAllBytes()
        // Takes the text after the last colon and turns a decimal comma into a point. For example,
        // "load average: 0,52, 0,48, 0,40" becomes "0.52 0.48 0.40".
        val loadAverages = bytes.decodeToString()
          .substringAfterLast(":")
          .trim()
          .replace("[\n\r]+".toRegex(), "")
          .replace(", ".toRegex(), " ")
          .replace(",".toRegex(), ".")
          .split(" ")
          .map { it.toDouble() }
        // Output with fewer than three numbers, or with non-numeric tokens, throws here. The catch
        // below logs it and leaves the previous values in place.
        laProperty.set(LaData(loadAverages[0], loadAverages[1], loadAverages[2]))
      }
      else {
        LOG.warn("Failed waiting uptime to finish for reading LA metric")
      }

    }
    catch (e: Throwable) {
      LOG.warn("Failed to run uptime or read its output for reading LA metric", e)
    }
  }

  private fun loadMetric(status: MetricsStatus, value: Double): Metric {
    return object : Metric(
      MetricType.PERFORMANCE,
      status,
      value
    ) {
      override fun toString(): String {
        return PlatformSplitBundle.message(
          "metrics.load.average.label",
          String.format("%.2f", valueProperty.value)
        )
      }
    }
  }

  private fun cpuMetric(status: MetricsStatus, value: Double): Metric {
    return object : Metric(
      MetricType.PERFORMANCE,
      status,
      value
    ) {
      override fun toString(): String {
        return PlatformSplitBundle.message(
          "metrics.cpu.label",
          String.format("%.1f", valueProperty.value)
        )
      }
    }
  }

  private var initialized = false
}

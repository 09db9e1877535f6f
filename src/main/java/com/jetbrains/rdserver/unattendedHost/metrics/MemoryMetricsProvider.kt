/*
 * Reports server memory and JVM heap use, in gigabytes and as percentages, as a map of six metrics
 * keyed by the string constants. Server figures are stored in a shared property. The first
 * getMetrics call fills it synchronously, and every call after that leaves the refresh to a
 * merging queue, so each call reports the most recently stored reading. JVM figures are read from
 * Runtime on every call.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.MemoryUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MetricProvider
import com.jetbrains.rd.util.reactive.Property
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory

/**
 * Provides metrics for the memory usage.
 *
 * 1. On Linux, the server memory metrics are read by the first acceptable cgroup reader.
 * 2. Otherwise, they are taken from the operating system MXBean.
 * JVM memory metrics always come from the current runtime.
 */
class MemoryMetricsProvider : MetricProvider {
  companion object {
    val LOG = Logger.getInstance(MemoryMetricsProvider::class.java)
    const val TOTAL_MEMORY_GB = "totalMemoryGb"
    const val USED_MEMORY_GB = "usedMemoryGb"
    const val USED_MEMORY_PERCENTAGE = "usedMemoryPercentage"
    const val MAX_AVAILABLE_JVM_MEMORY_GB = "maxAvailableJvmMemoryGb"
    const val USED_JVM_MEMORY_GB = "usedJvmMemoryGb"
    const val USED_JVM_MEMORY_PERCENTAGE = "usedJvmMemoryPercentage"
    private const val gbCoefficientFromKb = 1048576L // 1024^2
    private const val gbCoefficient = 1073741824L // 1024^3
  }

  override val id: String = "memoryMetrics"

  /**
   * Order matters: the first reader whose isAcceptable is true is used, so V1 is tried before V2
   * and the default comes last.
   */
  private val dataReaders: List<CGroupMetricsReader> = listOf(
    CGroupV1MetricsReader,
    CGroupV2MetricsReader,
    DefaultCGroupMetricsReader
  )

  data class MemoryData(val total: Double, val used: Double)
  /**
   * Parented to the application, so the queue below is disposed together with it.
   */
  private val disposable: Disposable = Disposer.newDisposable(ApplicationManager.getApplication(), "MemoryMetricsProviderQueue")
  /**
   * Runs a queued update 10 000 ms after queuing, and updates with the same identity queued within
   * that span merge into one run.
   */
  private val memoryUpdate = MergingUpdateQueue(javaClass.name, 10_000, true, MergingUpdateQueue.ANY_COMPONENT, disposable, null, false )
  /**
   * Holds total and used in GB. It is zero until the first read and keeps its last value when a
   * Linux read fails.
   */
  private val memoryProperty = Property(MemoryData(0.0, 0.0))
  private var initialized: Boolean = false

  override fun getMetrics(): Map<String, Metric> {
    LOG.trace("Updating RAM data")

    // The first call reads synchronously so that the first report is not the zero placeholder.
    if (!initialized) {
      updateServerMemoryData()
      initialized = true
    }
    // The identity is the same on every call, so calls within the 10 s span collapse into one
    // refresh. Its result only shows up in a later call, not this one.
    memoryUpdate.queue(Update.create("laUpdate") { updateServerMemoryData() })
    val runtime = Runtime.getRuntime()

    // The guard avoids dividing by a zero or unknown total. For example, used 6.0 and total 8.0
    // give 75.0.
    val percentageForMemory: Double =
      if (memoryProperty.value.total > 0.001) {
        100 * memoryProperty.value.used / memoryProperty.value.total
      }
      else
        0.0
    val totalMetric = memoryMetric(MetricsStatus.NORMAL, memoryProperty.value.total)
    val usedMetric = memoryMetric(MetricsStatus.NORMAL, memoryProperty.value.used)
    val usedPercentageMetric = memoryPercentageMetric(
      MetricProvider.calculateMetricStatus(percentageForMemory, 80.0, 95.0),
      percentageForMemory,
    )
    val max = runtime.maxMemory() / gbCoefficient.toDouble()
    // Used heap is the allocated heap minus its free part. For example, max 4.0 and used 3.0 give
    // 75.0 percent.
    val used = (runtime.totalMemory() - runtime.freeMemory()) / gbCoefficient.toDouble()
    val percentageForJvmMemory: Double = 100 * used / max
    val maxJvmMetric = memoryMetric(MetricsStatus.NORMAL, max)
    val usedJvmMetric = memoryMetric(MetricsStatus.NORMAL, used)
    val usedJvmPercentageMetric = jvmMemoryPercentageMetric(
      MetricProvider.calculateMetricStatus(percentageForJvmMemory, 95.0, 99.9),
      percentageForJvmMemory,
    )

    return mapOf(
      TOTAL_MEMORY_GB to totalMetric,
      USED_MEMORY_GB to usedMetric,
      USED_MEMORY_PERCENTAGE to usedPercentageMetric,
      MAX_AVAILABLE_JVM_MEMORY_GB to maxJvmMetric,
      USED_JVM_MEMORY_GB to usedJvmMetric,
      USED_JVM_MEMORY_PERCENTAGE to usedJvmPercentageMetric,
    )
  }

  /**
   * Updates used and total RAM in GB.
   */
  private fun updateServerMemoryData() {
    if (SystemInfo.isLinux) {
      readMemoryFromLinux()
    }
    else {
      val osMXBean: OperatingSystemMXBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean::class.java)
      val totalRAM = osMXBean.totalMemorySize / gbCoefficient.toDouble()
      // The MemoryUtil value is preferred, and the MXBean free size is the fallback when it is
      // null.
      val unusedRAM = MemoryUtil.getUnusedMemory() ?: osMXBean.freeMemorySize
      // Only the unused bytes are converted here, since totalRAM is already in GB. For example,
      // total 16.0 and 4 GiB of unused bytes give 12.0 used.
      val usedRAM = totalRAM - unusedRAM / gbCoefficient.toDouble()
      memoryProperty.set(MemoryData(totalRAM, usedRAM))
    }
  }

  private fun readMemoryFromLinux() {
    // Any Throwable, including a missing reader or a null value thrown below, leaves the property
    // unchanged.
    try {
      memoryProperty.set(readMemoryData())
    } catch (e : Throwable) {
      // The previous memory data is kept if reading fails
      CpuMetricsProvider.LOG.warn("Failed to read memory data", e)
    }
  }

  private fun readMemoryData() : MemoryData {
    // first throws NoSuchElementException when no reader accepts, and readMemoryFromLinux catches
    // it.
    val reader = dataReaders.first { e -> e.isAcceptable }

    val usedRam = reader.memoryUsed ?: throw RuntimeException("Failed to read used memory data")
    val totalRAM = reader.availableMemory ?: throw RuntimeException("Failed to read available memory data")

    // Reader values are taken as bytes and divided down to GB, with total and used swapped into
    // constructor order.
    return MemoryData(totalRAM / gbCoefficient.toDouble(), usedRam / gbCoefficient.toDouble())
  }

  private fun memoryMetric(status: MetricsStatus, value: Double): Metric {
    return Metric(MetricType.PERFORMANCE, status, value)
  }

  private fun memoryPercentageMetric(status: MetricsStatus, value: Double): MemoryPercentageMetric {
    return MemoryPercentageMetric(status, value, MetricType.PERFORMANCE)
  }

  private fun jvmMemoryPercentageMetric(status: MetricsStatus, value: Double): JvmMemoryPercentageMetric {
    return JvmMemoryPercentageMetric(status, value, MetricType.PERFORMANCE)
  }
}

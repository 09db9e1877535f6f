/*
 * Supplies memory figures from the operating-system bean, with `memoryUsed` computed as total
 * minus free memory. It returns null for both figures when `mxBean` is null.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import java.io.File

internal object DefaultCGroupMetricsReader : CGroupMetricsReader() {
  override val memoryStatFile: File
    get() = File("")

  override val isAcceptable: Boolean = true

  override val memoryUsed: Long?
    get() {
      val osBean = mxBean ?: return null
      val size = osBean.totalMemorySize
      val freePhysicalMemorySize = osBean.freeMemorySize
      return size - freePhysicalMemorySize
    }

  override val availableMemory: Long?
    get() {
      val osBean = mxBean ?: return null
      return osBean.totalMemorySize
    }
}

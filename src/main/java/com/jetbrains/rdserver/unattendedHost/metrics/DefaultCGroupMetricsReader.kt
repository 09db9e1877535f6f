package com.jetbrains.rdserver.unattendedHost.metrics

import java.io.File

internal object DefaultCGroupMetricsReader : CGroupMetricsReader() {
  override val memoryStatFile: File
    get() = File("")

  override val isAcceptable: Boolean = true

  override val memoryUsed: Long?
    get() {
      val osxBean = mxBean ?: return null
      val size = osxBean.totalMemorySize
      val freePhysicalMemorySize = osxBean.freeMemorySize
      return size - freePhysicalMemorySize
    }

  override val availableMemory: Long?
    get() {
      val osxBean = mxBean ?: return null
      return osxBean.totalMemorySize
    }
}

/*
 * Reads the cgroup v2 unified root. Used memory is anon plus file minus inactive_file, and the
 * limit comes from memory.max.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import java.io.File

internal object CGroupV2MetricsReader : CGroupMetricsReader() {
  private val dir = File("/sys/fs/cgroup")

  override val memoryStatFile: File
    get() = File(dir, "memory.stat")

  override val limitFile: File
    get() = File(dir, "memory.max")

  override fun MemoryStatQuery.usedMemoryFields() {
    +"anon"
    +"file"
    -"inactive_file"
  }
}

/*
 * Reads cgroup v1's memory controller directory. Used memory is total_rss plus total_cache minus
 * total_inactive_file, and the limit comes from memory.limit_in_bytes.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import java.io.File

internal object CGroupV1MetricsReader : CGroupMetricsReader() {
  private val dir = File("/sys/fs/cgroup/memory")

  override val memoryStatFile: File
    get() = File(dir, "memory.stat")

  override val limitFile: File
    get() = File(dir, "memory.limit_in_bytes")

  override fun MemoryStatQuery.usedMemoryFields() {
    +"total_rss"
    +"total_cache"
    -"total_inactive_file"
  }
}

package com.jetbrains.rdserver.unattendedHost.metrics

import java.io.File

internal object CGroupV1MetricsReader : CGroupMetricsReader() {
  private val dir = File("/sys/fs/cgroup/memory")

  override val memoryStatFile: File
    get() = File(dir, "memory.stat")

  override val limitFile: File
    get() = File(dir, "memory.limit_in_bytes")

  override val memoryUsed: Long?
    get() = readUsedMemory(memoryStatFile)

  override val availableMemory: Long?
    get() = readLimit(limitFile)

  internal fun readUsedMemory(statFile: File): Long? = MemoryStatQuery(statFile).apply {
    +"total_rss"
    +"total_cache"
    -"total_inactive_file"
  }.getUsedMemory()
}

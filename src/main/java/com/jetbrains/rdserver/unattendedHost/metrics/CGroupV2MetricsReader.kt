package com.jetbrains.rdserver.unattendedHost.metrics

import java.io.File

internal object CGroupV2MetricsReader : CGroupMetricsReader() {
  private val dir = File("/sys/fs/cgroup")

  override val memoryStatFile: File
    get() = File(dir, "memory.stat")

  override val limitFile: File
    get() = File(dir, "memory.max")

  override val memoryUsed: Long?
    get() = readUsedMemory(memoryStatFile)

  override val availableMemory: Long?
    get() = readLimit(limitFile)

  internal fun readUsedMemory(statFile: File): Long? = MemoryStatQuery(statFile).apply {
    +"anon"
    +"file"
    -"inactive_file"
  }.getUsedMemory()
}

package com.jetbrains.rdserver.unattendedHost.metrics

import com.sun.management.OperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory

/**
 * Reads the memory used and available to the cgroup the host runs in.
 * A reader is acceptable only where its cgroup files exist.
 */
abstract class CGroupMetricsReader {
  abstract val memoryStatFile: File

  protected open val limitFile: File? get() = null

  open val isAcceptable: Boolean
    get() = memoryStatFile.exists() && limitFile?.exists() == true

  open val memoryUsed: Long?
    get() = readUsedMemory(memoryStatFile)

  open val availableMemory: Long?
    get() = limitFile?.let(::readLimit)

  /** The memory.stat fields that count as used memory (+) or are taken out of it (-). */
  protected open fun MemoryStatQuery.usedMemoryFields() {}

  internal fun readUsedMemory(statFile: File): Long? = MemoryStatQuery(statFile).apply { usedMemoryFields() }.getUsedMemory()

  protected val mxBean: OperatingSystemMXBean?
    get() = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean::class.java)

  /** The cgroup's limit in bytes; the machine's total when unlimited ("max" or above the total). */
  internal fun readLimit(file: File): Long? {
    val total = mxBean?.totalMemorySize
    val text = file.readText().trim()
    val limit = if (text == "max") null else text.toLongOrNull() ?: return null
    return if (limit == null || total != null && limit > total) total else limit
  }
}

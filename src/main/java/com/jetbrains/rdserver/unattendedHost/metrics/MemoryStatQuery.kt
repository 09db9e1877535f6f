/*
 * Sums selected fields of a "name value" stat file. Names registered with unary + are added and
 * names registered with unary - are subtracted. getUsedMemory feeds each line into result and
 * returns null if reading or parsing fails.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import java.io.File

class MemoryStatQuery(private val file: File) {

  private val items = mutableListOf<MemStatQueryItem>()

  private data class MemStatQueryItem(val name: String, val include: Boolean = true)

  var result: Long = 0

  fun getUsedMemory(): Long? {
    try {
      val stat = file.readLines()
      stat.forEach {
        exec(it)
      }

      return result
    }
    catch (e: Exception) {
      MemoryMetricsProvider.LOG.warn("Failed to read memory usage from cgroup", e)
    }
    return null
  }

  operator fun String.unaryPlus() {
    items.add(MemStatQueryItem(this))
  }

  operator fun String.unaryMinus() {
    items.add(MemStatQueryItem(this, false))
  }

  private fun exec(field: String) {
    val split = field.split(" ")
    if (split.size != 2) {
      return
    }
    val item = items.firstOrNull { i -> i.name == split[0] } ?: return

    // For example, with +"a" and -"b" registered, the lines "a 100" and "b 30" add 100 and then
    // subtract 30, giving 70.
    result += split[1].toLong() * (if (item.include) 1 else -1)
  }

}

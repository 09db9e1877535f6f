// Stand-in for the IDE host: reading the end of the host's log and editing -Xmx in the host's vmoptions file
package com.jetbrains.rdserver.diagnostics

import com.intellij.diagnostic.VMOptions
import com.intellij.openapi.application.PathManager
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path

object BackendLogsReader {
  class Logs(val readText: String)

  fun readLogsFromTheEnd(maxBytes: Long = 100_000): Logs {
    val file = Path.of(PathManager.getLogPath(), "idea.log").toFile()
    if (!file.isFile) return Logs("")
    RandomAccessFile(file, "r").use {
      val start = maxOf(0, it.length() - maxBytes)
      val bytes = ByteArray((it.length() - start).toInt())
      it.seek(start)
      it.readFully(bytes)
      return Logs(String(bytes).let { text -> if (start > 0) text.substringAfter('\n') else text })
    }
  }
}

/** Edits the user copy under the config dir when there is one (or the bundled file is read-only), else the bundled file in bin. */
object BackendOptionsManipulator {
  private val XMX = Regex("-Xmx(\\d+)([kKmMgG]?)")
  private val bundled: Path get() = PathManager.getBinDir().resolve(VMOptions.getFileName())
  private val userCopy: Path get() = Path.of(PathManager.getConfigPath(), VMOptions.getFileName())

  fun shouldEditBundledVmOptions(): Boolean = !Files.exists(userCopy) && Files.isWritable(bundled)

  private fun target() = if (shouldEditBundledVmOptions()) bundled else userCopy

  private fun currentLines(): List<String> = listOf(target(), bundled).firstOrNull { Files.exists(it) }?.let { Files.readAllLines(it) }.orEmpty()

  fun readCurrentXmxValue(): Int {
    val match = currentLines().firstNotNullOfOrNull { XMX.matchEntire(it.trim()) } ?: return (Runtime.getRuntime().maxMemory() shr 20).toInt()
    val n = match.groupValues[1].toLong()
    return when (match.groupValues[2].lowercase()) { "g" -> n shl 10; "k" -> n shr 10; "" -> n shr 20; else -> n }.toInt()
  }

  fun setXmxValue(megabytes: Int) {
    val lines = currentLines()
    val option = "-Xmx${megabytes}m"
    val updated = if (lines.any { XMX.matches(it.trim()) }) lines.map { if (XMX.matches(it.trim())) option else it } else lines + option
    Files.createDirectories(target().parent)
    Files.write(target(), updated)
  }
}

// Stand-in for the IDE host: file and memory helpers (NioFiles, MemoryUtil)
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission

object MemoryUtil {
  /** Memory the OS can still hand out (MemAvailable of /proc/meminfo), or null where it is not known. */
  fun getUnusedMemory(): Long? = File("/proc/meminfo").takeIf { it.exists() }?.readLines()
    ?.firstOrNull { it.startsWith("MemAvailable:") }?.split(Regex("\\s+"))?.getOrNull(1)?.toLongOrNull()?.times(1024)
}

object NioFiles {
  fun createDirectories(path: Path): Path = Files.createDirectories(path)

  fun setExecutable(path: Path) {
    Files.setPosixFilePermissions(path, Files.getPosixFilePermissions(path) +
      setOf(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE))
  }
}

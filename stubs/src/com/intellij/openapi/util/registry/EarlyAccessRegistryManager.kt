// Stand-in for the IDE host: registry values read before start, kept in <config>/early-access-registry.txt (key and value lines)
package com.intellij.openapi.util.registry

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

object EarlyAccessRegistryManager {
  private val file get() = PathManager.getConfigDir().resolve("early-access-registry.txt")
  private val values by lazy {
    ConcurrentHashMap<String, String>().apply {
      if (Files.exists(file)) Files.readAllLines(file).chunked(2).filter { it.size == 2 }.forEach { put(it[0], it[1]) }
    }
  }

  fun getBoolean(key: String): Boolean? = values[key]?.toBoolean()
  fun setBoolean(key: String, value: Boolean) { values[key] = value.toString() }

  @JvmStatic fun syncAndFlush() { Files.write(file, values.flatMap { listOf(it.key, it.value) }) }
}

// Stand-in for the IDE host: the host's home, config, system, log and temp directories (system properties set by the launcher)
package com.intellij.openapi.application

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object PathManager {
  private fun dir(property: String, default: () -> String): String = System.getProperty(property) ?: default()

  @JvmStatic fun getHomePath(): String = getHomePath(true)
  /**
   * insideIde is ignored, and without idea.home.path the home is a stubs folder under the working
   * directory, unlike IntelliJ, which finds its own installation.
   */
  @JvmStatic fun getHomePath(insideIde: Boolean): String = dir("idea.home.path") { File("stubs").absolutePath }
  @JvmStatic fun getBinDir(): Path = Path.of(getHomePath(), "bin")
  @JvmStatic fun findBinFile(name: String): Path? = getBinDir().resolve(name).takeIf { Files.exists(it) }
  @JvmStatic fun getConfigPath(): String = dir("idea.config.path") { "${getHomePath()}/../target/idea/config" }
  @JvmStatic fun getConfigDir(): Path = Path.of(getConfigPath()).also { Files.createDirectories(it) }
  @JvmStatic fun getSystemPath(): String = dir("idea.system.path") { "${getHomePath()}/../target/idea/system" }
  @JvmStatic fun getSystemDir(): Path = Path.of(getSystemPath()).also { Files.createDirectories(it) }
  @JvmStatic fun getLogPath(): String = dir("idea.log.path") { "${getSystemPath()}/log" }
  @JvmStatic fun getTempDir(): Path = getSystemDir().resolve("tmp").also { Files.createDirectories(it) }
}

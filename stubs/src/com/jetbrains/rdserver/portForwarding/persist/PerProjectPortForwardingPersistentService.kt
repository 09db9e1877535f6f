// Stand-in for the IDE host: a project's forwarded ports, kept in a text file of its own under the config dir
package com.jetbrains.rdserver.portForwarding.persist

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import java.nio.file.Files
import java.nio.file.Path

class PerProjectPortForwardingPersistentService private constructor(project: Project) {
  // one line per port: "<kind> <target port> <name>"
  val file: Path = PathManager.getConfigDir().resolve("portForwarding")
    .resolve("${project.name}.${Integer.toHexString(project.basePath.hashCode())}.ports")

  @Synchronized
  fun persistPort(port: ForwardedPort) = write(lines().filterNot { it.startsWith(key(port)) } + "${key(port)}${port.presentation.name ?: ""}")

  @Synchronized
  fun deletePersistedPort(port: ForwardedPort) = write(lines().filterNot { it.startsWith(key(port)) })

  private fun key(port: ForwardedPort): String = when (port.configuration) {
    is PortConfiguration.PerClientTcpDirectForwarding -> "direct"
    is PortConfiguration.PerClientTcpReversedForwarding -> "reversed"
    is PortConfiguration.UrlExposure -> "exposed"
  } + " ${port.targetPortNumber} "

  private fun lines(): List<String> = if (Files.exists(file)) Files.readAllLines(file) else emptyList()

  private fun write(lines: List<String>) {
    Files.createDirectories(file.parent)
    Files.write(file, lines)
  }

  companion object {
    private val KEY = Key.create<PerProjectPortForwardingPersistentService>("PerProjectPortForwardingPersistentService")

    fun getInstance(project: Project): PerProjectPortForwardingPersistentService = synchronized(project) {
      project.getUserData(KEY) ?: PerProjectPortForwardingPersistentService(project).also { project.putUserData(KEY, it) }
    }
  }
}

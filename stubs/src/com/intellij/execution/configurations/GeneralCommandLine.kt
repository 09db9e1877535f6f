// Stand-in for the IDE host: a child process command line; every CommandLineEnvCustomizer extension edits the child's environment
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.CommandLineEnvCustomizer
import java.io.IOException

open class GeneralCommandLine(val command: List<String>) {
  /** Variables set on top of the parent's environment. */
  val environment: MutableMap<String, String> = LinkedHashMap()

  fun createProcess(): Process {
    val env = HashMap(System.getenv()).apply { putAll(environment) }
    CommandLineEnvCustomizer.EP_NAME.forEachExtensionSafe { it.customizeEnv(this, env) }
    val builder = ProcessBuilder(command)
    builder.environment().run { clear(); putAll(env) }
    return try { builder.start() } catch (e: IOException) { throw ExecutionException(e.message, e) }
  }

  override fun toString() = command.joinToString(" ")
}

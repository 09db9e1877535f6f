/*
 * Reads the machine's node name and the current user name by running short Unix commands. execCmd
 * runs a command with a 3-second timeout and turns launch failures and timeouts into
 * IllegalStateException. The two public functions also reject non-zero exit codes and return
 * trimmed stdout.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil

private fun execCmd(cmd: List<String>): ProcessOutput {
  // Throws before any process is started, so Windows callers get an IllegalStateException instead
  // of a failed uname or whoami launch.
  check(!SystemInfo.isWindows) { "Running on Windows" }
  try {
    val commandLine = GeneralCommandLine(cmd)

    val timeoutMs = 3000
    val output = ExecUtil.execAndGetOutput(commandLine, timeoutMs)

    // A run that times out is rejected even if it wrote partial output.
    check(!output.isTimeout) {
      "'$commandLine' execution timed out in $timeoutMs ms"
    }
    return output
  }
  catch (e: ExecutionException) {
    throw IllegalStateException("Exception while executing cmd: '${StringUtil.join(cmd," ")}', error: ${e.message}")
  }
}

@Suppress("unused")
fun getSshHostAddress(): String {
  val cmdOutput = execCmd(listOf("uname", "-n"))
  check (cmdOutput.exitCode == 0) {
    "Failed to get hostname. Stderr: '${cmdOutput.stderr}'"
  }
  // Trimming removes the trailing newline that uname prints after the name.
  return cmdOutput.stdout.trim()
}

@Suppress("unused")
fun getUserName(): String {
  val cmdOutput = execCmd(listOf("whoami"))
  check (cmdOutput.exitCode == 0) {
    "Failed to get username. Stderr: '${cmdOutput.stderr}'"
  }
  return cmdOutput.stdout.trim()
}

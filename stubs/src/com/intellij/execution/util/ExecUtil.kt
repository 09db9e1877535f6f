// Stand-in for the IDE host: runs a command line and collects its output within a timeout
package com.intellij.execution.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object ExecUtil {
  fun execAndGetOutput(commandLine: GeneralCommandLine, timeoutMs: Int): ProcessOutput {
    val process = commandLine.createProcess()
    process.outputStream.close()
    val stdout = CompletableFuture.supplyAsync { process.inputStream.readAllBytes().decodeToString() }
    val stderr = CompletableFuture.supplyAsync { process.errorStream.readAllBytes().decodeToString() }
    if (!process.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) {
      process.destroyForcibly().waitFor()
      return ProcessOutput(stdout.join(), stderr.join(), -1, true)
    }
    return ProcessOutput(stdout.join(), stderr.join(), process.exitValue(), false)
  }
}

// Stand-in for the IDE host: the launcher's entry point. Hands the command line to a running host with the same system dir,
// or becomes the host: honours the clean-config marker, loads plugin.xml, runs the starter's premain and start, and keeps running until Application.exit.
package com.intellij.idea

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.CustomConfigMigrationOption
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.system.exitProcess

object Main {
  private val portFile get() = PathManager.getSystemDir().resolve(".host-port")

  @JvmStatic
  fun main(args: Array<String>) {
    // With no arguments this stub prints a usage line and exits with 1, whereas the platform's
    // Main starts the IDE normally.
    if (args.isEmpty()) {
      System.err.println("Usage: remote-dev-server.sh COMMAND [ARGS]")
      exitProcess(1)
    }
    handOver(args.toList())?.let { result ->
      result.message?.let { println(it) }
      exitProcess(result.exitCode)
    }
    System.setOut(CapturingPrintStream(System.out))
    CustomConfigMigrationOption.applyMarker()
    val app = ApplicationImpl.init()
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    Files.writeString(portFile, server.localPort.toString())
    app.exitHook = { restart ->
      runCatching { server.close(); Files.deleteIfExists(portFile) }
      if (restart) relaunch()
      exitProcess(0)
    }
    thread(isDaemon = true, name = "external command line") { serve(server) }

    val starter = ApplicationStarter.findStarter(args[0])
    if (starter == null) {
      System.err.println("Unknown command: ${args[0]}")
      exitProcess(1)
    }
    starter.premain(args.toList())
    runBlocking {
      if (starter is ModernApplicationStarter) starter.start(args.toList()) else starter.main(args.toList())
    }
    while (true) Thread.sleep(Long.MAX_VALUE)
  }

  /** Sends the command line to a running host; null when none runs. */
  private fun handOver(args: List<String>): CliResult? {
    val port = runCatching { Files.readString(portFile).trim().toInt() }.getOrNull() ?: return null
    val socket = runCatching { Socket(InetAddress.getLoopbackAddress(), port) }.getOrNull() ?: return null
    socket.use {
      val out = DataOutputStream(it.getOutputStream())
      writeString(out, System.getProperty("user.dir"))
      out.writeInt(args.size)
      args.forEach { arg -> writeString(out, arg) }
      out.flush()
      val input = DataInputStream(it.getInputStream())
      val exitCode = input.readInt()
      return CliResult(exitCode, if (input.readBoolean()) readString(input) else null)
    }
  }

  private fun serve(server: ServerSocket) {
    while (!server.isClosed) {
      val socket = runCatching { server.accept() }.getOrNull() ?: return
      thread(isDaemon = true) {
        socket.use {
          val input = DataInputStream(it.getInputStream())
          val cwd = readString(input)
          val args = List(input.readInt()) { readString(input) }
          val printed = ByteArrayOutputStream()
          CapturingPrintStream.capture.set(PrintStream(printed, true))
          val result = try { processExternalCommandLine(args, cwd) }
          catch (t: Throwable) {
            Logger.getInstance(Main::class.java).error("External command line failed", t)
            CliResult(1, t.toString())
          }
          finally { CapturingPrintStream.capture.remove() }
          val message = (printed.toString() + (result.message ?: "")).ifEmpty { null }
          val out = DataOutputStream(it.getOutputStream())
          out.writeInt(result.exitCode)
          out.writeBoolean(message != null)
          message?.let { m -> writeString(out, m) }
          out.flush()
        }
      }
    }
  }

  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val starter = args.firstOrNull()?.let { ApplicationStarter.findStarter(it) }
    if (starter == null || !starter.canProcessExternalCommandLine()) {
      return CliResult(1, "The running host cannot process: ${args.joinToString(" ")}")
    }
    return runBlocking { starter.processExternalCommandLine(args, currentDirectory) } ?: CliResult.OK
  }

  private fun relaunch() {
    val info = ProcessHandle.current().info()
    val command = listOf(info.command().get()) + info.arguments().get()
    ProcessBuilder(command).inheritIO().start()
  }

  /** Sends what a handed-over command prints on the serving thread back to the caller's shell. */
  private class CapturingPrintStream(private val original: PrintStream) : PrintStream(original, true) {
    override fun write(b: Int) = (capture.get() ?: original).write(b)
    override fun write(buf: ByteArray, off: Int, len: Int) = (capture.get() ?: original).write(buf, off, len)
    override fun flush() = (capture.get() ?: original).flush()
    companion object { val capture = ThreadLocal<PrintStream?>() }
  }

  private fun writeString(out: DataOutputStream, s: String) {
    val bytes = s.toByteArray()
    out.writeInt(bytes.size)
    out.write(bytes)
  }

  private fun readString(input: DataInputStream): String = String(input.readNBytes(input.readInt()))
}

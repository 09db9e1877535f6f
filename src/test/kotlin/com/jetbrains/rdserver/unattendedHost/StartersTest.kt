/*
 * Tests the command-line starters that the unattended host registers. Each starter is found by id
 * through ApplicationStarter. It is run either through start, with System.out captured, or through
 * processExternalCommandLine, whose CliResult carries an exit code and a message. The host is
 * booted once for the class, projects are opened under HostFixture.root, and log checks read
 * idea.log from the log path. The help test instead launches a separate JVM from the current
 * classpath with its own config, system and log directories.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

class StartersTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun boot() {
      HostFixture.boot()
    }
  }

  /**
   * The cast fails the test if the id has no starter or its starter is not a
   * ModernApplicationStarter.
   */
  private fun starter(id: String) = ApplicationStarter.findStarter(id) as ModernApplicationStarter

  /**
   * The first argument picks the starter, and the full list, id included, is passed to it; !!
   * fails on a null result.
   */
  private fun cli(vararg args: String): CliResult = runBlocking { starter(args[0]).processExternalCommandLine(args.toList(), null)!! }

  /**
   * Swaps System.out for an autoflushing buffer while action runs and restores it in finally, even
   * if action throws. Returns the result with everything printed.
   */
  private fun <T> stdout(action: () -> T): Pair<T, String> {
    val saved = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
      return action() to buffer.toString()
    }
    finally {
      System.setOut(saved)
    }
  }

  /**
   * Prepends the id to the arguments and keeps only the printed output.
   */
  private fun start(id: String, vararg args: String): String = stdout { runBlocking { starter(id).start(listOf(id) + args) } }.second

  /**
   * Reads the whole log on each call, so a check sees every line written so far in this run.
   */
  private fun log() = File(PathManager.getLogPath(), "idea.log").readText()

  @Test
  fun `run opens the project, enters unattended mode and prints the links, legacy id warns`() {
    val dir = HostFixture.root.resolve("runProject")
    // Uses the legacy id cwmHost with an explicit ssh link host and user.
    val out = start("cwmHost", dir.toString(), "--ssh-link-host", "example.org", "--ssh-link-user", "me")
    assertTrue(ProjectManager.getInstance().openProjects.any { it.basePath == dir.toString() })
    // The join link must carry a numeric port and a jt fragment.
    assertTrue(Regex("Join link: tcp://127\\.0\\.0\\.1:\\d+#jt=").containsMatchIn(out), out)
    // The link port defaults to 22 when only host and user are given.
    assertTrue(out.contains("Gateway link: jetbrains-gateway://connect#type=ssh&deploy=false&host=example.org&port=22&user=me"), out)
    assertFalse(out.contains("Link help"), out)
    assertTrue(log().contains("Command cwmHost is deprecated. Use remoteDevHost instead"))

    // A non-numeric --ssh-link-port prints an error and leaves the gateway link out.
    val badPort = start("remoteDevHost", dir.toString(), "--ssh-link-port", "x")
    assertTrue(badPort.contains("Invalid ssh port for the gateway link"), badPort)
    assertFalse(badPort.contains("Gateway link:"), badPort)
  }

  @Test
  fun `run --help prints help and exits 3`() {
    val dirs = Files.createTempDirectory("help-host")
    // Runs --help in a fresh JVM with the same classpath and private directories; stderr is merged
    // into stdout, and the exit code must be 3.
    val process = ProcessBuilder(ProcessHandle.current().info().command().get(), "-Djava.awt.headless=true",
                                 "-Didea.home.path=${PathManager.getHomePath()}", "-Didea.config.path=$dirs/config",
                                 "-Didea.system.path=$dirs/system", "-Didea.log.path=$dirs/log", "-Didea.remote.dev.host=true",
                                 "-cp", System.getProperty("java.class.path"), "com.intellij.idea.Main", "remoteDevHost", "--help")
      .redirectErrorStream(true).start()
    val out = process.inputStream.bufferedReader().readText()
    assertEquals(3, process.waitFor(), out)
    assertTrue(out.contains("usage: bin/remote-dev-server.sh run <path/to/proj>") && out.contains("--ssh-link-port"), out)
  }

  @Test
  fun `status prints and writes the json, -h exits 3, legacy id warns`() {
    val dir = HostFixture.root.resolve("statusProject")
    // Opens a project first, so status has a projectPath to report.
    start("remoteDevHost", dir.toString())
    val file = HostFixture.root.resolve("out/status.json")
    val status = cli("remoteDevStatus", "-w", file.toString())
    assertEquals(0, status.exitCode)
    // The message is a STATUS: header, a newline, then JSON that contains the project path.
    assertTrue(status.message!!.startsWith("STATUS:\n{") && status.message!!.contains("\"projectPath\": \"$dir\""), status.message)
    // The file holds exactly the JSON, without the header.
    assertEquals(status.message!!.removePrefix("STATUS:\n"), Files.readString(file))
    // The status file is readable and writable by its owner only.
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))

    // -h on the legacy status id returns 3 in this process and logs the deprecation warning.
    assertEquals(3, cli("cwmHostStatus", "-h").exitCode)
    assertTrue(log().contains("Command cwmHostStatus is deprecated. Use remoteDevStatus instead"))
  }

  @Test
  fun `help shows the options of run, status and invalidate-caches, and rejects the rest`() {
    // Each command is paired with a string its help must print; the help goes to stdout, so it is
    // captured.
    for ((command, option) in listOf("remoteDevHost" to "--ssh-link-host", "remoteDevStatus" to "--writeJson", "invalidateCaches" to "usage:")) {
      val (result, out) = stdout { cli("remoteDevShowHelp", command) }
      assertEquals(0, result.exitCode)
      assertTrue(out.contains(option), out)
    }
    // No command, or an unknown one, returns 1 with a localized message.
    val none = cli("remoteDevShowHelp")
    assertEquals(1, none.exitCode)
    assertEquals(CodeWithMeUnattendedHostBundle.message("cmd.message.specify.command.to.show.help"), none.message)
    val bogus = cli("remoteDevShowHelp", "bogus")
    assertEquals(1, bogus.exitCode)
    assertEquals(CodeWithMeUnattendedHostBundle.message("cmd.message.unknown.command.to.show.help", "bogus"), bogus.message)
  }

  @Test
  fun `invalidate-caches clears the plain caches and writes the clean-config marker`() {
    val system = File(PathManager.getSystemPath())
    // Writes one file under each of caches, index and shared-index.
    listOf("caches/a", "index/b", "shared-index/c").forEach { File(system, it).apply { parentFile.mkdirs() }.writeText("x") }
    assertEquals(0, cli("invalidateCaches").exitCode)
    // caches and index are deleted whole, while shared-index survives.
    assertFalse(File(system, "caches").exists() || File(system, "index").exists())
    assertTrue(File(system, "shared-index/c").exists())
    assertTrue(File(PathManager.getConfigPath(), "migrate.config").exists())
  }

  @Test
  fun `show dialog rejects an unknown dialog and shows settings`() {
    val bogus = cli("remoteDevShowDialog", "bogus")
    assertEquals(1, bogus.exitCode)
    assertEquals(CodeWithMeUnattendedHostBundle.message("dialog.message.unknown.argument.for.showdialog.command", "bogus"), bogus.message)
    // The error dialog's title and message appear in the log.
    assertTrue(log().contains("Error dialog 'Error': ${bogus.message}"))
    assertEquals(0, cli("remoteDevShowDialog", "settings").exitCode)
    // The log line names the project as Default and the Plugins settings page.
    assertTrue(log().contains("Settings dialog for 'Default': Settings[Plugins]"))
  }

  @Test
  fun `remoteDevServer strips the remote-dev options and delegates`() {
    val file = HostFixture.root.resolve("universal.json")
    // remoteDevServer removes its remote-dev options and hands the rest, starting with
    // remoteDevStatus, to that starter; the -w file shows that status ran.
    val result = cli("remoteDevServer", "--listenOn", "127.0.0.1", "remoteDevStatus", "--port=5990", "-w", file.toString())
    assertEquals(0, result.exitCode, result.message)
    assertTrue(result.message!!.startsWith("STATUS:") && Files.exists(file))
  }
}

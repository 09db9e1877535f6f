/*
 * Checks the extension-point registrations and platform hooks that the unattended host
 * contributes, with HostFixture.boot bringing the host up once for the class. Each test looks up
 * an extension through its EP_NAME, or calls a host helper. It compares the answers for a
 * controller session against those for a guest session, or against this machine's environment.
 * Sessions a test creates are ended by terminating their lifetimes before it returns. Tests that
 * run shell commands need sh, uname and whoami on the host.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.idea.Main
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vcs.VcsEnvCustomizer
import com.intellij.remoteDev.util.RemoteDevPaths
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.util.net.ssl.InitialUntrustedCertificateStrategyProvider
import com.intellij.util.net.ssl.UntrustedCertificateStrategy
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rdserver.actions.BackendDelegatingActionIdsProvider
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.debugger.ToolWindowContentExtractorEx
import com.jetbrains.rdserver.startup.RdServerPort
import com.jetbrains.rdserver.startup.SecureClientData
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.io.path.writeText

class RegistrationsTest {
  companion object {
    @BeforeAll @JvmStatic fun boot() {
      HostFixture.boot()
    }
  }

  /**
   * Runs the command with the extra environment variables and a 10_000 timeout, returning the
   * captured output.
   */
  private fun exec(vararg command: String, env: Map<String, String> = emptyMap()) =
    ExecUtil.execAndGetOutput(GeneralCommandLine(command.toList()).apply { environment.putAll(env) }, 10_000)

  @Test
  fun `a child process gets BROWSER pointing at the script, which runs the launcher's openUrlOnClient`() {
    val script = PathManager.getTempDir().resolve("remote-dev-browser.sh")
    // A child process started by the host sees BROWSER as the script path, then a colon, then the
    // value it was given.
    assertEquals("$script:firefox", exec("sh", "-c", "printf %s \"\$BROWSER\"", env = mapOf("BROWSER" to "firefox")).stdout)
    assertTrue(Files.isExecutable(script))
    val envs = mutableMapOf<String, String>()
    // VCS executables get BROWSER through the env customizers; envs starts empty, so the value is
    // the script path alone.
    VcsEnvCustomizer.EP_NAME.extensionList.forEach { it.customizeCommandAndEnvironment(null, envs, VcsEnvCustomizer.VcsExecutableContext("git")) }
    assertEquals(script.toString(), envs["BROWSER"])

    // A java that prints its arguments shows what the launcher would run
    val jdk = Files.createDirectories(HostFixture.root.resolve("jdk/bin")).parent
    // A fake java that prints each argument on its own line, so the launcher's command line shows
    // up in stdout instead of starting a JVM.
    jdk.resolve("bin/java").apply { writeText("#!/bin/sh\nprintf '%s\\n' \"\$@\"\n") }.toFile().setExecutable(true)
    // ${BROWSER%%:*} drops everything from the first colon onward, leaving the script path, which
    // is run with one URL.
    val run = exec("sh", "-c", "\"\${BROWSER%%:*}\" http://localhost:1/", env = mapOf("JAVA_HOME" to jdk.toString()))
    // Only the arguments after the main class name are kept, with blank lines dropped.
    val args = run.stdout.lines().dropWhile { it != Main::class.java.name }.drop(1).filter { it.isNotEmpty() }
    assertEquals(listOf("openUrlOnClient", "http://localhost:1/"), args)
    // Running the same command in this process gives exit code 1.
    assertEquals(1, Main.processExternalCommandLine(args, null).exitCode)
  }

  @Test
  fun `untrusted certificates are rejected with the instructions unless a controller is connected`() {
    val provider = InitialUntrustedCertificateStrategyProvider.EP_NAME.extensionList.single()
    val guest = HostFixture.addClient(controller = false)
    // With only a guest connected, the strategy rejects and its reason starts with this fixed
    // text.
    assertEquals(UntrustedCertificateStrategy.REJECT, provider.strategy.strategy)
    assertTrue(provider.strategy.reason.startsWith("Controller is not connected. Certificate check is rejected."))
    val controller = HostFixture.addClient(controller = true)
    // The same provider answers differently once a controller connects, so its strategy is worked
    // out on each read.
    assertEquals(UntrustedCertificateStrategy.ASK_USER, provider.strategy.strategy)
    listOf(guest, controller).forEach { it.lifetime.terminate() }
  }

  @Test
  fun `the controller gets the delegated action ids with their access requirements, a guest none`() {
    val provider = BackendDelegatingActionIdsProvider.EP_NAME.extensionList.single()
    val controller = HostFixture.addClient(controller = true)
    val guest = HostFixture.addClient(controller = false)
    assertTrue("ExtractMethod" in provider.getActionIds(controller))
    // Requirements differ by action: ExtractMethod needs full file access, Back only read-only
    // access, and Coverage full run access.
    assertEquals(AccessRequirements.of(FileAccessLevel.FullAccess), provider.getAccessRequirements("ExtractMethod", controller))
    assertEquals(AccessRequirements.of(FileAccessLevel.Readonly), provider.getAccessRequirements("Back", controller))
    assertEquals(AccessRequirements.of(RunAccessLevel.FullAccess), provider.getAccessRequirements("Coverage", controller))
    assertTrue("EditCustomVmOptions" in provider.getDuplicatedActionIds(controller))
    assertTrue(provider.isWhiteListed("EditCustomVmOptions", controller))
    assertFalse(provider.isWhiteListed("About", controller))
    // FindInPath is whitelisted only while this system property is false; the test sets it both
    // ways.
    System.setProperty("find.in.files.split.actions", "false")
    assertTrue(provider.isWhiteListed("FindInPath", controller))
    System.setProperty("find.in.files.split.actions", "true")
    assertFalse(provider.isWhiteListed("FindInPath", controller))

    // A guest gets no ids, no duplicated ids, no whitelisted actions and null requirements.
    assertEquals(emptySet<String>(), provider.getActionIds(guest))
    assertTrue(provider.getDuplicatedActionIds(guest).isEmpty())
    assertFalse(provider.isWhiteListed("ExtractMethod", guest))
    assertNull(provider.getAccessRequirements("ExtractMethod", guest))
    listOf(guest, controller).forEach { it.lifetime.terminate() }
  }

  @Test
  fun `extractors answer per tool window and session`() {
    val project = HostFixture.openProject("extractors")
    val controller = ClientSessionsManager.projectSession(HostFixture.addClient(controller = true), project)
    val guest = ClientSessionsManager.projectSession(HostFixture.addClient(controller = false), project)
    // Collects the mode of every extractor that applies to the tool window id and session; an
    // empty list means none applies.
    fun mode(id: String, session: com.intellij.openapi.client.ClientProjectSession) =
      ToolWindowViewModelExtractor.EP_NAME.extensionList.filter { it.isApplicable(id, session) }.map { it.getMode() }
    // Git is stolen and Plots instanced for the controller, Project is not extracted, and nothing
    // applies to a guest.
    assertEquals(listOf(ToolWindowExtractorMode.PROJECTOR_STEALING), mode("Git", controller))
    assertEquals(listOf(ToolWindowExtractorMode.PROJECTOR_INSTANCING), mode("Plots", controller))
    assertEquals(emptyList<ToolWindowExtractorMode>(), mode("Project", controller))
    assertEquals(emptyList<ToolWindowExtractorMode>(), mode("Git", guest))

    val extractor = ToolWindowContentExtractorEx.EP_NAME.extensionList.single()
    // The content extractor matches by content name, and only for the controller.
    assertTrue(extractor.isApplicable(Content("Run"), controller))
    assertFalse(extractor.isApplicable(Content("Console"), controller))
    assertFalse(extractor.isApplicable(Content("Run"), guest))
    // These are project sessions, so the app sessions behind them are the ones terminated.
    listOf(guest, controller).forEach { it.appSession.lifetime.terminate() }
  }

  @Test
  fun `a project opened in unattended mode is attached, one opened outside it is not`() {
    val manager = UnattendedModeManagerImpl.getInstance()
    // Enters unattended mode with no project argument before the controller joins.
    manager.initUnattendedMode(null, RdServerPort.Specific(0))
    val controller = HostFixture.addClient(controller = true)
    Registry.get("remotedev.allow.cwm.guests").setValue("true")
    // The controller gives every project added to its openProjects an acceptGuest handler that
    // always grants, so a Declined answer must come from the host.
    controller.rdProtocol.codeWithMeUnattendedHostControlModel.session.value!!.openProjects.advise(controller.lifetime) {
      if (it is IViewableList.Event.Add) it.newValue.acceptGuest.set { _, _ -> RdTask.fromResult(true) }
    }
    // Opens a project by name and asks the connection manager whether a guest may join it,
    // blocking up to ten seconds for the answer.
    fun guestJoining(name: String) = manager.connectionManager.shouldAcceptGuest(HostFixture.openProject(name), SecureClientData("guest", ClientId("guest"), "fp", null))
      .get(10, TimeUnit.SECONDS)
    assertEquals(ClientAcceptState.Accepted, guestJoining("attached"))
    manager.exitUnattendedMode()
    // After exitUnattendedMode, a newly opened project is declined even though the controller's
    // handler would still grant.
    assertEquals(ClientAcceptState.Declined, guestJoining("outside"))
    controller.lifetime.terminate()
  }

  @Test
  fun `checkPath links the install dir once and finds the link the next time`() {
    val home = Path.of(PathManager.getHomePath(true))
    // The first call is expected to create the link and the second to find it.
    CustomInstallPathHelper.checkPath()
    CustomInstallPathHelper.checkPath()
    val links = Files.list(RemoteDevPaths.getUserProvidedDistDir()).use { it.toList() }
    // Exactly one entry in the user-provided dist dir, linking to the home path.
    assertEquals(listOf(home), links.map { Files.readSymbolicLink(it) })
    val log = File(PathManager.getLogPath(), "idea.log").readText()
    // The log text is matched exactly as the second call writes it.
    assertTrue("Link to the IDE is already exists" in log)
    assertFalse("An error occurred while checking install path" in log)
  }

  @Test
  fun `the UI diagnostics see the backend unresponsive while the EDT is frozen`() {
    val diagnostics = UnattendedHostUiDiagnosticsService.getInstance()
    assertFalse(diagnostics.isBackendUnresponsive)
    val frozen = CountDownLatch(1)
    // Blocks the EDT on the latch for up to ten seconds, longer than the wait in becomes.
    SwingUtilities.invokeLater { frozen.await(10, TimeUnit.SECONDS) }
    fun becomes(unresponsive: Boolean) {
      // Polls up to the given timeout until the flag reaches the expected value, then asserts it.
      HostFixture.waitUntil(5_000) { diagnostics.isBackendUnresponsive == unresponsive }
      assertEquals(unresponsive, diagnostics.isBackendUnresponsive)
    }
    becomes(true)
    // Releasing the latch frees the EDT, and the flag must return to false.
    frozen.countDown()
    becomes(false)
  }

  @Test
  fun `ssh host address and user name are this machine's`() {
    // uname -n gives the node name and whoami the current user; the helpers must return the same
    // strings.
    val uname = ProcessBuilder("uname", "-n").start().inputStream.readAllBytes().decodeToString().trim()
    val whoami = ProcessBuilder("whoami").start().inputStream.readAllBytes().decodeToString().trim()
    assertEquals(uname, getSshHostAddress())
    assertEquals(whoami, getUserName())
  }
}

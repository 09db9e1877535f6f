/*
 * Drives the unattended host's connection listener over real sockets, with every test sharing one
 * host and running in a fixed order. The setup stores a salted password hash before the token
 * service exists and starts listening. The tests then connect clients that speak the line-based
 * handshake and check token and password admission, the controller session, opening URLs through
 * port forwarding, guest approval and the exit notice.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.HostFixture.waitUntil
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.util.application
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rdserver.startup.RdServerPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedHostTokenService
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.io.Closeable
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CompletableFuture

/**
 * Order matters: the tests share the host started in start(), and the last one exits the
 * application.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConnectionTest {
  companion object {
    private const val PASSWORD = "s3cret"
    private lateinit var address: Pair<InetAddress, Int>
    private lateinit var project: Project

    private fun sha256(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").apply { parts.forEach(::update) }.digest()

    @BeforeAll @JvmStatic fun start() {
      HostFixture.boot()
      // What CWM_HOST_PASSWORD leaves behind: config/cwm-passwd holding the salted hash, read when the token service starts
      check(application.getServiceIfCreated(UnattendedHostTokenService::class.java) == null)
      // The stored hash is SHA-256 over the salt followed by the password bytes; both are written
      // into the JSON as lists of signed byte values.
      val salt = ByteArray(16) { it.toByte() }
      Files.createDirectories(PathManager.getConfigDir())
      Files.writeString(PathManager.getConfigDir().resolve("cwm-passwd"),
                        """{"version":1,"hash":${sha256(salt, PASSWORD.toByteArray()).toList()},"salt":${salt.toList()}}""")
      project = HostFixture.openProject()
      // The real listening address is taken from the result, and every Client connects to it.
      address = UnattendedModeManagerImpl.getInstance().initUnattendedMode(null, RdServerPort.Specific(0)).address
    }
  }

  /** A client speaking the listener's handshake; answers a password challenge with [password] (empty when null). */
  private class Client(val id: String, token: String?, password: String? = null, kind: String = "controller") : Closeable {
    /**
     * The timeout makes a read that gets no line throw instead of hanging the test.
     */
    val socket = Socket(address.first, address.second).apply { soTimeout = 10_000 }
    val reader = socket.getInputStream().bufferedReader()
    /**
     * Autoflush sends each println at once, which the line-by-line handshake needs; a null token
     * is sent as an empty jt value.
     */
    val writer = PrintWriter(socket.getOutputStream().writer(), true)
    val state: String

    init {
      writer.println("jt=${token.orEmpty()}&p=IU name=user-$id id=$id fp=fp-$id kind=$kind project=${project.name}")
      var line = reader.readLine()
      // The host answers the handshake line either with a password challenge or directly with the
      // final state.
      if (line.startsWith("Password ")) {
        // The challenge carries two Base64 values. The answer is Base64 of SHA-256(tokenSalt +
        // SHA-256(base + password)), whose inner digest has the same form as the stored hash, with
        // base in place of the salt. A null password sends an empty line.
        val (base, tokenSalt) = line.split(' ').drop(1).map { Base64.getDecoder().decode(it) }
        writer.println(password?.let { Base64.getEncoder().encodeToString(sha256(tokenSalt, sha256(base, it.toByteArray()))) }.orEmpty())
        line = reader.readLine()
      }
      // The state is the first line that is not a challenge, such as Accepted or Declined.
      state = line
    }

    /** The next line the host sends that starts with [word]. */
    fun read(word: String): String = generateSequence { reader.readLine() }.first { it.startsWith("$word ") }

    override fun close() = socket.close()
  }

  private fun controller() = getControllerSessionOrNull(application)

  /**
   * Runs the openUrlOnClient starter as a command line would; the !! fails the test if no result
   * comes back.
   */
  private fun openUrlOnClient(url: String): CliResult = runBlocking {
    (ApplicationStarter.findStarter("openUrlOnClient") as ModernApplicationStarter).processExternalCommandLine(listOf("openUrlOnClient", url), null)!!
  }

  @Test @Order(1)
  fun `the single-use token admits one controller, a reused or wrong token is declined`() {
    UnattendedHostTokenService.getInstance().setLocalTestToken("T")
    Client("a", "T").use { first ->
      assertEquals("Accepted", first.state)
      // The same token is declined while the controller it admitted is still connected.
      Client("b", "T").use { assertEquals("Declined", it.state) }
      Client("c", "wrong").use { assertEquals("Declined", it.state) }
    }
  }

  @Test @Order(2)
  fun `a client without a token gets the password challenge and is accepted only with the right password`() {
    Client("p1", null, "wrong").use { assertEquals("Declined", it.state) }
    // With no password, the challenge gets an empty answer.
    Client("p2", null).use { assertEquals("Declined", it.state) }
    Client("p3", null, PASSWORD).use {
      assertEquals("Accepted", it.state)
      assertTrue(UnattendedModeManagerImpl.getInstance().wasClientJoinedViaPassword(ClientId("p3")))
    }
  }

  @Test @Order(3)
  fun `an accepted controller is a session until its socket closes`() {
    // Earlier sessions end only some time after their sockets close, so the test waits for that.
    waitUntil { controller() == null }
    Client("s", null, PASSWORD).use {
      waitUntil { controller() != null }
      val session = controller()!!
      // The session takes its name from the handshake's name field.
      assertEquals("user-s", session.name)
      assertEquals(listOf(project), session.projectSessions.map { it.project })
      assertNotNull(session.rdProtocol.codeWithMeDiagnosticsModel.serverStatus.value)
      val status = UnattendedStatusUtil.getStatus().perProject.single()
      assertTrue(status.isOwnerOrControllerAlive)
      assertTrue("user-s" in status.connectedUsers)
    }
    waitUntil { controller() == null }
  }

  @Test @Order(4)
  fun `openUrlOnClient needs a connected controller and forwards the url's port to it`() {
    waitUntil { controller() == null }
    // A real loopback listener gives the URL a port that is open on the host.
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
      val url = "http://127.0.0.1:${server.localPort}/"
      val missing = openUrlOnClient(url)
      assertEquals(1, missing.exitCode)
      assertEquals(CodeWithMeUnattendedHostBundle.message("open.link.command.error.controller.not.connected"), missing.message)
      Client("u", null, PASSWORD).use {
        waitUntil { controller() != null }
        assertEquals(0, openUrlOnClient("${url}x?q=1").exitCode)
        val forwarded = PerClientPortForwardingManager.getInstance(controller()!!).getPorts(server.localPort).single()
        val clientPort = ((forwarded.configuration as PortConfiguration.PerClientTcpDirectForwarding).serverSocketPortState as ServerSocketPortState.Assigned).port
        assertEquals("OpenUrl http://127.0.0.1:$clientPort/x?q=1", it.read("OpenUrl"))
        // a name the host cannot resolve is no host-local address: the url goes unchanged
        assertEquals(0, openUrlOnClient("https://unresolvable.invalid/").exitCode)
        assertEquals("OpenUrl https://unresolvable.invalid/", it.read("OpenUrl"))
        // A file URL is refused with exit code 1.
        assertEquals(1, openUrlOnClient("file:///etc/passwd").exitCode)
      }
    }
  }

  @Test @Order(5)
  fun `a guest is put to the controller, whose answer admits or declines it`() {
    waitUntil { controller() == null }
    Registry.get("remotedev.allow.cwm.guests").setValue("true")
    Client("o", null, PASSWORD).use { owner ->
      waitUntil { controller() != null }
      for ((guest, answer, state) in listOf(Triple("g1", "yes", "Accepted"), Triple("g2", "no", "Declined"))) {
        // The guest connects on another thread because its constructor blocks until the owner
        // answers.
        val joining = CompletableFuture.supplyAsync { Client(guest, null, kind = "guest") }
        // The owner is asked with the guest's name and a six-digit number, and it replies yes or
        // no on the same line protocol.
        assertTrue(Regex("AcceptGuest user-$guest \\d{6}").matches(owner.read("AcceptGuest")))
        owner.writer.println("AcceptGuest $answer")
        joining.get().use { assertEquals(state, it.state) }
      }
    }
  }

  @Test @Order(6)
  fun `the host's exit tells the connected controller EXIT`() {
    waitUntil { controller() == null }
    Client("x", null, PASSWORD).use {
      waitUntil { controller() != null }
      application.exit()
      // The exit hook recorded false, an exit without restart; the process stays up, so the socket
      // can still be read.
      assertEquals(listOf(false), HostFixture.exits)
      assertEquals("HostClose EXIT", it.reader.readLine())
    }
  }
}

// Stand-in for the IDE host: the direct (tcp) listener that admits controllers and guests, with its port choice and connection manager
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.codeWithMe.model.CodeWithMeUnattendedHostControlModel
import com.jetbrains.codeWithMe.model.codeWithMeDiagnosticsModel
import com.jetbrains.codeWithMe.model.codeWithMeUnattendedHostControlModel
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rdserver.connection.ClientAcceptState
import java.io.PrintWriter
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

sealed class RdServerPort {
  internal abstract fun bind(address: InetAddress): ServerSocket

  class Specific(val port: Int) : RdServerPort() {
    override fun bind(address: InetAddress) = ServerSocket(port, 50, address)
  }

  open class FirstAvailable(val ports: IntRange) : RdServerPort() {
    override fun bind(address: InetAddress): ServerSocket =
      ports.firstNotNullOfOrNull { runCatching { ServerSocket(it, 50, address) }.getOrNull() } ?: throw BindException("No free port in $ports")

    object Default : FirstAvailable(5990..5999)
  }
}

data class SecureClientData(val userName: String, val clientId: ClientId, val clientFingerprint: String, val singleUseToken: String?)

/** The salts a password challenge sends to the client, and the check of its answer. */
class PasswordChallenge(val baseSalt: ByteArray, val tokenSalt: ByteArray, val check: (ByteArray) -> Boolean)

interface RdServerConnectionManager {
  fun shouldAcceptController(data: SecureClientData): ClientAcceptState
  fun requestPassword(data: SecureClientData): PasswordChallenge?
  fun shouldAcceptGuest(project: Project, data: SecureClientData): CompletableFuture<ClientAcceptState>
  fun getPinString(fingerprint: String): String
}

object ConnectionManagerProvider {
  fun getConnectionManager(session: ClientProjectSession): RdServerConnectionManager =
    RdServerDirectConnectionsListener.getInstance().connectionManager ?: error("No connection listener for ${session.clientId}")
}

/** The line writer of an accepted client's connection. */
val CLIENT_CONNECTION: Key<PrintWriter> = Key.create("rdserver.clientConnection")

/**
 * Handshake, one UTF-8 line per client: `<join link query> name=<user> id=<clientId> fp=<fingerprint> kind=controller|guest [project=<name>]`
 * (values URL-encoded; the query's `jt` is the single-use token). The host answers one line: the ClientAcceptState name; for a password it first
 * sends `Password <baseSalt> <tokenSalt>` (base64) and reads base64(SHA-256(tokenSalt + SHA-256(baseSalt + password))).
 * Once accepted, the host sends the client `Error <message>` for each error put into its logger model, and a controller
 * `HostClose <reason>`, `OpenUrl <url>`, `Register product=<code> message=<text> plugins=<true|false>` (values URL-encoded) and
 * `AcceptGuest <user> <pin>` when a guest asks to join. A controller answers that with `AcceptGuest yes|no`, and may send `Shutdown <n>` and
 * `Restart <n>` (the control model's backendShouldShutdown/backendShouldRestart with n) and `SetHostPort <port>` (the host built-in server
 * model's setHostPort); every other line from a client counts as its input. Closing the socket ends the session.
 */
class RdServerDirectConnectionsListener {
  @Volatile var connectionManager: RdServerConnectionManager? = null
    private set

  fun startListener(lifetime: Lifetime, connectionManager: RdServerConnectionManager, address: InetAddress?, port: RdServerPort): Pair<InetAddress, Int> {
    val host = address ?: InetAddress.getLoopbackAddress()
    val server = port.bind(host)
    this.connectionManager = connectionManager
    lifetime.onTermination { server.close() }
    thread(isDaemon = true, name = "RdServer listener ${server.localPort}") {
      while (true) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true, name = "RdServer client ${socket.port}") { socket.use { serve(lifetime, connectionManager, it) } }
      }
    }
    return host to server.localPort
  }

  private fun serve(lifetime: Lifetime, manager: RdServerConnectionManager, socket: Socket) {
    val reader = socket.getInputStream().bufferedReader()
    val writer = PrintWriter(socket.getOutputStream().writer(), true)
    val words = reader.readLine()?.trim()?.split(' ') ?: return
    fun pairs(items: List<String>) = items.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
    val query = pairs(words.first().split('&'))
    val fields = pairs(words.drop(1))
    val data = SecureClientData(fields["name"].orEmpty(), ClientId(fields["id"] ?: UUID.randomUUID().toString()), fields["fp"].orEmpty(), query["jt"])
    val isController = fields["kind"] != "guest"
    var state = if (isController) manager.shouldAcceptController(data)
    else ProjectManager.getInstance().openProjects.let { projects -> projects.firstOrNull { it.name == fields["project"] } ?: projects.firstOrNull() }
           ?.let { manager.shouldAcceptGuest(it, data).get() } ?: ClientAcceptState.Declined
    if (state == ClientAcceptState.Password) {
      state = ClientAcceptState.Declined
      manager.requestPassword(data)?.let { challenge ->
        writer.println("Password ${Base64.getEncoder().encodeToString(challenge.baseSalt)} ${Base64.getEncoder().encodeToString(challenge.tokenSalt)}")
        val answer = reader.readLine()?.let { runCatching { Base64.getDecoder().decode(it.trim()) }.getOrNull() }
        if (answer != null && challenge.check(answer)) state = ClientAcceptState.Accepted
      }
    }
    if (state != ClientAcceptState.Accepted) return writer.println(state.name)
    val sessionLifetime = lifetime.createNested()
    sessionLifetime.onTermination { socket.close() }
    try {
      val session = ClientAppSession(data.clientId, data.userName, isController, sessionLifetime)
      session.putUserData(CLIENT_CONNECTION, writer)
      SwingUtilities.invokeAndWait {
        ClientSessionsManager.addSession(session)
        session.rdProtocol.codeWithMeDiagnosticsModel
        session.rdProtocol.getOrCreateExtension(LoggerModel::class.java) { LoggerModel() }
      }
      writer.println(state.name)
      val pendingGuests = ConcurrentLinkedQueue<CompletableFuture<Boolean>>()
      sessionLifetime.onTermination { pendingGuests.forEach { it.complete(false) } }
      session.rdProtocol.getOrCreateExtension(LoggerModel::class.java) { LoggerModel() }.messages.advise(sessionLifetime) {
        if (it is IViewableList.Event.Add) writer.println("Error ${it.newValue.message.replace('\n', ' ')}")
      }
      val control = if (isController) session.rdProtocol.codeWithMeUnattendedHostControlModel else null
      control?.session?.advise(sessionLifetime) { remote ->
        remote?.openUrl?.advise(sessionLifetime) { writer.println("OpenUrl ${it.url}") }
        remote?.register?.advise(sessionLifetime) {
          writer.println("Register product=${it.productDescriptorCode.orEmpty()} message=${URLEncoder.encode(it.licenseeMessage, Charsets.UTF_8)} plugins=${it.plugins}")
        }
        remote?.openProjects?.advise(sessionLifetime) { event ->
          if (event is IViewableList.Event.Add) event.newValue.acceptGuest.set { _, request ->
            RdTask(CompletableFuture<Boolean>().also { pendingGuests.add(it); writer.println("AcceptGuest ${request.userName} ${request.pinString}") })
          }
        }
      }
      while (true) {
        val line = runCatching { reader.readLine() }.getOrNull()?.trim() ?: break
        val word = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        val number = arg.toIntOrNull()
        val command: ((CodeWithMeUnattendedHostControlModel) -> Unit)? = when {
          word == "AcceptGuest" -> { _ -> pendingGuests.poll()?.complete(arg == "yes") }
          word == "Shutdown" && number != null -> { c -> c.backendShouldShutdown.fire(number) }
          word == "Restart" && number != null -> { c -> c.backendShouldRestart.fire(number) }
          word == "SetHostPort" && number != null -> { c -> c.session.value?.hostBuiltInServer?.value?.setHostPort?.fire(number) }
          else -> null
        }
        if (control != null && command != null) SwingUtilities.invokeLater { command(control) } else IdeEventQueue.getInstance().onInput()
      }
    }
    finally {
      sessionLifetime.terminate()
    }
  }

  companion object {
    private val instance = RdServerDirectConnectionsListener()
    fun getInstance(): RdServerDirectConnectionsListener = instance
  }
}

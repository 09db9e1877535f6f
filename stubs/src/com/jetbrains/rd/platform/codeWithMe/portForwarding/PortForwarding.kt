// Stand-in for the IDE host: per-client port forwarding (forwarded ports of a session, their server sockets on loopback, change events)
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.bindOnLoopback
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import kotlin.properties.Delegates

enum class PortType { TCP, NON_USER_TCP }
enum class PortDirectionType { DIRECT, REVERSED }
enum class ClientPortPickingStrategy { ERROR_WHEN_BUSY }
class ClientPortAttributes(val port: Int, val strategy: ClientPortPickingStrategy)

sealed class PortConfiguration {
  class PerClientTcpDirectForwarding(val serverSocketPortState: ServerSocketPortState) : PortConfiguration()
  class PerClientTcpReversedForwarding(val serverSocketPortState: ServerSocketPortState) : PortConfiguration()
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.PerClientTcpReversedForwarding
fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.UrlExposure
fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = this is PortConfiguration.PerClientTcpDirectForwarding
fun PortConfiguration.isForwardedPort(): Boolean = !isExposedPort(this)

class ForwardedPort internal constructor(val targetPortNumber: Int, val type: PortType, val configuration: PortConfiguration) {
  internal var session: ClientAppSession? = null
  val presentation = Presentation()

  inner class Presentation {
    var name: String? by Delegates.observable(null) { _, old, new -> if (old != new) publish { nameChanged(it, this@ForwardedPort, old, new) } }
    var description: String? by Delegates.observable(null) { _, old, new -> if (old != new) publish { descriptionChanged(it, this@ForwardedPort, old, new) } }
    var icon: Icon? by Delegates.observable(null) { _, old, new -> if (old != new) publish { iconChanged(it, this@ForwardedPort, old, new) } }
    var tooltip: String? by Delegates.observable(null) { _, old, new -> if (old != new) publish { tooltipChanged(it, this@ForwardedPort, old, new) } }
  }

  internal fun publish(event: PerClientPortListener.(ClientAppSession) -> Unit) {
    session?.let { application.messageBus.syncPublisher(PerClientPortListener.TOPIC).event(it) }
  }

  override fun toString() = "ForwardedPort($targetPortNumber, $type, ${configuration.javaClass.simpleName}, ${presentation.name})"
}

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult()
  class Error(val message: String) : PortForwardingResult()
}

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}

  companion object {
    val TOPIC = Topic(PerClientPortListener::class.java)
  }
}

class GlobalPortForwardingManager {
  val isPortForwardingEnabled: Boolean get() = true

  companion object {
    private val instance = GlobalPortForwardingManager()
    fun getInstance() = instance
  }
}

class PerClientPortForwardingManager private constructor(private val session: ClientAppSession) {
  private val forwarded = CopyOnWriteArrayList<ForwardedPort>()
  private val sockets = HashMap<ForwardedPort, ServerSocket>()

  init {
    session.lifetime.onTermination { ports.forEach(::removePort) }
  }

  val ports: List<ForwardedPort> get() = forwarded.toList()
  val isPortForwardingEnabled: Boolean get() = GlobalPortForwardingManager.getInstance().isPortForwardingEnabled

  fun getPorts(port: Int): List<ForwardedPort> = forwarded.filter { it.targetPortNumber == port }

  fun forwardPort(port: Int, type: PortType, tags: Set<String>, attrs: ClientPortAttributes): ForwardedPort =
    add(port, type, PortDirectionType.DIRECT, ServerSocketPortAttributes(attrs.port, ServerSocketPortPickingStrategy.ERROR_WHEN_BUSY)) {}

  fun tryForwardPort(port: Int, type: PortType, direction: PortDirectionType, portTags: Set<String>,
                     serverSocketPortAttrs: ServerSocketPortAttributes, presentation: ForwardedPort.Presentation.() -> Unit): PortForwardingResult {
    val reversed = direction == PortDirectionType.REVERSED
    if (getPorts(port).any { isPerClientReversedForwardedPort(it.configuration) == reversed })
      return PortForwardingResult.Error("Port $port is already forwarded")
    return PortForwardingResult.Success(add(port, type, direction, serverSocketPortAttrs, presentation))
  }

  fun removePort(port: ForwardedPort) {
    if (!forwarded.remove(port)) return
    synchronized(sockets) { sockets.remove(port) }?.close()
    port.publish { portRemoved(it, port) }
    port.session = null
  }

  private fun add(port: Int, type: PortType, direction: PortDirectionType, attrs: ServerSocketPortAttributes,
                  presentation: ForwardedPort.Presentation.() -> Unit): ForwardedPort {
    val (socket, state) = attrs.bindOnLoopback()
    val configuration = if (direction == PortDirectionType.REVERSED) PortConfiguration.PerClientTcpReversedForwarding(state)
                        else PortConfiguration.PerClientTcpDirectForwarding(state)
    val forwardedPort = ForwardedPort(port, type, configuration).apply { this.presentation.presentation() }
    if (socket != null) synchronized(sockets) { sockets[forwardedPort] = socket }
    forwarded.add(forwardedPort)
    forwardedPort.session = session
    forwardedPort.publish { portAdded(it, forwardedPort) }
    return forwardedPort
  }

  companion object {
    private val KEY = Key.create<PerClientPortForwardingManager>("PerClientPortForwardingManager")

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager = synchronized(session) {
      session.getUserData(KEY) ?: PerClientPortForwardingManager(session).also { session.putUserData(KEY, it) }
    }
  }
}

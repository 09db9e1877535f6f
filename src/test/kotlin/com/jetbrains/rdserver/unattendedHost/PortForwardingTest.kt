/*
 * Drives the controller's port forwarding tab end to end against the per-client port forwarding
 * manager, using one shared project and one controller session. Ports are forwarded in two ways:
 * directly through the manager with forward, or through the tab by performing a toolbar action,
 * typing into a row's text box and pressing Save. Assertions then read the table rows, the
 * manager's port list and the persisted file. The project, controller and manager are shared
 * across tests, so each test starts from whatever cleanUp left. cleanUp terminates the tab's
 * lifetime, removes every forwarded port and deletes the persisted file.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.*
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortAttributes
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortPickingStrategy
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.actions.BackendActionModel
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingGatewayTab
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files

class PortForwardingTest {
  companion object {
    /**
     * Opened once, on first access, and shared by every test in the class.
     */
    private val project: Project by lazy { HostFixture.openProject("ports") }
    /**
     * Touching project first makes sure the project is open before the controller client joins.
     */
    private val controller: ClientAppSession by lazy { project; HostFixture.addClient(controller = true) }
    /**
     * A getter rather than a stored value, so each access looks up the manager for the controller
     * session.
     */
    private val manager get() = PerClientPortForwardingManager.getInstance(controller)
    /**
     * Getter for the per-project persistence file, whose lines the Save and Remove tests compare.
     */
    private val persisted get() = PerProjectPortForwardingPersistentService.getInstance(project).file
    private fun msg(key: String) = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.$key")
    /**
     * Binds an ephemeral port, reads its number and closes the socket, so the number is free when
     * returned but nothing holds it afterwards.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
  }

  /**
   * One lifetime per test instance; the also block forces the controller session to exist before
   * any tab is built on this lifetime.
   */
  private val lifetime = LifetimeDefinition().also { controller }

  @AfterEach
  fun cleanUp() {
    // Terminating first ends the tab built on this lifetime before the ports under it are removed.
    lifetime.terminate()
    // Removes every port, including ones a test forwarded directly, so the next test starts with
    // an empty manager.
    manager.ports.forEach(manager::removePort)
    Files.deleteIfExists(persisted)
  }

  /**
   * Depth-first walk of the control tree, parent before children, used to find the single table
   * and the save and cancel buttons.
   */
  private fun BeControl.all(): Sequence<BeControl> = sequenceOf(this) + children.asSequence().flatMap { it.all() }

  /** The tab as the controller's control center shows it. */
  private inner class Tab {
    /**
     * Built on the same lifetime that cleanUp terminates.
     */
    val control = PortForwardingGatewayTab().getControl(lifetime, project)
    @Suppress("UNCHECKED_CAST")
    val table = control.all().filterIsInstance<BeTableWithToolbar<*>>().single() as BeTableWithToolbar<ForwardedPortUiData>
    /**
     * Save is found by its dialog-accept behavior and cancel by its dialog-cancel behavior; each
     * must occur exactly once in the tree.
     */
    val save = control.all().filterIsInstance<BeButton>().single { it.behavior == BeCommonBehavior.DIALOG_ACCEPT_BUTTON }
    val cancel = control.all().filterIsInstance<BeButton>().single { it.behavior == BeCommonBehavior.DIALOG_CANCEL_BUTTON }
    /**
     * The toolbar's one backend action; addDirect and addReverse perform its entries by their
     * localized text.
     */
    val actions = table.toolbar.filterIsInstance<BeBackendIdeAction>().single().actionModel as BackendActionModel

    fun row(i: Int) = table.rows[i]
    fun status(i: Int) = table.items[i].statusProperty.status.value
    fun remoteBox(i: Int) = row(i)[2] as BeTextBox // columns: status, prefix, target, arrow, prefix, counterpart, name
    /**
     * Column 5 is a grid with one control: a text box while the row is pending, a link once the
     * port is forwarded, as the Save test shows.
     */
    fun counterpart(i: Int) = (row(i)[5] as BeGrid).items.value.single()
    fun name(i: Int) = (row(i)[6] as BeTextBox).text.value
    fun addDirect() = actions.perform(msg("add.forwarding.direct.text"))
    fun addReverse() = actions.perform(msg("add.forwarding.reverse.text"))
    /**
     * The text is set on the EDT, where the tab's validation reacts to it.
     */
    fun type(i: Int, text: String) = HostFixture.onEdt { remoteBox(i).text.set(text) }

    fun saveAndWait() {
      save.action()
      // Save alone can leave rows Pending, so this polls until every row has settled into another
      // status.
      HostFixture.waitUntil { HostFixture.onEdt { table.items.none { it.statusProperty.status.value is PortForwardingStatus.Pending } } }
    }
  }

  /**
   * Forwards through the manager, bypassing the tab. REASSIGN_WHEN_BUSY lets a busy local port be
   * replaced. The cast fails the test on any result other than Success. The lambda sets the
   * presentation name, which is null by default.
   */
  private fun forward(port: Int, type: PortType = PortType.TCP, direction: PortDirectionType = PortDirectionType.DIRECT, name: String? = null) =
    (manager.tryForwardPort(port, type, direction, emptySet(), ServerSocketPortAttributes(port, ServerSocketPortPickingStrategy.REASSIGN_WHEN_BUSY)) {
      this.name = name
    } as PortForwardingResult.Success).port

  @Test
  fun `ports already forwarded for the controller are listed, non-user ports are not`() {
    val user = forward(freePort(), name = "web")
    forward(freePort(), PortType.NON_USER_TCP)
    val tab = Tab()
    // Only the user TCP port is listed; the NON_USER_TCP one is left out.
    assertEquals(1, tab.table.rows.size)
    assertEquals("${user.targetPortNumber}", tab.remoteBox(0).text.value)
    assertEquals("web", tab.name(0))
    assertEquals(PortForwardingStatus.Success, tab.status(0))
    // A row that is already forwarded locks its remote port box.
    assertFalse(tab.remoteBox(0).enabled.value)
  }

  @Test
  fun `add direct forwarding adds a pending row`() {
    val tab = Tab()
    tab.addDirect()
    assertEquals(1, tab.table.rows.size)
    assertEquals(PortForwardingStatus.Pending, tab.status(0))
    // A new row's item name is the localized direct type name.
    assertEquals(msg("port.type.direct.name"), tab.table.items[0].name)
    assertTrue(tab.remoteBox(0).enabled.value)
    assertTrue(tab.cancel.enabled.value)
  }

  @Test
  fun `port validation shows the matching message and drives Save`() {
    val taken = forward(freePort()).targetPortNumber
    val tab = Tab()
    tab.addDirect()
    // Index 1 because the forwarded port is row 0 and the new direct row comes after it.
    val box = tab.remoteBox(1)
    fun check(text: String, message: String?) {
      tab.type(1, text)
      assertEquals(message, box.validationResult.value.message, text)
      // Save is enabled exactly when the box shows no error, because the only other row is already
      // forwarded.
      assertEquals(message == null, tab.save.enabled.value, text)
    }
    // Cases in order: not a number, above 65535, a port already forwarded, a free port that clears
    // the error, and 0, which is below range.
    check("abc", msg("invalid.port"))
    HostFixture.onEdt { (tab.counterpart(1) as BeTextBox).text.set("${freePort()}") } // a valid local port keeps the remote port's error
    assertFalse(tab.save.enabled.value)
    check("70000", PlatformSplitBundle.message("port.forwarding.error.port.out.of.valid.range.message", 70000, "1..65535"))
    check("$taken", msg("remote.port.already.forwarded"))
    check("${freePort()}", null)
    check("0", PlatformSplitBundle.message("port.forwarding.error.port.out.of.valid.range.message", 0, "1..65535"))

    tab.addReverse() // reverse rows come first; their target is the client's port
    // For a reverse row, column 2 is a grid wrapping the client-side port text box, which is
    // checked against ports already forwarded.
    val local = (tab.row(0)[2] as BeGrid).items.value.single() as BeTextBox
    HostFixture.onEdt { local.text.set("$taken") }
    assertEquals(msg("local.port.already.forwarded"), local.validationResult.value.message)
    assertFalse(tab.save.enabled.value)
  }

  @Test
  fun `Save forwards the port, shows its local address and persists it`() {
    // The socket holds a loopback port on this machine, so the forwarding cannot bind the same
    // number locally.
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { service ->
      val port = service.localPort
      val tab = Tab()
      tab.addDirect()
      tab.type(0, "$port")
      tab.saveAndWait()

      // getPorts is looked up by the target number typed into the tab.
      val forwarded = manager.getPorts(port).single()
      assertTrue(forwarded.configuration.isPerClientDirectForwardedPort())
      // the service holds the port on this machine, so the local end was moved to another free port
      val local = ((forwarded.configuration as PortConfiguration.PerClientTcpDirectForwarding).serverSocketPortState as ServerSocketPortState.Assigned).port
      assertNotEquals(port, local)
      assertEquals(PortForwardingStatus.Success, tab.status(0))
      val link = tab.counterpart(0) as BeLink
      assertEquals("$local", link.text)
      // The link shows the reassigned local port as its text but targets the remote port number.
      assertEquals("http://127.0.0.1:$port", link.target)
      assertFalse(tab.remoteBox(0).enabled.value)
      // The persisted file must hold exactly this one line, trailing space included.
      assertEquals(listOf("direct $port "), Files.readAllLines(persisted))
    }
  }

  @Test
  fun `Remove unforwards and unpersists the selected port`() {
    val port = freePort()
    val tab = Tab()
    tab.addDirect()
    tab.type(0, "$port")
    tab.saveAndWait()
    assertEquals(1, Files.readAllLines(persisted).size)

    // Selecting the row comes first because REMOVE acts on the table's selected item.
    tab.table.itemVal.set(tab.table.items[0])
    // REMOVE is found by its control id among the toolbar buttons.
    tab.table.toolbar.filterIsInstance<BeButton>().single { it.controlId.value == "REMOVE" }.action()
    assertTrue(tab.table.rows.isEmpty())
    assertTrue(manager.getPorts(port).isEmpty())
    assertEquals(emptyList<String>(), Files.readAllLines(persisted))
  }

  @Test
  fun `Cancel drops pending rows and keeps forwarded ones`() {
    forward(freePort())
    val tab = Tab()
    tab.addDirect()
    tab.addReverse()
    // The forwarded port plus one pending direct row and one pending reverse row.
    assertEquals(3, tab.table.rows.size)
    tab.cancel.action()
    assertEquals(1, tab.table.rows.size)
    assertEquals(PortForwardingStatus.Success, tab.status(0))
    // Cancel changes only the tab; the manager still holds the single forwarded port.
    assertEquals(1, manager.ports.size)
  }

  @Test
  fun `ports added, renamed or removed by the manager show up through the listener`() {
    // The tab exists before the port is forwarded, so the row can only arrive through the
    // manager's listener.
    val tab = Tab()
    val port = forward(freePort(), direction = PortDirectionType.REVERSED, name = "db")
    assertEquals(1, tab.table.rows.size)
    assertEquals(msg("port.type.reversed.name"), tab.table.items[0].name)
    assertEquals("db", tab.name(0))
    // Renaming the presentation outside the tab still updates the row's name column.
    port.presentation.name = "database"
    assertEquals("database", tab.name(0))
    manager.removePort(port)
    assertTrue(tab.table.rows.isEmpty())
  }

  @Test
  fun `a row whose port is replaced writes its name and description to the new port only`() {
    val web = forward(freePort(), name = "web")
    val api = forward(freePort(), name = "api")
    val tab = Tab()
    val row = tab.table.items.single { it.nameProperty.value == "web" }
    HostFixture.onEdt {
      // After retargeting the row to api, later name and description edits must land on api only,
      // while web keeps its name.
      row.forwardedPortProperty.set(api)
      row.nameProperty.set("renamed")
      row.descriptionProperty.set("described")
    }
    assertEquals("web", web.presentation.name)
    assertNotEquals("described", web.presentation.description)
    assertEquals("renamed", api.presentation.name)
    assertEquals("described", api.presentation.description)
  }
}

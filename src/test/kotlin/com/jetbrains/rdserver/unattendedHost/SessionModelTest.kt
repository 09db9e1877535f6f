/*
 * Exercises the session model a controller client gets from the host: synced settings, editor
 * scheme, keymap, text rendering, built-in server port, registration, logging, and shutdown or
 * restart signals. Before each test a client named controller joins, and after each test its
 * session lifetime is terminated. Several tests terminate the session early to check that the host
 * reverts what the client applied. Tests run in their @Order sequence and share one host with its
 * global settings. control reads the unattended host control model from the protocol, and remote
 * unwraps its session value, which a guest does not get.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.HostFixture.waitUntil
import com.intellij.ide.ui.AntialiasingType
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl
import com.intellij.openapi.editor.impl.FontFamilyService
import com.intellij.openapi.keymap.ex.KeymapManagerEx
import com.intellij.openapi.keymap.impl.KeymapImpl
import com.intellij.ui.ExperimentalUI
import com.jetbrains.JBR
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsAwtHint
import com.jetbrains.rd.platform.codeWithMe.lux.toAwtHint
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rdserver.SplitBackendBundle
import org.jetbrains.ide.BuiltInServerManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.awt.Color
import java.awt.Font
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import java.net.InetAddress
import java.net.ServerSocket

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SessionModelTest {
  private lateinit var session: ClientAppSession
  /**
   * Read on each access, so it follows the session replaced in the keymap test.
   */
  private val control get() = session.rdProtocol.codeWithMeUnattendedHostControlModel
  /**
   * Throws if the session value is null, as it is for a guest.
   */
  private val remote get() = control.session.value!!

  @BeforeEach fun connect() { session = HostFixture.addClient(name = "controller") }
  @AfterEach fun leave() { session.lifetime.terminate() }

  @Test @Order(1)
  fun `only a controller gets the control model`() {
    val guest = HostFixture.addClient(controller = false, name = "guest")
    assertNull(guest.rdProtocol.codeWithMeUnattendedHostControlModel.session.value)
    guest.lifetime.terminate()
  }

  @Test @Order(2)
  fun `ide scale and new UI follow the client and the scale is restored`() {
    val settings = session.rdProtocol.syncedSettingsModel
    val initialScale = UISettings.getInstance().ideScale
    // The current scale changes at once; the stored ideScale is compared only after the session
    // ends.
    settings.ideScaleOnBackend.set(1.75f)
    assertEquals(1.75f, UISettings.getInstance().currentIdeScale)
    // Flips whatever the current new-UI state is, so the test works from either starting state.
    val newUi = !ExperimentalUI.isNewUI()
    settings.isNewUiEnabledOnBackend.set(newUi)
    assertEquals(newUi, ExperimentalUI.isNewUI())
    session.lifetime.terminate()
    assertEquals(initialScale, UISettings.getInstance().ideScale)
  }

  @Test @Order(3)
  fun `client editor scheme is current while connected`() {
    val schemes = (EditorColorsManager.getInstance() as EditorColorsManagerImpl).schemeManager
    val original = schemes.currentSchemeName
    // Fonts that don't exist, so the host falls back to its default font but keeps the requested
    // size 15.
    val prefs = FontPreferencesModel(listOf("NoSuchFont"), listOf("NoSuchFont"), listOf(FontFamily2Size("NoSuchFont", 15f)), null, null, true, 1.2f)
    // Firing this makes the host create and activate a scheme named after the client's scheme with
    // the _@client_ prefix.
    remote.setHostEditorColorScheme.fire(RemoteControlEditorColorScheme(
      "Client Dark", true, listOf("TEST_KEY" to RdTextAttributes(RdColor(0xff112233.toInt()), null, Font.BOLD)),
      listOf(RdColorValue(RdColorKey("CARET"), null, RdColor(0xff445566.toInt()))), FontsRelatedOptions(prefs, prefs), mapOf("rainbow.enabled" to "true")))
    val scheme = schemes.activeScheme!!
    assertEquals("_@client_Client Dark", scheme.name)
    // TEST_KEY's foreground comes from the fired attributes.
    assertEquals(Color(0x112233), scheme.getAttributes(TextAttributesKey.find("TEST_KEY"))!!.foregroundColor)
    assertEquals(listOf(FontPreferences.DEFAULT_FONT_NAME), scheme.fontPreferences.realFontFamilies)
    assertEquals(15f, scheme.fontPreferences.getSize2D(FontPreferences.DEFAULT_FONT_NAME))
    session.lifetime.terminate()
    // Ending the session restores the previous scheme and removes the client's scheme.
    assertEquals(original, schemes.currentSchemeName)
    assertNull(schemes.findSchemeByName("_@client_Client Dark"))
  }

  @Test @Order(4)
  fun `client keymap is active while connected`() {
    // Ends the session that connect opened, so a host keymap can be made active before a fresh
    // controller joins.
    session.lifetime.terminate()
    val keymaps = KeymapManagerEx.getInstanceEx()
    // Registers and activates a host keymap, so the test can check later that this exact instance
    // comes back.
    val before = KeymapImpl("Host Keys").also { keymaps.schemeManager.addScheme(it, false); keymaps.activeKeymap = it }
    session = HostFixture.addClient(name = "controller")
    remote.setHostKeymap.fire(RemoteControlKeymap("Client Keys", null,
      """<keymap version="1" name="Client Keys"><action id="SaveAll"><keyboard-shortcut first-keystroke="meta S"/></action></keymap>"""))
    assertEquals("Client Keys", keymaps.activeKeymap.name)
    assertEquals(listOf("meta S"), keymaps.activeKeymap.getShortcuts("SaveAll"))
    session.lifetime.terminate()
    // The same instance is active again and the client keymap is no longer registered.
    assertSame(before, keymaps.activeKeymap)
    assertNull(keymaps.getKeymap("Client Keys"))
  }

  @Test @Order(5)
  fun `font metrics and text rendering are applied and reset`() {
    val accessor = JBR.getFontMetricsAccessor()
    val font = FontFamilyService.getFont(FontPreferences.DEFAULT_FONT_NAME, null, null, Font.PLAIN, 13f)
    // Greyscale antialiasing with fractional metrics, matching the key sent below.
    val context = FontRenderContext(AffineTransform(), toAwtHint(AntiAliasingMode.Greyscale), fractionalMetricsAwtHint(true))
    // Width of 'a' before any client metrics are applied.
    val natural = accessor.getMetrics(font, context).charWidth('a'.code)
    // The key matches the measured font and context: editor font, plain, 13pt, scale 1, Greyscale,
    // fractional metrics on.
    val key = FontMetricsKey(FontType.Editor, Font.PLAIN, 13f, 1f, AntiAliasingMode.Greyscale, true)
    // Every one of the 128 character advances is 41, so 'a', code 97, measures 41 once applied.
    remote.textRenderingProperties.set(RemoteTextRenderingProperties(AntiAliasingMode.Greyscale, AntiAliasingMode.Off, true, false,
                                                                     listOf(FontMetrics(key, CharacterAdvances(List(128) { 41f }, 50f, 51f)))))
    // An empty EDT task; anything already queued on the EDT by the property change runs before it.
    HostFixture.onEdt {}
    assertEquals(41, accessor.getMetrics(font, context).charWidth('a'.code))
    assertEquals(AntialiasingType.OFF, UISettings.getInstance().editorAAType)
    session.lifetime.terminate()
    assertEquals(natural, accessor.getMetrics(font, context).charWidth('a'.code))
    // After the session ends the width returns to its earlier value and editor antialiasing is
    // SUBPIXEL.
    assertEquals(AntialiasingType.SUBPIXEL, UISettings.getInstance().editorAAType)
  }

  @Test @Order(6)
  fun `setHostPort rebinds the built-in server or says it cannot`() {
    val server = remote.hostBuiltInServer.value!!
    val changes = mutableListOf<BuiltInServerPortChange>()
    server.hostPortChanged.advise(session.lifetime) { changes += it }
    // Finds a free loopback port and releases it so the built-in server can bind it.
    val port = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
    HostFixture.onEdt { server.setHostPort.fire(port) }
    HostFixture.onEdt {}
    assertEquals(port, BuiltInServerManager.getInstance().port)
    assertEquals(port, server.hostPort.value)
    assertTrue(changes.single().success)
    // A successful rebind also forwards the new port for this client.
    assertTrue(PerClientPortForwardingManager.getInstance(session).getPorts(port).isNotEmpty())
    // Holds a second port open, so rebinding to it must fail.
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { busy ->
      HostFixture.onEdt { server.setHostPort.fire(busy.localPort) }
      val failed = changes.last()
      assertFalse(failed.success)
      // The failure event reports the previous, still-bound port and a message naming the busy
      // port.
      assertEquals(port, failed.port)
      assertEquals(SplitBackendBundle.message("message.builtinserver.port.unableToBind", busy.localPort), failed.errorMessage)
    }
    session.lifetime.terminate()
    // Ending the session moves the built-in server off the client's port.
    assertNotEquals(port, BuiltInServerManager.getInstance().port)
  }

  @Test @Order(7)
  fun `the Register action reaches the client`() {
    val registrations = mutableListOf<RemoteRegisterData>()
    remote.register.advise(session.lifetime) { registrations += it }
    HostFixture.onEdt {
      // The data context answers only register.message; every other key yields null.
      ActionManager.getInstance().getAction("Register")!!.actionPerformed(AnActionEvent(DataContext { if (it == "register.message") "hi" else null }))
    }
    assertEquals("hi", registrations.single().licenseeMessage)
    assertFalse(registrations.single().plugins)
  }

  @Test @Order(8)
  fun `an error logged on the host reaches the client's logger model`() {
    val model = session.rdProtocol.getOrCreateExtension(LoggerModel::class.java) { LoggerModel() }
    Logger.getInstance("SessionModelTest").error("boom on the host")
    // The error reaches the client's model asynchronously, so the test polls for it.
    waitUntil { model.messages.toList().any { it.message == "boom on the host" } }
  }

  @Test @Order(9)
  fun `backendShouldShutdown exits at once or after the delay`() {
    // exits records each exit request: false for a shutdown, true for a restart, as the assertions
    // below show.
    HostFixture.exits.clear()
    control.backendShouldShutdown.fire(0)
    // A delay of 0 records the exit before fire returns.
    assertEquals(listOf(false), HostFixture.exits)
    val start = System.currentTimeMillis()
    control.backendShouldShutdown.fire(300)
    // With a delay of 300, the second exit is not recorded yet right after fire.
    assertEquals(1, HostFixture.exits.size)
    waitUntil { HostFixture.exits.size == 2 }
    // At least 300 ms passed before the delayed exit was recorded.
    assertTrue(System.currentTimeMillis() - start >= 300)
    assertEquals(false, HostFixture.exits[1])
  }

  @Test @Order(10)
  fun `backendShouldRestart restarts at once or after the delay`() {
    HostFixture.exits.clear()
    control.backendShouldRestart.fire(0)
    assertEquals(listOf(true), HostFixture.exits)
    val start = System.currentTimeMillis()
    control.backendShouldRestart.fire(300)
    // The restart with a delay is awaited the same way as the delayed shutdown.
    waitUntil { HostFixture.exits.size == 2 }
    assertTrue(System.currentTimeMillis() - start >= 300)
    assertEquals(true, HostFixture.exits[1])
  }
}

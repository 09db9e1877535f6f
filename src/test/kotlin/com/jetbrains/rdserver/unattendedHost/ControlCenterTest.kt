/*
 * Checks the control center a controller session receives through the project's gateway
 * customization model. One project and one model serve tests that run in a fixed order: branding
 * and header, the tab list, the output tab following the log, the settings tab writing -Xmx into
 * the config dir's VM options file, tab filtering, the performance tab, exit customization and
 * finally save-and-restart. The setup writes a known VM options file and connects one controller
 * session, so each test reads and drives the same controls the client would.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.diagnostic.VMOptions
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ide.model.GatewayCustomizationModel
import com.jetbrains.rd.ide.model.GatewayHostnameDisplayKind
import com.jetbrains.rd.ide.model.gatewayCustomizationModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.unattendedHost.customization.GatewayClientCustomization
import com.jetbrains.rdserver.unattendedHost.customization.GatewayCustomization
import com.jetbrains.rdserver.unattendedHost.customization.GatewayExitCustomization
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilter
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilterCustomization
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.OutputGatewayTab
import com.jetbrains.rdserver.unattendedHost.diagnostics.BackendDiagnosticsService
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Tests 3 and 7 both rewrite the VM options file and test 7 restarts the host, so the order is
 * fixed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ControlCenterTest {
  companion object {
    private lateinit var project: Project
    private lateinit var model: GatewayCustomizationModel
    /**
     * Lazy, so the path is built only after openProject has booted the fixture and set the config
     * path property.
     */
    private val vmOptions: Path by lazy { Path.of(PathManager.getConfigPath(), VMOptions.getFileName()) }
    private val OUTPUT = SplitBackendBundle.message("backend.control.center.output.tab")
    private val SETTINGS = SplitBackendBundle.message("backend.control.center.settings.tab")
    private val PORTS = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.title")
    private val PERFORMANCE by lazy { CodeWithMeUnattendedHostBundle.message("performance.tab.title") }

    @JvmStatic
    @BeforeAll
    fun connectController() {
      project = HostFixture.openProject("controlCenter")
      // Written before the controller connects, so the settings tab starts with 512.
      Files.createDirectories(vmOptions.parent)
      Files.write(vmOptions, listOf("-Xms128m", "-Xmx512m"))
      val session = HostFixture.addClient(controller = true)
      // The model belongs to the new controller's session for this project; single fails unless
      // there is exactly one such session.
      model = session.projectSessions.single { it.project == project }.protocolModel.gatewayCustomizationModel
      // An empty EDT task returns only after the work queued on the EDT before it has run.
      HostFixture.onEdt {}
    }
  }

  /**
   * Pre-order walk: the control first, then each child's subtree.
   */
  private fun BeControl.all(): Sequence<BeControl> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
  /**
   * Throws a NullPointerException until the tab list has been set.
   */
  private fun titles() = model.backendControlCenterUi.tabs.value!!.tabs.map { it.title }
  private fun tab(title: String) = model.backendControlCenterUi.tabs.value!!.tabs.single { it.title == title }.content

  @Test @Order(1)
  fun `controller gets branding, header and tabs`() {
    val branding = model.clientBranding.value!!
    // The long hostname is the user name joined with '@' to the same placeholder the short
    // hostname holds.
    val hostnameLong = "${System.getProperty("user.name")}@#GTW_CLIENT_HOSTNAME#"
    assertEquals(ApplicationNamesInfo.getInstance().fullProductName, branding.productName)
    assertEquals(GatewayHostnameDisplayKind.ShowHostnameOnNavbar, branding.hostnameDisplayKind)
    assertEquals("#GTW_CLIENT_HOSTNAME#", branding.hostnameShort.value)
    assertEquals(22, branding.hostnameShortMaxLength.value)
    assertEquals(hostnameLong, branding.hostnameLong.value)

    val header = model.backendControlCenterUi.header.value!!
    assertEquals(hostnameLong, (header.find("UsernameAndHost") as BeLabel).text.value)
    // The title is the only bold label in the header: the product name and the full version.
    val title = header.all().filterIsInstance<BeLabel>().single { it.headerStyle == HeaderStyle.BOLD }
    assertEquals("${ApplicationNamesInfo.getInstance().fullProductName} ${ApplicationInfo.getInstance().fullVersion}", title.text.value)
    assertNotNull(header.find("BCC_IMPORTANT"))
    assertNotNull(header.find("ControlCenterMoreButton"))

    // the provider's whole control puts the header above the tabs
    val whole = service<GatewayClientCustomization>().customization.value.controlCenter.getControl(Lifetime.Eternal, GatewayAdditionalInfo(), project)
    assertNotNull(whole.find("UsernameAndHost"))

    // The ports tab is expected only when forwarding is enabled; listOfNotNull drops it otherwise
    // and keeps the other tabs in order.
    val ports = PORTS.takeIf { GlobalPortForwardingManager.getInstance().isPortForwardingEnabled }
    assertEquals(listOfNotNull(OUTPUT, SETTINGS, ports, PERFORMANCE), titles())
  }

  @Test @Order(2)
  fun `output tab shows the end of the log and refreshes it`() {
    // The same text property is kept and polled, so the tab must update it in place.
    val text = tab(OUTPUT).all().filterIsInstance<BeTextControlWithLanguage>().single().textControl.text
    // nanoTime makes the marker unique to this run.
    val marker = "control-center-marker-${System.nanoTime()}"
    Logger.getInstance(ControlCenterTest::class.java).info(marker)
    HostFixture.waitUntil { text.value.contains(marker) }
  }

  @Test @Order(3)
  fun `settings save writes a valid Xmx and refuses one below 200`() {
    val settings = tab(SETTINGS)
    val box = settings.all().filterIsInstance<BeTextBox>().single()
    val save = settings.all().filterIsInstance<BeButton>().single { it.text == SplitBackendBundle.message("backend.control.center.save") }
    // 512 comes from the -Xmx512m written in the setup.
    assertEquals("512", box.text.value)

    box.text.set("1024")
    save.action()
    // Only the -Xmx line changes; the -Xms line is kept.
    assertEquals(listOf("-Xms128m", "-Xmx1024m"), Files.readAllLines(vmOptions))

    box.text.set("100")
    save.action()
    // 100 is refused, so the file still holds 1024.
    assertEquals(listOf("-Xms128m", "-Xmx1024m"), Files.readAllLines(vmOptions))
  }

  @Test @Order(4)
  fun `a tab filter rebuilds the tabs`() {
    val filters = service<GatewayControlCenterTabFilterCustomization>()
    // The assertions follow set without waiting, so the tabs are rebuilt within the set call.
    filters.filter.set(GatewayControlCenterTabFilter { it !is OutputGatewayTab })
    assertFalse(OUTPUT in titles())
    assertTrue(SETTINGS in titles())
    // Restores the accept-all filter so that later tests see every tab.
    filters.filter.set(GatewayControlCenterTabFilter { true })
    assertTrue(OUTPUT in titles())
  }

  @Test @Order(5)
  fun `performance tab shows load average and usage rows coloured by status`() {
    val performance = tab(PERFORMANCE)
    // Lets queued EDT work finish before the controls are searched.
    HostFixture.onEdt {}
    assertNotNull(performance.find("PingAndLaControlProvider"))
    // There is no load average on Windows; elsewhere it shows two decimals, with a dot or a comma
    // as separator.
    if (!SystemInfo.isWindows) {
      val la = performance.find("LoadAverageMainLabel") as BeLabel
      assertTrue(la.text.value.matches(Regex("\\d+[.,]\\d\\d")), la.text.value)
      assertNotNull(la.icon.value)
    }
    // Each resource has a progress bar and a percentage label, with ids built like CpuProgress and
    // CpuPercentage.
    for (id in listOf("Cpu", "Memory", "JvmMemory", "Disk")) {
      assertNotNull(performance.find("${id}Progress") as BeProgress, id)
      assertTrue((performance.find("${id}Percentage") as BeLabel).text.value.matches(Regex("[\\d.,]+%")), id)
    }
    assertTrue((performance.find("MemoryValueText") as BeRichText).text.value.text.contains("GB / "))
    val diskStatus = BackendDiagnosticsService.getInstance().getMetric("usedDiskSpacePercentage").statusProperty.value
    // The expected colour follows the disk metric's current status: NORMAL is green, either
    // warning status is yellow, and anything else is red.
    val expected = when (diskStatus) {
      MetricsStatus.NORMAL -> BeProgressColor.Green
      MetricsStatus.WARNING, MetricsStatus.WARNING_RESOURCES_LOW -> BeProgressColor.Yellow
      else -> BeProgressColor.Red
    }
    assertEquals(expected, (performance.find("DiskProgress") as BeProgress).color.value)
  }

  @Test @Order(6)
  fun `enabled exit customization reaches the model and runs actions in the background`() {
    val ranOn = CompletableFuture<String>()
    // Captured by the override, so changing it later changes what the customization reports.
    var primaryExits = true
    service<GatewayClientCustomization>().customization.set(GatewayCustomization(exitCustomization = object : GatewayExitCustomization(
      isEnabled = true, rememberId = "leave", title = "Leave host?", body = "It keeps running", primaryActionButtonText = "Stop it",
    ) {
      override fun primaryActionWillExit() = primaryExits
      override fun primaryAction() { ranOn.complete(Thread.currentThread().name) }
    }))
    val info = model.exitCustomizationInfo.value!!
    assertEquals("Leave host?", info.title)
    assertEquals("Stop it", info.primaryActionButtonText)
    assertTrue(info.primaryActionWillExit.value)

    primaryExits = false
    // After exitCall the model reads primaryActionWillExit again, and gets false.
    model.exitCall.fire(Unit)
    assertFalse(info.primaryActionWillExit.value)

    model.exitPrimaryAction.fire(Unit)
    // The primary action must run on the background scheduler thread; get fails after 10 seconds
    // if it never runs.
    assertEquals("RemoteControlBackgroundScheduler", ranOn.get(10, TimeUnit.SECONDS))
  }

  @Test @Order(7)
  fun `save and restart writes Xmx and restarts the host`() {
    val settings = tab(SETTINGS)
    settings.all().filterIsInstance<BeTextBox>().single().text.set("2048")
    settings.all().filterIsInstance<BeButton>().single { it.text == SplitBackendBundle.message("backend.control.center.save.and.restart") }.action()
    assertEquals(listOf("-Xms128m", "-Xmx2048m"), Files.readAllLines(vmOptions))
    // This test runs last because it restarts the host, which the exit hook records as true.
    assertEquals(listOf(true), HostFixture.exits)
  }
}

/*
 * Keeps one forwarded port's row in a port forwarding table in step with the port itself. Reactive
 * properties hold the row's name, description, target and counterpart port text, status and
 * tooltip, and asLineInTable turns them into controls, one per requested column. Each status
 * change re-reads the port through reset and then redraws the local port cell, which shows a link,
 * an editable text box or an error label. Validation results from the remote port box and the
 * current local port box are combined into hasError. Subclasses decide which side is the target
 * and which is the counterpart, and how each is shown.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import org.jetbrains.annotations.Nls

/**
 * Base row model; the lifetime passed here owns every subscription made by reset and by the links
 * it builds, while asLineInTable takes its own lifetime for the table controls.
 */
@Suppress("UnstableApiUsage", "CanConvertToMultiDollarString")
abstract class ForwardedPortUiData(val lifetime: Lifetime, forwardedPort: ForwardedPort? = null) {

  /**
   * Null until a port is supplied; replacing one port with another re-runs reset through the init
   * handler below.
   */
  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)

  /**
   * updateStateDependentData writes the status here, and updatePortStatus writes the matching
   * icon.
   */
  val statusProperty: PortForwardingStatusProperty = PortForwardingStatusProperty()

  internal val remotePortValueProperty = Property("")
  /**
   * Bound to the local text box shown while pending and used as link text; for exposed ports it is
   * overwritten with the exposed URL.
   */
  @Nls
  internal val localPortValueProperty = Property("")

  /**
   * After reset, edits to the name and description are written back into the current port's
   * presentation.
   */
  val nameProperty: IProperty<String> = Property("")
  /**
   * When this becomes true, createLocalPortWithUrl switches the row to the read-only layout.
   */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)
  val descriptionProperty: IProperty<String> = Property("")
  /**
   * Flows into the status icon's tooltip in asLineInTable.
   */
  val tooltipProperty = Property<String?>("")

  /**
   * Set to remotePortHasError || localPortHasError whenever either validation result changes.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  val hasError: IOptPropertyView<Boolean> = myHasError
  private var remotePortHasError = false
  private var localPortHasError = false

  /**
   * next() ends the previous lifetime before a new subscription is made, so loading a new port's
   * name or description is never written into the previously shown port.
   */
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)
  /**
   * Each updatePortStatus call takes a fresh lifetime, which drops the old pending text box and
   * its validation subscription.
   */
  private val localPortTextBoxLifetimes = SequentialLifetimes(lifetime)

  abstract val name: String

  abstract val targetPortPrefix: String
  abstract val targetPortValueProperty: IProperty<String>

  abstract val counterpartPortPrefix: String
  abstract val counterpartPortValueProperty: IProperty<String>

  abstract fun isReadOnly(): Boolean

  init {
    // Re-read the port data whenever the forwarded port is replaced (not on the first assignment)
    forwardedPortProperty.adviseWithPrev(lifetime) { prev, _ ->
      if (prev.asNullable != null) {
        // prev.asNullable is null both on the first value and when the previous port was null, so
        // going from null to a port does not reset here.
        reset()
      }
    }
  }

  /**
   * Does nothing without a port; otherwise it refreshes the target port text, name and
   * description, then lets the subclass reload its own fields in onReset.
   */
  fun reset() {
    forwardedPortProperty.value?.let { port ->
      updateTargetPortValueProperty(port)

      updateNameProperty(port)

      updateDescriptionProperty(port)

      onReset(port)
    }
  }

  /**
   * Both controls are built from the same shared local port grid and remote text box, so a
   * subclass can place either on the target or counterpart side.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract fun getPortToForwardOrNull(): Int?

  abstract fun getPreferedServerSocketPortNumberOrNull(): Int?

  abstract fun onReset(forwardedPort: ForwardedPort)

  /**
   * All controls are built once per call and then picked by column, so listing a column twice
   * reuses the same control; null columns give an empty list.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val statusIcon = icon(lifetime, statusProperty.icon).also {
      tooltipProperty.flowInto(lifetime, it.tooltip)
    }
    val name = textBox(
      property = nameProperty,
      lifetime = lifetime
    )
    // The target prefix is lowercased and then capitalised, so "REMOTE PORT" is shown as "Remote
    // port"; the counterpart prefix stays all lowercase.
    val targetPortPrefixLabel = richText(targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val counterpartPortPrefixLabel = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES)).withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))
    val arrowLabel = richText("→".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

    val remotePortValueTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    // This call subscribes the shared grid to status, port and read-only changes for this
    // lifetime.
    val localPortUrl = createLocalPortWithUrl(lifetime, remotePortValueTextBox, name)

    val targetPortControl = getTargetPortControl(localPortUrl, remotePortValueTextBox)
    val counterpartPortControl = getCounterpartPortControl(localPortUrl, remotePortValueTextBox)

    // Output order follows the iteration order of columns, for example {STATUS, NAME} gives
    // [status icon, name box].
    return columns?.map { column ->
      when (column) {
        PortForwardingBackendControlCenterColumns.STATUS -> statusIcon
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixLabel
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortControl
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowLabel
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefixLabel
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortControl
        PortForwardingBackendControlCenterColumns.NAME -> name
      }
    } ?: listOf()
  }

  /**
   * Maps the socket state to a row status; for example Assigned on port 8081 writes "8081" to the
   * counterpart before Success is published, so handlers react to the new number.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val status: PortForwardingStatus = when (newState) {
      is ServerSocketPortState.Assigned -> {
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }

      is ServerSocketPortState.FailedToAssign -> PortForwardingStatus.Error(newState.reason)
      is ServerSocketPortState.NotAssigned -> PortForwardingStatus.Pending
    }
    // Setting the status triggers reset and updatePortStatus through the handler in
    // createLocalPortWithUrl.
    statusProperty.status.set(status)
  }

  private fun updateTargetPortValueProperty(port: ForwardedPort) {
    targetPortValueProperty.set(port.targetPortNumber.toString())
  }

  private fun updateNameProperty(port: ForwardedPort) {
    val nameLifetime = nameLifetimes.next()
    // A missing name is shown as an empty string; editing it later stores a string, not null, in
    // the presentation.
    val portNameOrEmpty = port.presentation.name ?: ""
    nameProperty.set(portNameOrEmpty)
    nameProperty.advise(nameLifetime) {
      port.presentation.name = it
    }
  }

  private fun updateDescriptionProperty(port: ForwardedPort) {
    val descriptionLifetime = descriptionLifetimes.next()
    val portDescriptionOrEmpty = port.presentation.description ?: ""
    descriptionProperty.set(portDescriptionOrEmpty)
    descriptionProperty.advise(descriptionLifetime) {
      port.presentation.description = it
    }
  }

  /**
   * Copies only in-range integer text to the other property and clears it otherwise: "8080" is
   * copied, while "abc" or "70000" becomes "".
   */
  protected fun advisePortValueUpdate(lifetime: Lifetime, sourcePortProperty: IProperty<String>, portToUpdateProperty: IProperty<String>) {
    sourcePortProperty.advise(lifetime) { port ->
      val portFromTextBox = if (port.toIntOrNull()?.let { isPortNumberValid(it) } == true) {
        port
      }
      else {
        ""
      }
      portToUpdateProperty.set(portFromTextBox)
    }
  }

  /**
   * Returns null for text that is not an integer or lies outside validPortsRange, logging each
   * step at debug level.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val port = portString.toIntOrNull().also {
      logger.debug { "Get port number from property: $it" }
    }
    if (port == null) {
      logger.debug { "Unable to cast port number to integer: $portString" }
      return null
    }
    val isValidPort = isPortNumberValid(port)
    logger.debug { "Is port <$portString> valid: $isValidPort" }
    if (isValidPort) {
      logger.debug { "Get port number from text box string: $port" }
      return port
    }
    return null
  }

  /**
   * Per-client reversed ports open through the controller session, and all others through a direct
   * link.
   */
  private fun createLocalUrlLink(lifetime: Lifetime, port: ForwardedPort, localPortValue: String, remotePortValue: String): BeLink {
    return if (port.configuration.isPerClientReversedForwardedPort) {
      createReversePortLocalUrlLink(lifetime, localPortValue)
    }
    else {
      createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
    }
  }

  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
    return link(
      text = localPortValue,
      lifetime = lifetime,
      target = "http://127.0.0.1:$remotePortValue"
    )
  }

  /**
   * The URL is built when the link is created, so it uses the local port value current at that
   * moment and not later edits.
   */
  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink {
    return link(
      text = localPortValue,
      lifetime = lifetime,
      action = { application.controllerSession.protocol.portForwardingModel.openUrlInBrowser.fire("http://127.0.0.1:$localPortValue") }
    )
  }

  /**
   * Every validation result updates remotePortHasError and republishes the combined error flag.
   */
  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    return textBox(
      property = portProperty,
      lifetime = lifetime,
    ).withValidationRule(lifetime = lifetime, validation = remotePortTextBoxValidator).also {
      it.validationResult.advise(lifetime) { validationResult ->
        remotePortHasError = validationResult.state != ValidationStates.validationPassed
        myHasError.set(remotePortHasError || localPortHasError)
      }
    }
  }

  /**
   * The grid starts empty; its single element is replaced by setElement whenever the status, the
   * port or read-only mode changes.
   */
  protected fun createLocalPortWithUrl(lifetime: Lifetime, remotePortValueTextBox: BeTextBox, nameTextBox: BeTextBox): BeGrid {
    val portUrlGrid = horizontalGrid {}

    // reset runs first so updatePortStatus reads values freshly loaded from the port.
    statusProperty.status.advise(lifetime) { status ->
      reset()
      updatePortStatus(status, remotePortValueTextBox, portUrlGrid)
    }

    forwardedPortProperty.advise(lifetime) { port ->
      if (port != null && port.configuration.isExposedPort) {
        // isExposedPort is taken to mean a UrlExposure configuration; such rows show the exposed
        // URL instead of the status-driven content.
        val portConfiguration = port.configuration as PortConfiguration.UrlExposure
        updateRowAsExposed(portConfiguration, remotePortValueTextBox, portUrlGrid)
      }
      else {
        updatePortStatus(statusProperty.status.value, remotePortValueTextBox, portUrlGrid)
      }
    }

    // Runs after the status and port handlers are attached, so a row that is read-only gets its
    // read-only link and disabled controls.
    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, portUrlGrid, nameTextBox)
    }

    return portUrlGrid
  }

  /**
   * Rejects text that is not an integer with a generic message and numbers outside validPortsRange
   * with a message naming the range; anything else passes.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val port = portString.toIntOrNull()
    return if (port == null) {
      ValidationCheckResult(
        errorMessage = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.invalid.port"),
        states = ValidationStates.validationError
      )
    }
    else if (!isPortNumberValid(port)) {
      ValidationCheckResult(
        errorMessage = PlatformSplitBundle.message("port.forwarding.error.port.out.of.valid.range.message", port, PortForwardingConfiguration.validPortsRange.toString()),
        states = ValidationStates.validationError
      )
    }
    else {
      ValidationCheckResult(states = ValidationStates.validationPassed)
    }
  }

  /**
   * A non-empty result from the backend-side filter over the session's ports means the port is
   * already forwarded.
   */
  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    val forwardedPorts = PerClientPortForwardingManager.getInstance(application.controllerSession).ports
    return ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, port).isNotEmpty()
  }

  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    val forwardedPorts = PerClientPortForwardingManager.getInstance(application.controllerSession).ports
    return ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, port).isNotEmpty()
  }

  /**
   * Blank passes so the local port can be left unset; otherwise the number must pass base
   * validation and not already be forwarded on the frontend side.
   */
  open val localPortTextBoxValidator: (String) -> ValidationCheckResult
    get() = check@{
      // An empty local port is allowed
      if (it.isBlank()) {
        return@check ValidationCheckResult(states = ValidationStates.validationPassed)
      }
      val portBaseValidationResult = validatePortString(it)
      if (portBaseValidationResult.states != ValidationStates.validationPassed) return@check portBaseValidationResult
      val castedLocalPort = it.toIntOrNull()
      if (castedLocalPort == null) {
        return@check ValidationCheckResult(errorMessage = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.invalid.port"),
                                           states = ValidationStates.validationError)
      }
      if (isFrontendPortAlreadyForwarded(castedLocalPort)) {
        return@check ValidationCheckResult(errorMessage = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.local.port.already.forwarded"),
                                           states = ValidationStates.validationError)
      }
      ValidationCheckResult(states = ValidationStates.validationPassed)
    }

  /**
   * Unlike the local validator, blank fails here because validatePortString rejects it; toInt
   * cannot throw since non-integers were already rejected.
   */
  open val remotePortTextBoxValidator: (String) -> ValidationCheckResult
    get() = check@{
      val portBaseValidationResult = validatePortString(it)
      if (portBaseValidationResult.states != ValidationStates.validationPassed) return@check portBaseValidationResult
      val castedPort = it.toInt()
      if (isBackendPortAlreadyForwarded(castedPort)) {
        return@check ValidationCheckResult(errorMessage = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.remote.port.already.forwarded"),
                                           states = ValidationStates.validationError)
      }
      ValidationCheckResult(states = ValidationStates.validationPassed)
    }

  /**
   * Starts from the error icon and tooltip and overrides them per status; the remote error flag is
   * kept while the local flag is cleared.
   */
  private fun updatePortStatus(status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    var icon = AllIcons.General.BalloonError
    var tooltip = getErrorTooltipMessage()
    val forwardedPort = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value
    // the local port text box of the previous status is gone, and so is its error
    val localPortTextBoxLifetime = localPortTextBoxLifetimes.next()
    localPortHasError = false
    myHasError.set(remotePortHasError)
    when (status) {
      is PortForwardingStatus.Success -> {
        // Once forwarding has succeeded, the remote port can no longer be edited.
        remotePortValueTextBox.enabled.set(false)
        forwardedPort?.let {
          val localPortAddressLink = createLocalUrlLink(lifetime, it, localPortValue, remotePortValue)
          localPortWithUrlGrid.setElement(localPortAddressLink)
          // A presentation icon or tooltip from the port takes precedence over the default
          // forwarded ones.
          icon = it.presentation.icon ?: forwardedIcon

          tooltip = it.presentation.tooltip ?: getForwardedStateTooltipMessage()
        }
      }
      is PortForwardingStatus.Pending -> {
        icon = status.defaultIcon
        tooltip = status.getMessage(forwardedPort)
        // A new local port box is built on every pending update and bound to the fresh lifetime,
        // so only the newest box reports errors.
        val forwardingUrlTextBox = textBox(
          property = localPortValueProperty,
          lifetime = localPortTextBoxLifetime
        ).withValidationRule(lifetime = localPortTextBoxLifetime, validation = localPortTextBoxValidator).also {
          it.validationResult.advise(localPortTextBoxLifetime) { validationResult ->
            localPortHasError = validationResult.state != ValidationStates.validationPassed
            myHasError.set(remotePortHasError || localPortHasError)
          }
        }
        localPortWithUrlGrid.setElement(forwardingUrlTextBox)
      }
      is PortForwardingStatus.Error -> {
        icon = errorIcon
        tooltip = getErrorTooltipMessage()
        // The label shows the generic error text, not the reason carried by the Error status.
        val errorLabel = label(getErrorTooltipMessage())
        localPortWithUrlGrid.setElement(errorLabel)
      }
    }
    // Tooltip and icon are published last, after the grid content is set.
    tooltipProperty.set(tooltip)
    statusProperty.icon.set(icon)
  }

  /**
   * Shows the link whatever the current status, then disables the remote box, the local grid and
   * the name box.
   */
  private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid, nameTextBox: BeTextBox) {
    tooltipProperty.set(getReadOnlyTooltipText())
    forwardedPortProperty.value?.let {
      val localPortAddressLink = createLocalUrlLink(lifetime, it, localPortValueProperty.value, remotePortValueProperty.value)
      localPortWithUrlGrid.setElement(localPortAddressLink)
    }
    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }

  private fun updateRowAsExposed(portConfiguration: PortConfiguration.UrlExposure, remotePortValueTextBox: BeTextBox, localPortUrlGrid: BeGrid) {
    // The exposed URL replaces the local port text, so the link's text and target are the same
    // URL.
    localPortValueProperty.set(portConfiguration.exposedUrl)

    val link = link(
      text = localPortValueProperty.value,
      lifetime = lifetime,
      target = portConfiguration.exposedUrl
    )
    localPortUrlGrid.setElement(link)

    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }

  companion object {
    /**
     * Shared by every row: the logger, the two status icons and the localized tooltip texts.
     */
    private val logger = thisLogger()
    private val errorIcon = AllIcons.General.BalloonError
    private val forwardedIcon = AllIcons.General.InspectionsOK

    private fun getErrorTooltipMessage() = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.error")

    private fun getForwardedStateTooltipMessage() = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.forwarded")

    private fun getReadOnlyTooltipText() = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.state.readonly")

    /**
     * Every port check in this file goes through PortForwardingConfiguration.validPortsRange.
     */
    private fun isPortNumberValid(port: Int): Boolean = port in PortForwardingConfiguration.validPortsRange
  }

}

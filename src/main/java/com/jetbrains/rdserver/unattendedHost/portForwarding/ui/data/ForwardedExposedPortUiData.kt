/*
 * Backs a UI row for a port exposed through a URL. The remote port is the editable target, and the
 * counterpart column holds the exposed URL, which cannot be edited. The remote text box validator
 * chains two checks: first the base port-string check, then an attempt to parse the text as a URL.
 * The local validator always passes. Resetting copies the configuration's exposed URL into the
 * local property. Unlike the direct and reverse rows, this class registers no port-value link in
 * an init block.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

class ForwardedExposedPortUiData(lifetime: Lifetime,
                                 forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {

  companion object {
    private val logger = thisLogger()
  }

  /**
   * Returns the private field at the end of the class, which is true here.
   */
  override fun isReadOnly() = isReadOnly

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl {
    return remotePortTextBox
  }

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl {
    return localPortUrl
  }

  override fun getPortToForwardOrNull(): Int? {
    return getValidPortNumberOrNull(remotePortValueProperty.value)
  }

  override fun getPreferedServerSocketPortNumberOrNull(): Int? {
    return getValidPortNumberOrNull(localPortValueProperty.value)
  }

  /**
   * Returns the base validatePortString result unchanged whenever it is not validationPassed, so
   * the URL check runs only on strings that already passed the port check, and the user sees at
   * most one message.
   */
  override val remotePortTextBoxValidator get() = { portString: String ->
    val portBaseValidationResult = validatePortString(portString)
    if (portBaseValidationResult.states != ValidationStates.validationPassed) {
      portBaseValidationResult
    }
    else {
      validateExposedUrlTextField(portString)
    }
  }

  override val localPortTextBoxValidator get() = { _: String  ->
    // Not editable, bypass validation
    ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  override val name = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.port.type.exposed.name")

  override val targetPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.remote.label.text")

  override val counterpartPortPrefix: String = SplitBackendBundle.message("backend.control.center.port.forwarding.tab.exposed.label.text")

  override val targetPortValueProperty: IProperty<String>
    get() = remotePortValueProperty

  override val counterpartPortValueProperty: IProperty<String>
    get() = localPortValueProperty

  override fun onReset(forwardedPort: ForwardedPort) {
    // Only a UrlExposure configuration carries exposedUrl; any other type is logged as an error
    // and leaves the row unchanged.
    val configuration = forwardedPort.configuration as? PortConfiguration.UrlExposure ?: run {
      logger.error("Unable to get configuration for exposed port: $forwardedPort")
      return
    }

    // The URL goes into the local-port property, which counterpartPortValueProperty returns, so it
    // appears in the counterpart column.
    localPortValueProperty.set(configuration.exposedUrl)
  }

  private fun validateExposedUrlTextField(urlString: String): ValidationCheckResult {
    // Empty or whitespace-only text counts as valid and skips parsing.
    if (urlString.isBlank()) return ValidationCheckResult(states = ValidationStates.validationPassed)

    // Prefix with a scheme so the value can be parsed as a URL
    val forwardingUrl = "http://$urlString"
    // Validity needs both steps: the URL constructor must accept the text, and toURI must then
    // succeed. Each rejects different inputs, and a throw from either makes the result false.
    val isUrlValid = try {
      val url = URL(forwardingUrl)
      url.toURI()
      true
    }
    catch (e: MalformedURLException) {
      false
    }
    catch (e: URISyntaxException) {
      false
    }
    catch (t: Throwable) {
      run {
        if (logger.isDebugEnabled) {
          logger.debug("Unexpected error parsing the exposed URL in port forwarding: ${t.message}", null)
        }
      }
      false
    }

    // Every parse failure maps to the same localized error text, with no detail about the cause.
    if (!isUrlValid) {
      return ValidationCheckResult(
        SplitBackendBundle.message("backend.control.center.port.forwarding.tab.invalid.url"),
        states = ValidationStates.validationError
      )
    }

    return ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  private val isReadOnly = true
}

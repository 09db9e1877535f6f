/*
 * Describes how the controller's client presents this host and lets code replace that description
 * at runtime. GatewayCustomization bundles the title, icon, control-center provider and
 * exit-dialog settings. By default these are the product name, the small application icon, a
 * default provider and a disabled exit dialog. The service holds one customization in a reactive
 * property, and advise passes the current value and each later replacement to the handler for as
 * long as the lifetime lasts.
 */
package com.jetbrains.rdserver.unattendedHost.customization

import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.components.Service
import com.intellij.ui.loadSmallApplicationIcon
import com.intellij.ui.scale.ScaleContext
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.DefaultGatewayControlCenterProvider
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import javax.swing.Icon

/** What the controller's client shows of this host: title, icon, control center and exit dialog. */
class GatewayCustomization(
  val title: String = ApplicationNamesInfo.getInstance().fullProductName,
  val icon: Icon = loadSmallApplicationIcon(ScaleContext.create()),
  val controlCenter: GatewayControlCenterProvider = DefaultGatewayControlCenterProvider(),
  val exitCustomization: GatewayExitCustomization = GatewayExitCustomization(),
)

/**
 * By default the dialog is off, only the primary button counts as exiting, and all three actions
 * do nothing; subclasses override the hooks they need.
 */
open class GatewayExitCustomization(
  val isEnabled: Boolean = false,
  val rememberId: String? = null,
  val title: String = "",
  val body: String = "",
  val exitSilently: Boolean = false,
  val primaryActionButtonText: String? = null,
  val secondaryActionButtonText: String? = null,
  val thirdActionButtonText: String? = null,
) {
  open fun primaryActionWillExit(): Boolean = true
  open fun secondaryActionWillExit(): Boolean = false
  open fun thirdActionWillExit(): Boolean = false
  open fun primaryAction() {}
  open fun secondaryAction() {}
  open fun thirdAction() {}
}

@Service
class GatewayClientCustomization {
  /**
   * Starts from the defaults, so the product name and icon are loaded when the service is created.
   */
  val customization = Property(GatewayCustomization())

  fun advise(lifetime: Lifetime, handler: (GatewayCustomization) -> Unit) = customization.advise(lifetime, handler)
}

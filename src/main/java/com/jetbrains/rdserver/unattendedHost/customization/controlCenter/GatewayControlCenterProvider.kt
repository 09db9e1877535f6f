/*
 * Supplies the controller's control center: short and long host names with a display kind, the
 * main control, its header and its tabs. Each is built for a lifetime, and getTabs receives the
 * tab filter to apply.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab.GatewayControlCenterTabFilter

interface GatewayControlCenterProvider {
  val hostnameShort: String
  val hostnameLong: String
  val hostnameDisplayKind: GatewayHostnameDisplayKind
  /**
   * The short host name's length limit is 22 unless an implementation overrides it.
   */
  val hostnameShortMaxLength: Int get() = 22

  fun getControl(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo, project: Project): BeControl
  fun getHeader(lifetime: Lifetime, additionalInfo: GatewayAdditionalInfo): BeControl
  fun getTabs(lifetime: Lifetime, project: Project, filter: GatewayControlCenterTabFilter): BeTabbedControl
}

/*
 * Extension point for tabs of the controller's control center. Each tab gives a localized title, a
 * per-project availability check and a control built for a lifetime.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.annotations.Nls

/** A tab of the controller's control center. */
interface GatewayControlCenterTabProvider {
  @get:Nls
  val title: String

  /**
   * A tab is available for every project unless this is overridden.
   */
  fun isAvailable(project: Project): Boolean = true

  fun getControl(lifetime: Lifetime, project: Project): BeControl

  companion object {
    val EP_NAME = ExtensionPointName<GatewayControlCenterTabProvider>("com.jetbrains.rdserver.unattendedHost.gatewayControlCenterTabProvider")
  }
}

/*
 * Extension point for extra metric controls. PerformanceGatewayTab puts one row per registered
 * provider above its built-in rows, in extension-list order.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.performance

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** A control shown at the top of the performance tab. */
interface MetricControlProvider {
  val id: String

  fun getControl(lifetime: Lifetime): BeControl

  companion object {
    val EP_NAME = ExtensionPointName<MetricControlProvider>("com.jetbrains.rdserver.unattendedHost.metricControlProvider")
  }
}

/*
 * Predicate that decides, per tab provider, whether the control center shows that tab.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider

fun interface GatewayControlCenterTabFilter {
  fun shouldShowTab(tab: GatewayControlCenterTabProvider): Boolean
}

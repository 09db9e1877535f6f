package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.intellij.openapi.components.Service
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property

/** The filter deciding which control-center tabs are shown; every change rebuilds the tabs. */
@Service
class GatewayControlCenterTabFilterCustomization {
  val filter = Property(GatewayControlCenterTabFilter { true })

  fun advise(lifetime: Lifetime, handler: (GatewayControlCenterTabFilter) -> Unit) = filter.advise(lifetime, handler)
}

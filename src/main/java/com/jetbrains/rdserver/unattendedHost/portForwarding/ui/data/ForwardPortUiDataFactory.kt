/*
 * Chooses which UI data class wraps a forwarded port, based on its configuration, and maps such UI
 * data back to a port direction.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    // Checks run in order, so a configuration that is both per-client reversed and exposed becomes
    // reversed UI data; a configuration matching neither check falls through to direct.
    return when {
      isPerClientReversedForwardedPort(port.configuration) -> ForwardedReversePortUiData(lifetime, port)
      isExposedPort(port.configuration) -> ForwardedExposedPortUiData(lifetime, port)
      else -> ForwardedDirectPortUiData(lifetime, port)
    }
  }

  fun ForwardedPortUiData.toPortDirectionType(): PortDirectionType {
    // Exposed UI data also maps to DIRECT, since only the reversed class is singled out.
    return when(this) {
      is ForwardedReversePortUiData -> PortDirectionType.REVERSED
      else -> PortDirectionType.DIRECT
    }
  }
}

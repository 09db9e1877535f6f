// Stand-in for the IDE host: the property forms of the port-configuration checks
package com.jetbrains.rd.platform.codeWithMe.portForwarding

val PortConfiguration.isPerClientReversedForwardedPort: Boolean get() = isPerClientReversedForwardedPort(this)
val PortConfiguration.isExposedPort: Boolean get() = isExposedPort(this)

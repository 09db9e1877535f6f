package com.jetbrains.rdserver.unattendedHost

/**
 * A special version of the unattended host starter that relies on the previous 'cwmHost' name for the command line launcher.
 */
class UnattendedHostHeadlessStarter : UnattendedHostStarter() {
  override val legacyCommandName: String = "cwmHost"
}

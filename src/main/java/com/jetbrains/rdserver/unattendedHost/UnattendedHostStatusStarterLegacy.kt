/*
 * Runs the status command under the deprecated name cwmHostStatus, which makes it log a
 * deprecation warning.
 */
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostStatusStarterLegacy : UnattendedHostStatusStarter() {
  override val legacyCommandName: String = "cwmHostStatus"
}

/*
 * Declares two application modes, Default and RemoteDev, with no extra state.
 */
package com.jetbrains.rdserver.unattendedHost

enum class AppModeEnum {
  Default,
  RemoteDev
}

// Stand-in for the IDE host: the operating system of the controlling client
package com.intellij.openapi.client

import com.intellij.openapi.components.service

class ClientSystemInfo {
  var isMac = false
    private set
  var isWindows = false
    private set
  var isWaylandToolkit = false
    private set

  fun setMacClient(value: Boolean) { isMac = value }
  fun setWindowsClient(value: Boolean) { isWindows = value }
  fun setWaylandToolkitClient(value: Boolean) { isWaylandToolkit = value }

  companion object {
    @JvmStatic fun getInstance(): ClientSystemInfo? = service<ClientSystemInfo>()
  }
}

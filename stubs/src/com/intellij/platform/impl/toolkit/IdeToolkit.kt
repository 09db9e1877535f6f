// Stand-in for the IDE host: the IDE's AWT toolkit, told whether the client runs on macOS
package com.intellij.platform.impl.toolkit

import com.intellij.openapi.components.service

class IdeToolkit {
  private var macClient = false
  val isMacClient: Boolean get() = macClient

  fun setMacClient(value: Boolean) { macClient = value }

  companion object {
    @JvmStatic fun getInstance(): IdeToolkit = service()
  }
}

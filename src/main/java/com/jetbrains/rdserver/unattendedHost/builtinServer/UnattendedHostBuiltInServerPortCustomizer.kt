package com.jetbrains.rdserver.unattendedHost.builtinServer

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.reactive.Signal
import org.jetbrains.ide.BuiltInServerManager

// Holds the built-in server port the controller asked for and rebinds the server to it
@Service
class UnattendedHostBuiltInServerPortCustomizer {
  companion object {
    fun getInstance(): UnattendedHostBuiltInServerPortCustomizer = service()
  }

  val portChangedEvent = Signal<Int>()

  @Volatile
  private var customPort: Int? = null

  fun setCustomPort(port: Int) {
    customPort = port
  }

  fun rebindCurrentPort(): Boolean {
    val port = customPort ?: return false
    val manager = BuiltInServerManager.getInstance()
    val oldPort = manager.port
    if (!manager.rebind(port)) return false
    // announced after the caller has handled the rebind itself
    if (oldPort != port) ApplicationManager.getApplication().invokeLater { portChangedEvent.fire(port) }
    return true
  }
}

// Stand-in for the IDE host: the built-in web server's settings
package org.jetbrains.builtInWebServer

import com.intellij.openapi.components.service
import org.jetbrains.ide.BuiltInServerManager

class BuiltInServerOptions {
  var builtInServerPort: Int = BuiltInServerManager.getInstance().port

  companion object {
    fun getInstance(): BuiltInServerOptions = service()
  }
}

// Stand-in for the IDE host: the mode the host runs in (the launcher sets idea.remote.dev.host=true)
package com.intellij.idea

object AppMode {
  @JvmStatic fun isRemoteDevHost(): Boolean = System.getProperty("idea.remote.dev.host") == "true"
  @JvmStatic fun isRunningFromDevBuild(): Boolean = false
}

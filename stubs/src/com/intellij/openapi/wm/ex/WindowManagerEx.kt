// Stand-in for the IDE host: the window manager of a headless host
package com.intellij.openapi.wm.ex

import java.awt.KeyboardFocusManager
import java.awt.Window

class WindowManagerEx private constructor() {
  val mostRecentFocusedWindow: Window? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

  companion object {
    private val instance = WindowManagerEx()
    @JvmStatic fun getInstanceEx(): WindowManagerEx = instance
  }
}

// Stand-in for the IDE host: the event queue's popups and the time of the last input from a client
package com.intellij.ide

import java.awt.Window

class IdeEventQueue private constructor() {
  @Volatile private var lastInput = System.currentTimeMillis()

  val popupManager = PopupManager()

  /** Milliseconds since the last input event (or since start). */
  val idleTime: Long get() = System.currentTimeMillis() - lastInput

  fun onInput() {
    lastInput = System.currentTimeMillis()
  }

  class PopupManager {
    fun closeAllPopups(): Boolean = Window.getWindows().filter { it.type == Window.Type.POPUP && it.isShowing }.onEach { it.dispose() }.isNotEmpty()
  }

  companion object {
    private val instance = IdeEventQueue()
    @JvmStatic fun getInstance(): IdeEventQueue = instance
  }
}

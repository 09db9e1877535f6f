/*
 * An application-level service that answers status questions from live platform state: whether a
 * controller session exists, the event queue's idle time in whole seconds, and whether any
 * progress indicator is running.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.impl.CoreProgressManager
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

@Service(Service.Level.APP)
class UnattendedHostActivityTracker {
  companion object {
    fun getInstance(): UnattendedHostActivityTracker = service<UnattendedHostActivityTracker>()
  }

  fun isControllerConnected(): Boolean = getControllerSessionOrNull(application) != null

  // The controller's input reaches the host as input events
  val secondsSinceLastControllerActivity: Long
    get() = IdeEventQueue.getInstance().idleTime / 1000

  /**
   * Reads the running indicators on each access; nothing is cached.
   */
  val anyProgressRunning: Boolean
    get() = CoreProgressManager.getCurrentIndicators().isNotEmpty()
}

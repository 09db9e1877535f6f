// Stand-in for the IDE host: keeps dispatching events on the EDT (a secondary loop) until the condition holds
package com.intellij.openapi.progress.impl

import com.intellij.ide.IdeEventQueue
import java.awt.EventQueue
import java.awt.Toolkit
import kotlin.concurrent.thread

fun IdeEventQueue.pumpEventsForHierarchy(exitCondition: () -> Boolean) {
  val loop = if (EventQueue.isDispatchThread()) Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop() else null
  val waiter = thread(isDaemon = true, name = "pumpEventsForHierarchy") {
    while (!exitCondition()) Thread.sleep(10)
    loop?.exit()
  }
  if (loop != null) loop.enter() else waiter.join()
}

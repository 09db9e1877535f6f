// Stand-in for the IDE host: the pool of errors the host records
package com.intellij.diagnostic

import java.util.concurrent.CopyOnWriteArrayList

class LogMessage(val message: String, val throwable: Throwable?)

class MessagePool private constructor() {
  private val listeners = CopyOnWriteArrayList<(LogMessage) -> Unit>()
  val messages = CopyOnWriteArrayList<LogMessage>()

  fun addListener(listener: (LogMessage) -> Unit) { listeners.add(listener) }

  fun addIdeFatalMessage(message: LogMessage) {
    messages.add(message)
    listeners.forEach { it(message) }
  }

  companion object {
    private val instance = MessagePool()
    @JvmStatic fun getInstance(): MessagePool = instance
  }
}

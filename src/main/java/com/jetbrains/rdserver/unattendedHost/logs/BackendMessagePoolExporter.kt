/*
 * A message-pool listener, registered once when the service is created, pushes each recorded
 * message into a shared flow that messageFlow exposes read-only. Each logger-model extension
 * created for a client session starts a coroutine built from its model.
 */
package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.LogMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

// Publishes the errors the host records in its message pool, so that every client's logger model receives them
@Service
class BackendMessagePoolExporter {
  companion object {
    fun getInstance(): BackendMessagePoolExporter = service()
  }

  /**
   * tryEmit never suspends the pool's listener. With no collector a message is not kept, and when
   * 256 messages are already waiting on a slow collector it returns false and drops the message.
   */
  private val messages = MutableSharedFlow<LogMessage>(extraBufferCapacity = 256)
  val messageFlow: Flow<LogMessage> get() = messages

  init {
    MessagePool.getInstance().addListener { messages.tryEmit(it) }
  }

  class MyLoggerExtListener : RootExtListener<LoggerModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LoggerModel) {
      // UNDISPATCHED runs the block at once on this thread up to its first suspension, inside the
      // scope of the extension's lifetime.
      lifetime.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED,
                                     block = MessageFlowForwarder(model))
    }
  }
}

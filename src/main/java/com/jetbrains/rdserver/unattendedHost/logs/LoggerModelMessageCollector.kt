/*
 * Turns each collected message into a protocol message added to the model's message list.
 */
package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.LogMessage
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.ide.model.loggers.RdLogMessage
import kotlinx.coroutines.flow.FlowCollector

// Forwards each host error into the client's logger model
internal class LoggerModelMessageCollector(
  private val model: LoggerModel
) : FlowCollector<LogMessage> {
  override suspend fun emit(value: LogMessage) {
    // The stack trace is sent as text, or null when there is no throwable.
    model.messages.add(RdLogMessage(value.message, value.throwable?.stackTraceToString()))
  }
}

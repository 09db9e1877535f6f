/*
 * Collects the backend message pool's message flow into a collector bound to the given logger
 * model.
 */
package com.jetbrains.rdserver.unattendedHost.logs

import com.jetbrains.ide.model.loggers.LoggerModel
import kotlinx.coroutines.CoroutineScope

internal class MessageFlowForwarder(
  private val model: LoggerModel
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends here until the flow completes or the calling coroutine is cancelled.
    BackendMessagePoolExporter.getInstance().messageFlow.collect(
      LoggerModelMessageCollector(model)
    )
  }
}

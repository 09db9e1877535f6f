// Stand-in for the IDE host: the id of the client a piece of work runs for (thread-local, carried into coroutines)
package com.intellij.codeWithMe

import kotlinx.coroutines.asContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val value: String) {
  companion object {
    private val threadClientId = ThreadLocal<ClientId?>()
    @JvmStatic val localId: ClientId = ClientId("Host")
    @JvmStatic val current: ClientId get() = threadClientId.get() ?: localId
    @JvmStatic val currentOrNull: ClientId? get() = threadClientId.get()

    @JvmStatic fun <T> withExplicitClientId(clientId: ClientId, action: () -> T): T {
      val old = threadClientId.get()
      threadClientId.set(clientId)
      try { return action() } finally { threadClientId.set(old) }
    }

    internal fun contextElement(clientId: ClientId): CoroutineContext = threadClientId.asContextElement(clientId)
  }
}

fun ClientId.asContextElement(): CoroutineContext = ClientId.contextElement(this)

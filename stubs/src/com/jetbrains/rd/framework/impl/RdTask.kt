// Stand-in for the IDE host: rd calls and their tasks, answered in memory by whoever set the handler (the wire is not rebuilt)
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture

class RdTask<T> internal constructor(internal val future: CompletableFuture<T>) {
  companion object {
    fun <T> fromResult(value: T): RdTask<T> = RdTask(CompletableFuture.completedFuture(value))
  }
}

class RdCall<TReq, TRes> {
  @Volatile private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) { this.handler = handler }

  fun start(request: TReq): RdTask<TRes> =
    handler?.invoke(Lifetime.Eternal, request) ?: RdTask(CompletableFuture.failedFuture(IllegalStateException("No handler for the call")))
}

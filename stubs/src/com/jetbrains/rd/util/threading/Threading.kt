// Stand-in for the IDE host: rd schedulers, spin wait and list helpers
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.time.Duration
import java.util.concurrent.Executors

class SingleThreadScheduler(lifetime: Lifetime, name: String) : IScheduler {
  private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
  init {
    lifetime.onTermination { executor.shutdown() }
  }
  override fun queue(action: () -> Unit) { if (!executor.isShutdown) executor.execute(action) }
}

object SpinWait {
  fun spinUntil(lifetime: Lifetime, timeout: Duration, condition: () -> Boolean): Boolean {
    val deadline = System.nanoTime() + timeout.toNanos()
    while (lifetime.isAlive && System.nanoTime() < deadline) {
      if (condition()) return true
      Thread.sleep(10)
    }
    return condition()
  }
}

// Stand-in for the IDE host: rd lifetimes (nested, terminated once, with termination actions and a coroutine scope)
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime internal constructor() {
  private val actions = CopyOnWriteArrayList<() -> Unit>()
  @Volatile private var terminated = false
  val isAlive: Boolean get() = !terminated

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTermination(action: () -> Unit) {
    synchronized(this) { if (!terminated) { actions.add(action); return } }
    action()
  }

  fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
    if (!isAlive) return
    opening()
    onTermination(terminationAction)
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    onTermination { nested.terminate() }
  }

  internal fun doTerminate(): Boolean {
    synchronized(this) { if (terminated) return false; terminated = true }
    actions.asReversed().forEach { runCatching(it) }
    actions.clear()
    return true
  }

  companion object {
    val Eternal: Lifetime = LifetimeDefinition()
    val eternal: Lifetime @JvmName("eternalLower") get() = Eternal
    val Terminated: Lifetime = LifetimeDefinition().apply { terminate() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate(): Boolean = doTerminate()
}

val Lifetime.isAlive: Boolean get() = this.isAlive

fun Lifetime.intersect(other: Lifetime): Lifetime = createNested().also { nested -> other.onTermination { nested.terminate() } }

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition = LifetimeDefinition().apply { terminate() }
  val isTerminated: Boolean get() = !current.isAlive

  @Synchronized
  fun next(): LifetimeDefinition {
    current.terminate()
    return parent.createNested().also { current = it }
  }

  @Synchronized
  fun terminateCurrent() { current.terminate() }
}

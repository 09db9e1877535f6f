// Stand-in for the IDE host: update queue that runs queued updates after a delay, merging those with the same id
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.SwingUtilities

abstract class Update(val identity: Any) : Runnable {
  companion object {
    fun create(identity: Any, task: () -> Unit): Update = object : Update(identity) {
      override fun run() = task()
    }
  }
}

class MergingUpdateQueue(
  val name: String,
  private val mergingTimeSpan: Int,
  @Volatile private var isActive: Boolean,
  modalityStateComponent: JComponent?,
  parent: Disposable?,
  activationComponent: JComponent?,
  private val executeInDispatchThread: Boolean,
) : Disposable {
  private val pending = LinkedHashMap<Any, Update>()

  init {
    if (parent != null) Disposer.register(parent, this)
  }

  fun queue(update: Update) = synchronized(pending) {
    // An inactive queue drops the update here; the IDE's queue holds it until activated.
    if (!isActive) return
    // A queued update with the same id is replaced; one flush is scheduled per batch
    if (pending.isEmpty()) timer.schedule(::flush, mergingTimeSpan.toLong(), TimeUnit.MILLISECONDS)
    pending[update.identity] = update
  }

  private fun flush() {
    val updates = synchronized(pending) { pending.values.toList().also { pending.clear() } }
    val run = { updates.forEach { it.run() } }
    if (executeInDispatchThread) SwingUtilities.invokeLater(run) else run()
  }

  override fun dispose() = synchronized(pending) {
    isActive = false
    pending.clear()
  }

  companion object {
    val ANY_COMPONENT: JComponent = object : JComponent() {}
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "MergingUpdateQueue").apply { isDaemon = true } }
  }
}

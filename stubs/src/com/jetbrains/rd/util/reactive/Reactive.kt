// Stand-in for the IDE host: rd reactive primitives (signals, properties, optional properties, viewable lists)
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IScheduler {
  fun queue(action: () -> Unit)
}

open class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()
  private var scheduler: IScheduler? = null

  fun setScheduler(scheduler: IScheduler) { this.scheduler = scheduler }

  fun fire(value: T) {
    val all = handlers.toList()
    val run = { all.forEach { it(value) } }
    scheduler?.queue(run) ?: run()
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val change = Signal<T>()
  @Volatile private var current: T = initial
  override var value: T
    get() = current
    set(newValue) {
      if (current == newValue) return
      current = newValue
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(current)
  }
}

interface IOptPropertyView<out T> : ISource<T> {
  val valueOrNull: T?
}

interface IOptProperty<T> : IOptPropertyView<T> {
  fun set(newValue: T)
}

class OptProperty<T : Any>() : IOptProperty<T> {
  constructor(initial: T) : this() { set(initial) }
  private val holder = Property<T?>(null)
  override val valueOrNull: T? get() = holder.value

  override fun set(newValue: T) { holder.value = newValue }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = holder.advise(lifetime) { it?.let(handler) }
}

class Maybe<out T>(private val present: Boolean, private val v: T?) {
  val asNullable: T? get() = if (present) v else null
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev = Maybe<T>(false, null)
  advise(lifetime) { cur -> handler(prev, cur); prev = Maybe(true, cur) }
}

/**
 * The handler gets the outer lifetime, which does not end when the value turns false, unlike rd,
 * whose whenTrue hands over a lifetime that ends on that change.
 */
fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) {
  advise(lifetime) { if (it) handler(lifetime) }
}

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) {
  advise(lifetime) { target.set(it) }
}

interface IViewableList<T> : MutableList<T> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    /**
     * Unlike rd's Remove event, this one holds no removed element.
     */
    class Remove<T>(index: Int) : Event<T>(index)
  }
}

class ViewableList<T> : java.util.AbstractList<T>(), IViewableList<T>, ISource<IViewableList.Event<T>> {
  private val items = ArrayList<T>()
  private val changes = Signal<IViewableList.Event<T>>()

  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    modCount++
    changes.fire(IViewableList.Event.Add(index, element))
  }

  override fun removeAt(index: Int): T {
    val old = items.removeAt(index)
    modCount++
    changes.fire(IViewableList.Event.Remove(index))
    return old
  }

  /**
   * Subscribers see this as a Remove and then an Add at the same index, where rd's list sends a
   * single Update event.
   */
  override fun set(index: Int, element: T): T {
    val old = removeAt(index)
    add(index, element)
    return old
  }

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    changes.advise(lifetime, handler)
    items.forEachIndexed { i, item -> handler(IViewableList.Event.Add(i, item)) }
  }
}

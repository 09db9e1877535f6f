// Stand-in for the IDE host: disposer tree, user data keys and OS facts
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()

  fun newDisposable(parent: Disposable, debugName: String): Disposable =
    object : Disposable {
      override fun dispose() {}
      override fun toString() = debugName
    }.also { register(parent, it) }

  /**
   * This stub only records the link. The IDE's Disposer throws when the parent is already disposed
   * or the child is registered elsewhere.
   */
  fun register(parent: Disposable, child: Disposable) = synchronized(children) {
    parents[child] = parent
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  fun dispose(disposable: Disposable) {
    val kids = synchronized(children) {
      parents.remove(disposable)?.let { parent -> children[parent]?.run { remove(disposable); if (isEmpty()) children.remove(parent) } }
      children.remove(disposable)
    }.orEmpty()
    kids.asReversed().forEach { dispose(it) }
    // A second dispose of the same object runs dispose() again here. The IDE's Disposer ignores an
    // object it has already disposed.
    disposable.dispose()
  }
}

class Key<T>(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

object SystemInfo {
  private val os = System.getProperty("os.name").lowercase()
  val isWindows = os.startsWith("windows")
  val isLinux = os.startsWith("linux")
}

object SystemInfoRt {
  val isUnix = !SystemInfo.isWindows
}

// Stand-in for the IDE host: the application message bus (topics, connections, publishers, plugin.xml listeners)
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PluginDescriptors
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Unlike the platform's Topic, this one has no display name or broadcast direction; subscribers
 * are grouped by listener class alone.
 */
class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = mutableListOf<Pair<Topic<*>, Any>>()
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    synchronized(subscriptions) { subscriptions.add(topic to handler) }
    bus.handlers(topic.listenerClass).add(handler)
  }
  override fun dispose() {
    synchronized(subscriptions) { subscriptions.forEach { (t, h) -> bus.handlers(t.listenerClass).remove(h) }; subscriptions.clear() }
  }
}

class MessageBus {
  private val subscribers = ConcurrentHashMap<Class<*>, MutableList<Any>>()
  private val declared = ConcurrentHashMap<Class<*>, List<Any>>()

  internal fun handlers(listenerClass: Class<*>): MutableList<Any> = subscribers.computeIfAbsent(listenerClass) { CopyOnWriteArrayList() }

  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection(this).also { Disposer.register(parent, it) }

  /**
   * Builds a fresh proxy on each call, where the platform caches one publisher per topic.
   */
  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val cls = topic.listenerClass
    return Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      val fromXml = declared.computeIfAbsent(cls) { c ->
        PluginDescriptors.applicationListeners.filter { it.first == c.name }.map { PluginDescriptors.instantiate(it.second) }
      }
      for (handler in fromXml + handlers(cls)) {
        try { method.invoke(handler, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
      }
      null
    } as L
  }
}

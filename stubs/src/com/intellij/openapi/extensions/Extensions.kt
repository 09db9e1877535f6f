// Stand-in for the IDE host: extension points filled from plugin.xml <extensions>
package com.intellij.openapi.extensions

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PluginDescriptors
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionNotApplicableException private constructor() : RuntimeException(null, null, false, false) {
  companion object {
    @JvmStatic fun create(): ExtensionNotApplicableException = ExtensionNotApplicableException()
  }
}

class ExtensionPoint<T : Any> internal constructor(val name: String) {
  private val added = CopyOnWriteArrayList<T>()
  private val loaded: List<Pair<T, Map<String, String>>> by lazy {
    // Extensions keep descriptor load order here; IntelliJ also sorts them by their order
    // attribute (first, last, before, after).
    PluginDescriptors.extensions(name).mapNotNull { attrs ->
      val className = attrs["implementation"] ?: attrs["instance"] ?: attrs["serviceImplementation"] ?: return@mapNotNull null
      try {
        @Suppress("UNCHECKED_CAST")
        (PluginDescriptors.instantiate(className) as T) to attrs
      }
      catch (e: ExtensionNotApplicableException) { null }
      catch (e: Throwable) {
        Logger.getInstance(ExtensionPoint::class.java).warn("Cannot create extension $className of $name", e)
        null
      }
    }
  }

  val extensionsWithAttributes: List<Pair<T, Map<String, String>>> get() = loaded + added.map { it to emptyMap() }
  val extensionList: List<T> get() = extensionsWithAttributes.map { it.first }

  fun registerExtension(extension: T, parent: Disposable) {
    added.add(extension)
    com.intellij.openapi.util.Disposer.register(parent) { added.remove(extension) }
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  val point: ExtensionPoint<T>
    @Suppress("UNCHECKED_CAST")
    get() = points.computeIfAbsent(name) { ExtensionPoint<T>(it) } as ExtensionPoint<T>
  val extensionList: List<T> get() = point.extensionList
  val extensionsWithAttributes: List<Pair<T, Map<String, String>>> get() = point.extensionsWithAttributes

  fun forEachExtensionSafe(action: (T) -> Unit) {
    for (extension in extensionList) {
      try { action(extension) }
      catch (e: Throwable) { Logger.getInstance(ExtensionPointName::class.java).error("Extension $extension of $name failed", e) }
    }
  }

  companion object {
    private val points = ConcurrentHashMap<String, ExtensionPoint<*>>()
  }
}

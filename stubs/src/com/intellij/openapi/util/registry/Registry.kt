// Stand-in for the IDE host: the registry of keys declared in plugin.xml (<registryKey key defaultValue/>)
package com.intellij.openapi.util.registry

import com.intellij.openapi.application.PluginDescriptors
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  private val default: String get() = System.getProperty(key) ?: PluginDescriptors.registryDefaults[key] ?: throw MissingResourceException(key)
  private var value: String? = null

  fun asString(): String = value ?: default
  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().toInt()
  fun setValue(newValue: String) { value = newValue }
  fun setSelectedOption(option: String) { value = option }
  fun resetToDefault() { value = null }
}

/**
 * This is a class of its own, not the java.util.MissingResourceException that IntelliJ's registry
 * throws, so catching the JDK type misses it.
 */
class MissingResourceException(key: String) : RuntimeException("Registry key $key is not declared")

object Registry {
  private val values = ConcurrentHashMap<String, RegistryValue>()

  @JvmStatic fun get(key: String): RegistryValue = values.computeIfAbsent(key) { RegistryValue(it) }
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean =
    try { get(key).asBoolean() } catch (e: MissingResourceException) { defaultValue }
  @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
  @JvmStatic fun stringValue(key: String): String = get(key).asString()
}

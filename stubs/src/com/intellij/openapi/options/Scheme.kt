// Stand-in for the IDE host: named schemes and their managers (added, found, made current, removed; persistent ones saved to config/options)
package com.intellij.openapi.options

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

interface Scheme {
  val name: String
  /** Temporary schemes are never saved. */
  val isPersistent: Boolean get() = true

  companion object {
    @JvmStatic fun getBaseName(name: String): String = name
  }
}

class SchemeManager<T : Scheme>(private val fileSpec: String, bundled: List<T>, currentName: String?) {
  private val schemes = CopyOnWriteArrayList(bundled)
  @Volatile var activeScheme: T? = bundled.firstOrNull { it.name == currentName }
    private set
  val currentSchemeName: String? get() = activeScheme?.name
  val allSchemes: List<T> get() = schemes.toList()

  init { managers.add(this) }

  fun findSchemeByName(name: String): T? = schemes.firstOrNull { it.name == name }

  fun addScheme(scheme: T, replaceExisting: Boolean) {
    val old = findSchemeByName(scheme.name)
    if (old == null) schemes.add(scheme)
    else if (replaceExisting) {
      schemes[schemes.indexOf(old)] = scheme
      if (activeScheme === old) activeScheme = scheme
    }
  }

  fun setCurrent(scheme: T?) { activeScheme = scheme }

  fun removeScheme(scheme: T) {
    schemes.remove(scheme)
    if (activeScheme === scheme) activeScheme = null
  }

  /**
   * This stub writes one text file listing the names of the persistent schemes, not the separate
   * per-scheme files that IntelliJ's scheme manager keeps.
   */
  fun save() {
    val file = PathManager.getConfigDir().resolve("options/$fileSpec.txt")
    Files.createDirectories(file.parent)
    val current = activeScheme?.takeIf { it.isPersistent }?.name
    Files.write(file, listOf("current=${current ?: ""}") + schemes.filter { it.isPersistent }.map { it.name })
  }

  companion object {
    private val managers = CopyOnWriteArrayList<SchemeManager<*>>()
    fun saveAll() = managers.forEach { it.save() }
  }
}

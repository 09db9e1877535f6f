// Stand-in for the IDE host: keymaps (own shortcuts over a parent) and the keymap manager
package com.intellij.openapi.keymap.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.options.Scheme

open class KeymapImpl(override val name: String, val parent: KeymapImpl? = null) : Scheme {
  private val shortcuts = HashMap<String, MutableList<String>>()

  fun addShortcut(actionId: String, keystroke: String) { shortcuts.getOrPut(actionId) { mutableListOf() }.add(keystroke) }
  fun getShortcuts(actionId: String): List<String> = shortcuts[actionId] ?: parent?.getShortcuts(actionId).orEmpty()
}

class DefaultKeymap {
  val defaultKeymapName = "Default"
  val keymaps = listOf(KeymapImpl(defaultKeymapName))

  companion object {
    @JvmStatic fun getInstance(): DefaultKeymap = service()
  }
}

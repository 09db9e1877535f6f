// Stand-in for the IDE host: the keymap manager over a scheme manager
package com.intellij.openapi.keymap.ex

import com.intellij.openapi.components.service
import com.intellij.openapi.keymap.impl.DefaultKeymap
import com.intellij.openapi.keymap.impl.KeymapImpl
import com.intellij.openapi.options.SchemeManager

class KeymapManagerEx {
  val schemeManager = SchemeManager("keymap", DefaultKeymap.getInstance().keymaps, DefaultKeymap.getInstance().defaultKeymapName)
  var activeKeymap: KeymapImpl
    get() = schemeManager.activeScheme ?: DefaultKeymap.getInstance().keymaps.first()
    set(value) = schemeManager.setCurrent(value)

  fun getKeymap(name: String): KeymapImpl? = schemeManager.findSchemeByName(name)

  companion object {
    @JvmStatic fun getInstanceEx(): KeymapManagerEx = service()
  }
}

/*
 * Builds a keymap that is never saved from keymap XML text: each keyboard-shortcut element under
 * an action element becomes a shortcut for that action's id.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.keymap.impl.KeymapImpl
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

// The controller's keymap, read from its XML text over a parent keymap; it is never saved
internal class RemoteKeymapImpl(name: String, xmlText: String, parent: KeymapImpl) : KeymapImpl(name, parent) {
  init {
    // Disallowing DOCTYPE declarations makes parse throw on any text that contains one, so
    // construction fails.
    val factory = DocumentBuilderFactory.newInstance().apply { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
    val root = factory.newDocumentBuilder().parse(xmlText.byteInputStream()).documentElement
    val actions = root.getElementsByTagName("action")
    for (i in 0 until actions.length) {
      val action = actions.item(i) as Element
      val shortcuts = action.getElementsByTagName("keyboard-shortcut")
      for (j in 0 until shortcuts.length) {
        val shortcut = shortcuts.item(j) as Element
        val second = shortcut.getAttribute("second-keystroke")
        // An absent second-keystroke attribute reads as empty; for example, first "control A" with
        // second "control B" gives "control A, control B".
        addShortcut(action.getAttribute("id"), shortcut.getAttribute("first-keystroke") + if (second.isEmpty()) "" else ", $second")
      }
    }
  }

  override val isPersistent: Boolean get() = false
}

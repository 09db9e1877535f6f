// Stand-in for the IDE host: the platform icon set (named square icons)
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String, private val size: Int = 16) : Icon {
  /**
   * Paints a filled square in the current colour, unlike the platform's icons, which draw their
   * image.
   */
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) = g.fillRect(x, y, size, size)
  override fun getIconWidth() = size
  override fun getIconHeight() = size
  override fun toString() = name
}

object AllIcons {
  object General {
    @JvmField val Add: Icon = NamedIcon("general/add")
    @JvmField val Note: Icon = NamedIcon("general/note")
    @JvmField val BalloonError: Icon = NamedIcon("general/balloonError")
    @JvmField val InspectionsOK: Icon = NamedIcon("general/inspectionsOK")
  }
  object Actions {
    @JvmField val More: Icon = NamedIcon("actions/more")
  }
}

// Stand-in for the IDE host: text attributes and the application icon
package com.intellij.ui

import com.intellij.icons.NamedIcon
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.ui.scale.ScaleContext
import java.awt.Color
import javax.swing.Icon

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    const val STYLE_PLAIN = 0
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField val GRAY_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
  }
}

fun loadSmallApplicationIcon(scaleContext: ScaleContext, size: Int = 16): Icon =
  NamedIcon(ApplicationNamesInfo.getInstance().fullProductName, (size * scaleContext.scale).toInt())

// Stand-in for the IDE host: the installed fonts and fonts with fallback
package com.intellij.util.ui

import java.awt.Font
import java.awt.GraphicsEnvironment
import javax.swing.text.StyleContext

class FontInfo(val font: Font?) {
  companion object {
    @JvmStatic fun getAll(withoutStyle: Boolean): List<FontInfo> =
      GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.map { FontInfo(Font(it, Font.PLAIN, 1)) }
  }
}

object UIUtil {
  @JvmStatic fun getFontWithFallback(font: Font): Font = StyleContext.getDefaultStyleContext().getFont(font.family, font.style, font.size)
}

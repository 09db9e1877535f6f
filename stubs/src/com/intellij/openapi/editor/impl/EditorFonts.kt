// Stand-in for the IDE host: editor font lookup over the fonts installed on the machine
package com.intellij.openapi.editor.impl

import java.awt.Font
import java.awt.GraphicsEnvironment

class FontInfo(val font: Font)

object ComplementaryFontsRegistry {
  @JvmStatic fun getFontAbleToDisplay(codePoint: Int, size: Int, style: Int, defaultFontFamily: String, context: Any?): FontInfo {
    val preferred = Font(defaultFontFamily, style, size)
    if (preferred.canDisplay(codePoint)) return FontInfo(preferred)
    val other = GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts.firstOrNull { it.canDisplay(codePoint) }
    return FontInfo(other?.deriveFont(style, size.toFloat()) ?: preferred)
  }
}

object FontFamilyService {
  /** The stand-in knows no typographic sub-families: fonts are chosen by family and style only. */
  @JvmStatic fun getRecommendedSubFamily(family: String): String? = null
  @JvmStatic fun getRecommendedBoldSubFamily(family: String, regularSubFamily: String?): String? = null
  @JvmStatic fun getFont(family: String, regularSubFamily: String?, boldSubFamily: String?, style: Int, size: Float): Font =
    Font(family, style, 1).deriveFont(size)
}

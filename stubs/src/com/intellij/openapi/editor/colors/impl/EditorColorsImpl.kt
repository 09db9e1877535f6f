// Stand-in for the IDE host: editor color scheme implementation (own values over a parent), the manager, font preferences and the font cache
package com.intellij.openapi.editor.colors.impl

import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.ex.DefaultColorSchemesManager
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.options.SchemeManager
import java.awt.Color
import java.awt.Font
import java.awt.font.TextAttribute
import java.util.Properties

open class EditorColorsSchemeImpl(override var name: String, var parent: EditorColorsScheme? = null) : EditorColorsScheme {
  private val attributes = HashMap<TextAttributesKey, TextAttributes>()
  private val colors = HashMap<ColorKey, Color?>()
  override var fontPreferences: FontPreferences = FontPreferencesImpl()
  override var consoleFontPreferences: FontPreferences = FontPreferencesImpl()
  override val metaProperties = Properties()

  override fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key] ?: parent?.getAttributes(key)
  override fun setAttributes(key: TextAttributesKey, attributes: TextAttributes) { this.attributes[key] = attributes }
  /**
   * Colors are stored but never read back. The IDE's scheme answers getColor and falls back to its
   * parent.
   */
  override fun setColor(key: ColorKey, color: Color?) { colors[key] = color }
}

class EditorColorsManagerImpl : EditorColorsManager() {
  val schemeManager = SchemeManager("colors", DefaultColorSchemesManager.getInstance().allSchemes, "Default")
}

class FontPreferencesImpl : FontPreferences {
  private val sizes = HashMap<String, Float>()
  var effectiveFontFamilies: List<String> = listOf(FontPreferences.DEFAULT_FONT_NAME)
  override var realFontFamilies: List<String> = listOf(FontPreferences.DEFAULT_FONT_NAME)
  var boldSubFamily: String? = null
  var regularSubFamily: String? = null
  var lineSpacing = 1f
  private var ligatures = false

  /**
   * The flag has no getter here. The IDE's font preferences report it through useLigatures().
   */
  fun setUseLigatures(value: Boolean) { ligatures = value }
  fun setFontSize(fontFamily: String, size: Float) { sizes[fontFamily] = size }
  override fun getSize2D(fontFamily: String): Float = sizes[fontFamily] ?: FontPreferences.DEFAULT_FONT_SIZE
}

object EditorFontCacheImpl {
  @JvmStatic fun deriveFontWithLigatures(font: Font, enable: Boolean): Font =
    font.deriveFont(mapOf(TextAttribute.LIGATURES to if (enable) TextAttribute.LIGATURES_ON else 0))
}

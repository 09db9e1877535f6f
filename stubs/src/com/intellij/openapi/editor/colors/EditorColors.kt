// Stand-in for the IDE host: editor color schemes, keys and font preferences
package com.intellij.openapi.editor.colors

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.options.Scheme
import java.awt.Color
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * Keys here hold no name. The IDE's TextAttributesKey keeps its external name and can have a
 * fallback key.
 */
class TextAttributesKey private constructor() {
  companion object {
    private val keys = ConcurrentHashMap<String, TextAttributesKey>()
    @JvmStatic fun find(name: String): TextAttributesKey = keys.computeIfAbsent(name) { TextAttributesKey() }
  }
}

class ColorKey private constructor() {
  companion object {
    private val keys = ConcurrentHashMap<String, ColorKey>()
    @JvmStatic fun find(name: String): ColorKey = keys.computeIfAbsent(name) { ColorKey() }
  }
}

interface FontPreferences {
  val realFontFamilies: List<String>
  fun getSize2D(fontFamily: String): Float

  companion object {
    const val DEFAULT_FONT_NAME: String = "Monospaced"
    const val DEFAULT_FONT_SIZE: Float = 13f
  }
}

interface EditorColorsScheme : Scheme {
  override var name: String
  var fontPreferences: FontPreferences
  var consoleFontPreferences: FontPreferences
  val metaProperties: Properties
  fun getAttributes(key: TextAttributesKey): TextAttributes?
  fun setAttributes(key: TextAttributesKey, attributes: TextAttributes)
  fun setColor(key: ColorKey, color: Color?)
}

abstract class EditorColorsManager {
  companion object {
    @JvmStatic fun getInstance(): EditorColorsManager = service<EditorColorsManagerImpl>()
  }
}

// Stand-in for the IDE host: the bundled editor color schemes
package com.intellij.openapi.editor.colors.ex

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.impl.EditorColorsSchemeImpl

class DefaultColorSchemesManager {
  /**
   * These are fixed, empty schemes. The IDE loads the bundled scheme files.
   */
  val allSchemes: List<EditorColorsScheme> = listOf(EditorColorsSchemeImpl("Default"), EditorColorsSchemeImpl("Darcula"))
  val firstScheme: EditorColorsScheme get() = allSchemes.first()

  companion object {
    @JvmStatic fun getInstance(): DefaultColorSchemesManager = service()
  }
}

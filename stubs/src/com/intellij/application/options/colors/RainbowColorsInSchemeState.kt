// Stand-in for the IDE host: rainbow highlighting of a scheme (no editors are open, so the update is an editor refresh)
package com.intellij.application.options.colors

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColorsScheme

object RainbowColorsInSchemeState {
  @JvmStatic fun updateRainbowMarkup(scheme: EditorColorsScheme, requestor: Any?) = EditorFactory.getInstance().refreshAllEditors()
}

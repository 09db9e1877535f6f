// Stand-in for the IDE host: switching the look-and-feel (recorded, with the theme's editor scheme made current)
package com.intellij.ide.actions

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfo
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl

object QuickChangeLookAndFeel {
  /**
   * The async and force arguments are ignored here and no UI is repainted, unlike the platform,
   * which applies the look-and-feel and updates its windows.
   */
  @JvmStatic
  fun switchLafAndUpdateUI(lafManager: LafManager, laf: UIThemeLookAndFeelInfo, async: Boolean, force: Boolean, lockEditorScheme: Boolean) {
    val schemeManager = (EditorColorsManager.getInstance() as EditorColorsManagerImpl).schemeManager
    if (lafManager.rememberSchemeForLaf) schemeManager.currentSchemeName?.let { lafManager.rememberedSchemes[lafManager.currentUIThemeLookAndFeel.id] = it }
    lafManager.currentUIThemeLookAndFeel = laf
    laf.getEditorSchemeId()?.let { schemeManager.findSchemeByName(it) }?.let { schemeManager.setCurrent(it) }
  }
}

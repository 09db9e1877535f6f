// Stand-in for the IDE host: theme infos and the known themes
package com.intellij.ide.ui.laf

import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.UITheme
import com.intellij.ide.ui.laf.darcula.DarculaLaf
import com.intellij.openapi.components.service
import java.awt.Font

interface UIThemeLookAndFeelInfo {
  val id: String
  fun getEditorSchemeId(): String?
}

open class UIThemeLookAndFeelInfoImpl(val theme: UITheme) : UIThemeLookAndFeelInfo {
  override val id: String get() = theme.id
  val providerClassLoader: ClassLoader get() = theme.classLoader
  /**
   * Always null in this stub, unlike the platform, which gives the scheme named by the theme.
   */
  override fun getEditorSchemeId(): String? = null
}

class LafManagerImpl : LafManager() {
  val defaultFont: Font? = Font(Font.DIALOG, Font.PLAIN, 13)
}

class UiThemeProviderListManager {
  val themes = listOf(UIThemeLookAndFeelInfoImpl(UITheme("Darcula", "Darcula", null, DarculaLaf::class.java.classLoader)))

  fun findThemeById(id: String): UIThemeLookAndFeelInfoImpl? = themes.firstOrNull { it.id == id }

  companion object {
    @JvmStatic fun getInstance(): UiThemeProviderListManager = service()
  }
}

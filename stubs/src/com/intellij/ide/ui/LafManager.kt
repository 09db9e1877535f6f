// Stand-in for the IDE host: look-and-feel themes, recorded (not painted)
package com.intellij.ide.ui

import com.google.gson.JsonParser
import com.intellij.ide.ui.laf.LafManagerImpl
import com.intellij.ide.ui.laf.UIThemeLookAndFeelInfo
import com.intellij.ide.ui.laf.UiThemeProviderListManager
import com.intellij.openapi.components.service

class UITheme(val id: String, val name: String, val json: String?, val classLoader: ClassLoader) {
  companion object {
    /**
     * The parent is ignored here, unlike the platform, which fills the theme in from its parent.
     */
    fun loadFromJsonWithParent(json: String, themeId: String, classLoader: ClassLoader, parent: UITheme?): UITheme =
      UITheme(themeId, JsonParser.parseString(json).asJsonObject.get("name")?.asString ?: themeId, json, classLoader)
  }
}

abstract class LafManager {
  var currentUIThemeLookAndFeel: UIThemeLookAndFeelInfo = UiThemeProviderListManager.getInstance().themes.first()
  var rememberSchemeForLaf = true
  var appliedDensity: UIDensity? = null
  val rememberedSchemes = HashMap<String, String>()

  fun applyDensity() { appliedDensity = UISettings.getInstance().uiDensity }

  companion object {
    @JvmStatic fun getInstance(): LafManager = service<LafManagerImpl>()
  }
}

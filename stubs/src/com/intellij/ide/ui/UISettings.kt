// Stand-in for the IDE host: appearance settings (scale, density, fonts, anti-aliasing); a change count stands for the repaint
package com.intellij.ide.ui

import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicInteger

enum class UIDensity { DEFAULT, COMPACT }
enum class AntialiasingType { SUBPIXEL, GREYSCALE, OFF }

class UISettings {
  var ideScale = 1f
  var presentationModeIdeScale = 0f
  var currentIdeScale: Float
    get() = ideScale
    set(value) { ideScale = value }
  var uiDensity = UIDensity.DEFAULT
  var fontFace: String? = null
  var fontSize2D = 13f
  val overrideLafFonts: Boolean get() = NotRoamableUiSettings.getInstance().overrideLafFonts
  var ideAAType = AntialiasingType.SUBPIXEL
  var editorAAType = AntialiasingType.SUBPIXEL
  val changeCount = AtomicInteger()

  /**
   * Only counts calls here, unlike the platform, which notifies UISettingsListener subscribers so
   * the UI updates.
   */
  fun fireUISettingsChanged() { changeCount.incrementAndGet() }

  companion object {
    @JvmStatic fun getInstance(): UISettings = service()
  }
}

class NotRoamableUiSettings {
  var overrideLafFonts = false

  companion object {
    @JvmStatic fun getInstance(): NotRoamableUiSettings = service()
  }
}

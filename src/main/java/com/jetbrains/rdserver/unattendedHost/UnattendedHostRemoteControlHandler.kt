package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.colors.impl.FontPreferencesImpl
import com.intellij.util.ui.FontInfo
import com.jetbrains.codeWithMe.model.FontFamily2Size
import com.jetbrains.codeWithMe.model.FontPreferencesModel

internal fun FontPreferencesModel.fromModelFilteringOutUnsupported(): FontPreferences {
  val newPrefs = FontPreferencesImpl()
  val availableFonts = getAvailableFontsSet()
  val guestEffectiveFamilies = effectiveFontFamilies.filter{ it in availableFonts }
  val effectiveFamilies = guestEffectiveFamilies.ifEmpty { listOf(FontPreferences.DEFAULT_FONT_NAME) }
  newPrefs.effectiveFontFamilies = effectiveFamilies

  val guestRealFamilies = realFontFamilies.filter{ it in availableFonts }
  val realFamilies = guestRealFamilies.ifEmpty { listOf(FontPreferences.DEFAULT_FONT_NAME) }
  newPrefs.realFontFamilies = realFamilies

  val guestFontSizes = fonts2Sizes.filter { f2s ->
    f2s.fontFamily in availableFonts
  }
  val guestSizes = guestFontSizes.ifEmpty {
    // In this branch we line up default font and with the main size coming from guest
    listOf(
      FontFamily2Size(
        FontPreferences.DEFAULT_FONT_NAME,
        expectedPrimarySize()
      )
    )
  }
  guestSizes.forEach { newPrefs.setFontSize(it.fontFamily, it.size) }

  boldSubFamily?.let { newPrefs.boldSubFamily = it }
  regularSubFamily?.let { newPrefs.regularSubFamily = it }
  newPrefs.setUseLigatures(useLigatures)
  newPrefs.lineSpacing = lineSpacing
  return newPrefs
}

private fun FontPreferencesModel.expectedPrimarySize(): Float {
  val font = realFontFamilies.firstOrNull()
  return fonts2Sizes.find { it.fontFamily == font }?.size ?: FontPreferences.DEFAULT_FONT_SIZE
}

internal fun getAvailableFontsSet(): HashSet<String> {
  val fonts = FontInfo.getAll(false)
  return HashSet(fonts.mapNotNull { it.font?.family })
}

/*
 * Makes the host's text rendering match a remote frontend by applying its anti-aliasing and
 * fractional-metrics settings and by overriding the advances JBR's font metrics report for chosen
 * fonts. `initialize` subscribes to two `RemoteControlSession` signals and runs each update on the
 * Swing event thread. Text-rendering properties save the session's original AA settings once, set
 * UI settings and registry options, clear all overrides, then apply the bundled metrics. Extra
 * metrics are applied on top without clearing. When the lifetime ends, the saved AA settings are
 * restored, the registry options reset and all overrides removed.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.ui.AntialiasingType
import com.intellij.ide.ui.UISettings
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.editor.colors.impl.EditorFontCacheImpl
import com.intellij.openapi.editor.impl.ComplementaryFontsRegistry
import com.intellij.openapi.editor.impl.FontFamilyService
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ui.UIUtil
import com.jetbrains.JBR
import com.jetbrains.codeWithMe.model.CharacterAdvances
import com.jetbrains.codeWithMe.model.FontMetrics
import com.jetbrains.codeWithMe.model.FontType
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteTextRenderingProperties
import com.jetbrains.rd.platform.codeWithMe.lux.fractionalMetricsAwtHint
import com.jetbrains.rd.platform.codeWithMe.lux.toAwtHint
import com.jetbrains.rd.platform.codeWithMe.lux.toIdeSetting
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Font
import java.awt.font.FontRenderContext
import java.awt.font.TextAttribute
import java.awt.geom.AffineTransform
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.text.StyleContext

internal object UnattendedHostFontMetricsManager {
  private val logger = Logger.getInstance(UnattendedHostFontMetricsManager::class.java)

  /**
   * Session user-data slot holding the AA settings that were in effect before the first frontend
   * update; its presence also gates the reset on termination.
   */
  private val ORIGINAL_ANTIALIASING_SETTINGS = Key.create<AASettings>("ORIGINAL_ANTIALIASING_SETTING")
  private val fontMetricsAccessor = JBR.getFontMetricsAccessor()

  fun initialize(lifetime: Lifetime, session: ClientAppSession, remoteControl: RemoteControlSession) {
    // Registered before the subscriptions so the reset is tied to the same lifetime that ends
    // them.
    lifetime.onTermination { resetTextRenderingProperties(session) }

    remoteControl.textRenderingProperties.advise(lifetime) { props ->
      SwingUtilities.invokeLater {
        handleTextRenderingProperties(props, session)
      }
    }

    remoteControl.additionalFontMetrics.advise(lifetime) { metrics ->
      SwingUtilities.invokeLater {
        applyFontMetrics(metrics)
      }
    }
  }

  private fun handleTextRenderingProperties(
    props: RemoteTextRenderingProperties,
    session: ClientAppSession
  ) {
    val uiSettings = UISettings.getInstance()

    // Captured only once, so a later update does not overwrite the original settings with values
    // that came from the frontend.
    if (session.getUserData(ORIGINAL_ANTIALIASING_SETTINGS) == null) {
      session.putUserData(ORIGINAL_ANTIALIASING_SETTINGS, AASettings.current())
    }

    uiSettings.ideAAType = toIdeSetting(props.uiAntiAliasingMode)
    uiSettings.editorAAType = toIdeSetting(props.editorAntiAliasingMode)

    // The boolean is mapped onto the registry option names "Enabled" and "Disabled".
    Registry.get("ide.text.fractional.metrics").setSelectedOption(when (props.uiFractionalMetrics) {
                                                                    true -> "Enabled"; false -> "Disabled"
                                                                  })
    Registry.get("editor.text.fractional.metrics").setSelectedOption(when (props.editorFractionalMetrics) {
                                                                       true -> "Enabled"; false -> "Disabled"
                                                                     })

    logger.info(
      "Received text rendering properties from frontend\n" +
      "UI anti-aliasing mode: ${props.uiAntiAliasingMode}\n" +
      "UI fractional metrics: ${props.uiFractionalMetrics}\n" +
      "Editor anti-aliasing mode: ${props.editorAntiAliasingMode}\n" +
      "Editor fractional metrics: ${props.editorFractionalMetrics}"
    )

    // Dropping every override first means metrics from an earlier property set cannot linger; the
    // `additionalFontMetrics` path skips this and only adds overrides.
    fontMetricsAccessor.removeAllOverrides()
    applyFontMetrics(props.fontMetrics)
  }

  /**
   * For each received metric, this builds the font its key describes and a render context from its
   * scale and hints, then installs the same advances on several variants of that font so lookups
   * hit an override whichever variant is used.
   */
  private fun applyFontMetrics(metrics: List<FontMetrics>) {
    val editorFontName = FontPreferences.DEFAULT_FONT_NAME
    val regularSubFamily = FontFamilyService.getRecommendedSubFamily(editorFontName)
    val boldSubFamily = FontFamilyService.getRecommendedBoldSubFamily(editorFontName, regularSubFamily)

    val uiFont = UIManager.getFont("Label.font")
    val monospacedFont = UIManager.getFont("TextArea.font")

    val styleContext = StyleContext()

    for (metric in metrics) {
      val key = metric.key

      // Editor fonts come from the default editor family with recommended regular and bold
      // subfamilies; UI and monospaced fonts are derived from the look-and-feel label and
      // text-area fonts.
      val font = when (key.fontType) {
        FontType.UI -> uiFont.deriveFont(key.style, key.fontSize)
        FontType.Editor -> FontFamilyService.getFont(editorFontName, regularSubFamily, boldSubFamily, key.style, key.fontSize)
        FontType.Monospaced -> monospacedFont.deriveFont(key.style, key.fontSize)
      }

      // Only editor fonts get the extra ligature-enabled variant in `overrideAdvances`.
      val canUseLigatures = key.fontType == FontType.Editor

      // A key with monitorScale 2.0 yields a 2x scale transform, so the override is installed for
      // metrics at that scale only.
      val fontRenderContext = FontRenderContext(
        AffineTransform.getScaleInstance(key.monitorScale.toDouble(),
                                         key.monitorScale.toDouble()),
        toAwtHint(key.antiAliasing),
        fractionalMetricsAwtHint(key.fractionalMetrics)
      )

      overrideAdvances(font, fontRenderContext, metric.advances, canUseLigatures)

      // Swing text components may resolve the font through a `StyleContext`; the equality check
      // avoids installing the same override twice.
      val styledTextFont = styleContext.getFont(font.family, key.style, font.size)
      if (styledTextFont != font) {
        overrideAdvances(styledTextFont, fontRenderContext, metric.advances, canUseLigatures)
      }

      // A fallback-wrapped font is overridden only when it differs from both fonts already
      // handled.
      val fontWithFallback = UIUtil.getFontWithFallback(font)
      if (fontWithFallback != font && fontWithFallback != styledTextFont) {
        overrideAdvances(fontWithFallback, fontRenderContext, metric.advances, canUseLigatures)
      }

      // Editor keys end here via `continue`, so they never get the kerning-free variant below.
      if (key.fontType == FontType.Editor) {
        if (key.style == Font.PLAIN) {
          // Font used as a fallback for CJK ideographs in the editor
          val fallbackFont = ComplementaryFontsRegistry.getFontAbleToDisplay(0x4e00, 1, Font.PLAIN, editorFontName, null)
          overrideAdvances(fallbackFont.font.deriveFont(key.fontSize), fontRenderContext, metric.advances, canUseLigatures)
        }
        else {
          // Bold or italic editor text can also be produced by deriving the style from the plain
          // font, so that variant is overridden too.
          val derivedFont = FontFamilyService.getFont(editorFontName, regularSubFamily, boldSubFamily, Font.PLAIN, key.fontSize).deriveFont(key.style)
          overrideAdvances(derivedFont, fontRenderContext, metric.advances, canUseLigatures)
        }
        continue
      }

      // 0 is the "no kerning" value
      val fontWithoutKerning = font.deriveFont(mapOf<TextAttribute, Int>(TextAttribute.KERNING to 0))
      overrideAdvances(fontWithoutKerning, fontRenderContext, metric.advances, canUseLigatures)
    }

    val uiFontSizes = metrics.sizesForType(FontType.UI)
    val editorFontSizes = metrics.sizesForType(FontType.Editor)
    val monospacedFontSizes = metrics.sizesForType(FontType.Monospaced)
    val scales = metrics.map { it.key.monitorScale }.distinct()

    logger.info(
      "Received font metrics from frontend\n" +
      "Monitor scales: $scales\n" +
      "UI font metrics for sizes $uiFontSizes applied to '${uiFont.family}'\n" +
      "Editor font metrics for sizes $editorFontSizes applied to '$editorFontName'\n" +
      "Monospaced font metrics for sizes $monospacedFontSizes applied to ${monospacedFont.family}"
    )

    // Both notifications are needed for UI components and open editors to lay out text again with
    // the new advances.
    UISettings.getInstance().fireUISettingsChanged()
    EditorFactory.getInstance().refreshAllEditors()
  }

  /**
   * Does nothing when no settings were saved, meaning no properties ever arrived; the registry
   * options return to their defaults rather than to earlier values.
   */
  private fun resetTextRenderingProperties(session: ClientAppSession) {
    session.getUserData(ORIGINAL_ANTIALIASING_SETTINGS)?.let { originalSettings ->
      originalSettings.apply()

      Registry.get("ide.text.fractional.metrics").resetToDefault()
      Registry.get("editor.text.fractional.metrics").resetToDefault()

      JBR.getFontMetricsAccessor().removeAllOverrides()

      UISettings.getInstance().fireUISettingsChanged()
    }
  }

  /**
   * Installs a per-code-point advance function for this font and context: values come from the
   * frontend's tables, and NaN is returned outside the listed ranges.
   */
  private fun overrideAdvances(
    font: Font,
    context: FontRenderContext,
    advances: CharacterAdvances,
    alsoForFontWithLigatures: Boolean
  ) {
    fontMetricsAccessor.getMetrics(font, context).let { metrics ->
      // ASCII, Hangul Jamo, Hangul Compatibility Jamo, CJK Unified Ideographs, Hangul Syllables; NaN keeps the font's own advance
      fontMetricsAccessor.setOverride(metrics) { code ->
        when (code) {
          in 0..127 ->
            advances.ascii[code]
          in 0x1100..0x11FF ->
            advances.hangul
          in 0x3130..0x318F ->
            advances.hangul
          in 0x4E00..0x9FFF ->
            advances.han
          in 0xAC00..0xD7AF ->
            advances.hangul
          else ->
            Float.NaN
        }
      }
    }

    if (alsoForFontWithLigatures) {
      // Same override for the ligature-enabled variant of the font
      val fontWithLigatures = EditorFontCacheImpl.deriveFontWithLigatures(font, true)
      // Called with false, so recursion stops after one ligature variant.
      overrideAdvances(fontWithLigatures, context, advances, false)
    }
  }

  /**
   * Snapshot of the UI and editor anti-aliasing types; `apply` writes both back to `UISettings`.
   */
  private data class AASettings(
    val uiSetting: AntialiasingType,
    val editorSetting: AntialiasingType,
  ) {
    fun apply() {
      val uiSettings = UISettings.getInstance()
      uiSettings.ideAAType = uiSetting
      uiSettings.editorAAType = editorSetting
    }

    companion object {
      fun current(): AASettings {
        return UISettings.getInstance().let {
          AASettings(it.ideAAType, it.editorAAType)
        }
      }
    }
  }
}

/**
 * Distinct sizes for one font type, in first-seen order; sizes 12, 14, 12 yield [12.0, 14.0].
 */
private fun List<FontMetrics>.sizesForType(type: FontType): List<Float> {
  return filter { it.key.fontType == type }.map { it.key.fontSize }.distinct()
}

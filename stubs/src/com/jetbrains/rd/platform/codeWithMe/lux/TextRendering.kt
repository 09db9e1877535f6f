// Stand-in for the IDE host: protocol anti-aliasing and fractional metrics converters
package com.jetbrains.rd.platform.codeWithMe.lux

import com.intellij.ide.ui.AntialiasingType
import com.jetbrains.codeWithMe.model.AntiAliasingMode
import java.awt.RenderingHints

fun toIdeSetting(mode: AntiAliasingMode): AntialiasingType = when (mode) {
  AntiAliasingMode.Off -> AntialiasingType.OFF
  AntiAliasingMode.Greyscale -> AntialiasingType.GREYSCALE
  AntiAliasingMode.Subpixel -> AntialiasingType.SUBPIXEL
}

fun toAwtHint(mode: AntiAliasingMode): Any = when (mode) {
  AntiAliasingMode.Off -> RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
  AntiAliasingMode.Greyscale -> RenderingHints.VALUE_TEXT_ANTIALIAS_ON
  AntiAliasingMode.Subpixel -> RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB
}

fun fractionalMetricsAwtHint(enabled: Boolean): Any =
  if (enabled) RenderingHints.VALUE_FRACTIONALMETRICS_ON else RenderingHints.VALUE_FRACTIONALMETRICS_OFF

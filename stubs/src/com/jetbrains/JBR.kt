// Stand-in for the IDE host: the JetBrains Runtime font metrics accessor (advance overrides kept per font and render context)
package com.jetbrains

import java.awt.Font
import java.awt.font.FontRenderContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

object JBR {
  private val accessor = FontMetricsAccessor()

  @JvmStatic fun getFontMetricsAccessor(): FontMetricsAccessor = accessor

  fun interface Overrider {
    fun charWidth(codePoint: Int): Float
  }

  class FontMetricsAccessor {
    private val overrides = ConcurrentHashMap<Pair<Font, FontRenderContext>, Overrider>()

    fun getMetrics(font: Font, context: FontRenderContext): java.awt.FontMetrics = Metrics(font, context)
    fun setOverride(metrics: java.awt.FontMetrics, overrider: Overrider) { overrides[metrics.font to metrics.fontRenderContext] = overrider }
    fun removeAllOverrides() = overrides.clear()

    fun advance(font: Font, context: FontRenderContext, codePoint: Int): Float =
      overrides[font to context]?.charWidth(codePoint)?.takeUnless { it.isNaN() }
      ?: font.getStringBounds(String(Character.toChars(codePoint)), context).width.toFloat()
  }

  private class Metrics(font: Font, private val context: FontRenderContext) : java.awt.FontMetrics(font) {
    override fun getFontRenderContext(): FontRenderContext = context
    override fun charWidth(codePoint: Int): Int = accessor.advance(font, context, codePoint).roundToInt()
  }
}

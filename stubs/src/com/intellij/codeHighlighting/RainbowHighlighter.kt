// Stand-in for the IDE host: recognises the rainbow-highlighting flags among scheme meta properties
package com.intellij.codeHighlighting

object RainbowHighlighter {
  @JvmStatic fun isRainbowKey(key: String): Boolean = key.contains("rainbow", ignoreCase = true)
}

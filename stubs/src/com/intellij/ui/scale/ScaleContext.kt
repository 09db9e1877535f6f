// Stand-in for the IDE host: UI scale (headless: 1.0)
package com.intellij.ui.scale

class ScaleContext(val scale: Double) {
  companion object {
    @JvmStatic fun create() = ScaleContext(1.0)
  }
}

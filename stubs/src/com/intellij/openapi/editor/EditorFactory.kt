// Stand-in for the IDE host: the editor factory (no editors are open; a refresh count stands for the repaint)
package com.intellij.openapi.editor

import com.intellij.openapi.components.service
import java.util.concurrent.atomic.AtomicInteger

class EditorFactory {
  val refreshCount = AtomicInteger()

  fun refreshAllEditors() { refreshCount.incrementAndGet() }

  companion object {
    @JvmStatic fun getInstance(): EditorFactory = service()
  }
}

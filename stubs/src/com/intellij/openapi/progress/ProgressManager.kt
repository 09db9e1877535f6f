// Stand-in for the IDE host: the progress manager, tracking modal progress indicators
package com.intellij.openapi.progress

import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

open class ProgressManager {
  val modalIndicators = CopyOnWriteArrayList<Any>()

  fun hasModalProgressIndicator(): Boolean = modalIndicators.isNotEmpty()

  companion object {
    @JvmStatic fun getInstance(): ProgressManager = service()
  }
}

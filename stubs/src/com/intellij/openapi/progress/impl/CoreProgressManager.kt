// Stand-in for the IDE host: the running progress indicators (the stand-in tracks the modal ones)
package com.intellij.openapi.progress.impl

import com.intellij.openapi.progress.ProgressManager

object CoreProgressManager {
  @JvmStatic fun getCurrentIndicators(): List<Any> = ProgressManager.getInstance().modalIndicators.toList()
}

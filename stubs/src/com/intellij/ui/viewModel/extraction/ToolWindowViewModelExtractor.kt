// Stand-in for the IDE host: the extension point choosing how a tool window is shown to a client
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName

enum class ToolWindowExtractorMode { PROJECTOR_STEALING, PROJECTOR_INSTANCING }

interface ToolWindowViewModelExtractor {
  fun isApplicable(toolWindowId: String, session: ClientProjectSession): Boolean
  fun getMode(): ToolWindowExtractorMode

  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowViewModelExtractor")
  }
}

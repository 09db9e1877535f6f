// Stand-in for the IDE host: the extension point deciding which tool-window tabs go to a client
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.content.Content

interface ToolWindowContentExtractorEx {
  val useDirectTransfer: Boolean
  fun isApplicable(content: Content, session: ClientProjectSession): Boolean
  fun syncContentToRemoteClient(content: Content): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowContentExtractorEx>("com.intellij.rdserver.toolWindowContentExtractor")
  }
}

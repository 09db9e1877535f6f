/*
 * Chooses which tool window contents of a controller session are transferred to the remote client,
 * matching by display name. Debugger panels such as Console, Frames and Variables are left out,
 * and everything accepted is sent by direct transfer.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.ui.content.Content
import com.jetbrains.rdserver.debugger.ToolWindowContentExtractorEx

class UnattendedHostToolWindowContentExtractor : ToolWindowContentExtractorEx {
    /**
     * Names are matched exactly, so a renamed or localized tab is not excluded.
     */
    private val ignoreContent = hashSetOf(
        "Threads & Variables",
        "Console",
        "Threads",
        "Frames",
        "Variables",
    )

    override val useDirectTransfer: Boolean = true

    override fun isApplicable(content: Content, session: ClientProjectSession): Boolean =
        session.isController() && !ignoreContent.contains(content.displayName)

    override fun syncContentToRemoteClient(content: Content): Boolean = true
}

/*
 * Routes a fixed set of tool windows, identified by id, to PROJECTOR_INSTANCING extraction. The
 * set applies only when the session belongs to the controller; every other session gets false.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import org.jetbrains.annotations.TestOnly

/**
 * UnattendedHost extractor for ProjectorInstancing tool windows.
 */
class UnattendedHostToolWindowProjectorInstancingExtractor: ToolWindowViewModelExtractor {
    companion object {
        /**
         * Ids must match exactly, so any other tool window id is not handled here.
         */
        private val supportedToolWindows = setOf(
            "Database Changes",
            "Plots",
            "Remote Host",
            "Pull Requests"
        )

        /**
         * Exposes the set so tests can check its contents.
         */
        @TestOnly
        fun getSupportedToolWindows() = supportedToolWindows
    }

    override fun isApplicable(toolWindowId: String, session: ClientProjectSession): Boolean {
        // Non-controller sessions are rejected before the set is consulted.
        if (!session.isController()) {
            return false
        }
        return supportedToolWindows.contains(toolWindowId)
    }

    override fun getMode(): ToolWindowExtractorMode {
        return ToolWindowExtractorMode.PROJECTOR_INSTANCING
    }
}

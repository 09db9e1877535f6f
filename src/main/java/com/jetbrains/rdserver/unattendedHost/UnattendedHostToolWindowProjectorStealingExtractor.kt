/*
 * Routes a fixed set of tool windows, identified by id, to PROJECTOR_STEALING extraction. The set
 * applies only when the session belongs to the controller. Other sessions and unlisted ids return
 * false, leaving the window to other extractors.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import org.jetbrains.annotations.TestOnly

/**
 * UnattendedHost extractor for ProjectorStealing tool windows.
 */
class UnattendedHostToolWindowProjectorStealingExtractor: ToolWindowViewModelExtractor {

    companion object {
        /**
         * "Profiler" is listed twice, and setOf keeps a single entry. Ids are compared exactly, so
         * for example "Python Packages" and "Packages" are separate keys.
         */
        private val supportedToolWindows = setOf(
            "Services",
            "CMake",
            "Messages",
            "Ant",
            "Persistence",
            "Database",
            "Profiler",
            "Packages",
            "Python Packages",
            "Endpoints",
            "Spring",
            "Git",
            "Commit",
            "Coverage",
            "Profiler",
            "Build",
            "Jupyter"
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
        return ToolWindowExtractorMode.PROJECTOR_STEALING
    }
}

/*
 * Answers the Toolbox "status" request with a snapshot of this host process. The snapshot covers
 * the app mode, direct link, controller connection and activity, running progress, open dialogs,
 * responsiveness, process id and open projects. handleToolboxRequest reads these from
 * application-level services and builds an IdeStatusForToolbox. It converts that object to a JSON
 * tree with a lazily built Gson and hands the wrapped result to onResult. Only GET requests are
 * accepted.
 */
package com.jetbrains.rdserver.unattendedHost

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.idea.AppMode
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker
import io.netty.handler.codec.http.HttpMethod
import org.jetbrains.ide.ToolboxServiceHandler

class UnattendedHostStatusViaToolboxHandler : ToolboxServiceHandler<Unit> {
    /**
     * Requests named "status" are routed to this handler.
     */
    override val requestName: String = "status"

    /**
     * The request type is Unit, so any body is ignored and nothing reaches handleToolboxRequest.
     */
    override fun parseRequest(request: JsonElement) {
        // nothing to parse
    }

    /**
     * Built on the first request and reused by later ones.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create()
    }

    override fun handleToolboxRequest(lifetime: Disposable, request: Unit, onResult: (JsonElement) -> Unit) {
        val manager = UnattendedModeManagerImpl.getInstance()
        val tracker = UnattendedHostActivityTracker.getInstance()
        val diagnosticsService = UnattendedHostUiDiagnosticsService.getInstance()

        // The pair's first flag reports an open dialog and the second reports a frozen main
        // thread.
        val (isAnyDialogOpened, isMainThreadFrozen) = diagnosticsService.checkMainThreadStatus()

        val pid = ProcessHandle.current().pid()

        // responsive is true only when the main thread is not frozen and the backend is not
        // flagged unresponsive. A project without a base path yields a null path, which this Gson
        // (no serializeNulls) omits.
        val ideStatus = IdeStatusForToolbox(
            appMode = if (AppMode.isRemoteDevHost()) AppModeEnum.RemoteDev else AppModeEnum.Default,
            directLink = manager.remoteDevDirectLink(),
            controllerConnected = tracker.isControllerConnected(),
            lastControllerActivityTimeSeconds = tracker.secondsSinceLastControllerActivity,
            anyProgressRunning = tracker.anyProgressRunning,
            anyDialogOpened = isAnyDialogOpened,
            responsive = !isMainThreadFrozen && !diagnosticsService.isBackendUnresponsive,
            pid = pid,
            openedProjects = ProjectManager.getInstance().openProjects.map { project ->
                IdeStatusProject(
                    name = project.name,
                    path = project.basePath
                )
            },
        )

        // pid is written both at the top level and inside ideStatus.
        onResult(JsonObject().apply {
            addProperty("status", "accepted")
            addProperty("pid", pid)
            add("ideStatus", gson.toJsonTree(ideStatus))
        })
    }

    /**
     * Any other method, such as POST, is reported as unsupported.
     */
    override fun isMethodSupported(method: HttpMethod): Boolean {
        return method == HttpMethod.GET
    }

}

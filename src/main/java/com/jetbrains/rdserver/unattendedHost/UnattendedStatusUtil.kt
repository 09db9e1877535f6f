/*
 * Builds a snapshot of the unattended remote-development host for status reporting. It combines
 * process, build and JRE data with UI-thread diagnostics, the direct link and the link pair from
 * HttpLinkManager. When unattended mode is on and a real project is open, it adds one entry per
 * project, reusing the same host-wide values in each. getStatusJson serializes the snapshot with
 * the default arguments.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.guessProjectDir
import com.intellij.remoteDev.hostStatus.UnattendedHostPerProjectStatus
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.intellij.util.application
import com.jetbrains.rdserver.connection.HttpLinkManager
import com.jetbrains.rdserver.core.isConnected
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.connection.getJreBuild
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostActivityTracker

object UnattendedStatusUtil {
  private val logger = logger<UnattendedStatusUtil>()

  /**
   * Resolves the path in a fixed order: the path stored under UNATTENDED_HOST_PROJECT_PATH_KEY,
   * then the guessed project directory, then projectFilePath, which may still be null.
   */
  fun getStatusCompatibleProjectPath(project: Project) = project.getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_PATH_KEY) ?: project.guessProjectDir()?.path ?: project.projectFilePath

  fun getStatus(projects: Array<Project>? = null, linkToPath: String? = null) : UnattendedHostStatus {
    if (logger.isDebugEnabled) logger.debug("Get unattended host status status")

    // A null argument means every currently open project, which is what getStatusJson relies on.
    val projects = projects ?: ProjectManager.getInstance().openProjects
    val pid = ProcessHandle.current().pid()
    val appVersion = ApplicationInfo.getInstance().build.toString()
    val jreBuild = getJreBuild()
    val currentManager = UnattendedModeManagerImpl.getInstance()
    val unattendedMode = currentManager.isUnattendedMode
    // The default project does not count, so [default] alone gives false, while [default, A] gives
    // true and both are then mapped below.
    val projectOpened = projects.any{ !it.isDefault }
    val diagnosticService = UnattendedHostUiDiagnosticsService.getInstance()
    // The second value is combined with isBackendUnresponsive, so either signal marks the main
    // thread as frozen.
    val (modalDialogOpened, mainThreadFrozenData) = diagnosticService.checkMainThreadStatus()

    val linkData = currentManager.remoteDevDirectLink()

    if (linkData == null) {
      logger.warn("RemoteDev direct link is null")
    }

    // Both fields are read from this nullable pair: the first is the host UUID and the second is
    // the link, and both become null when no pair is returned.
    val crd = HttpLinkManager.getInstance().getLinks()
    val distributionHome = PathManager.getHomePath()


    return UnattendedHostStatus(
        pid = pid,
        appVersion = appVersion,
        jreBuild = jreBuild,
        cwmDirectLink = linkData,
        unattendedMode = unattendedMode,
        modalDialogOpened = modalDialogOpened,
        mainThreadFrozen = diagnosticService.isBackendUnresponsive || mainThreadFrozenData,
        distributionHome = distributionHome,
        configPath = PathManager.getConfigPath(),
        unattendedHostUuid = crd?.first,
        crdLink = crd?.second
    ).let { status ->
      if (projectOpened && unattendedMode) {
        // The sessions, link and activity values are the same for every project, so entries differ
        // only in name, path and dashboard path.
        val projectStatuses = projects.mapNotNull { project ->
          val projectPath = getStatusCompatibleProjectPath(project) ?: "<unknown>"
          // Only sessions whose isConnected value is currently true are listed, by name.
          val connectedUsers = application.sessions(ClientKind.ALL).filter { it.isConnected.value }.map { it.name }

          // Without a direct link no per-project entry is produced, so every project is dropped.
          if (linkData == null) return@mapNotNull null

          UnattendedHostPerProjectStatus(
            projectName = project.name,
            projectPath = projectPath,
            projectPathForDashboard = project.getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY) ?: linkToPath,
            statusCollectedAt = System.currentTimeMillis(),
            link = linkData,
            unattendedHostUuid = crd?.first,
            crdLink = crd?.second,
            isOwnerOrControllerAlive = application.getControllerSessionOrNull() != null,
            secondsSinceLastUserActivity = UnattendedHostActivityTracker.getInstance().secondsSinceLastControllerActivity,
            indexingOrDebuggerOrBuildRunning = UnattendedHostActivityTracker.getInstance().anyProgressRunning,
            connectedUsers = connectedUsers
          )
        }
        // The sizes differ only when linkData is null and the project list is non-empty, because
        // that is the only path that returns null.
        if (projectStatuses.size != projects.size)
          logger.warn("Not all projects succeeded to produce status")
        // The base snapshot is kept, and only the perProject list is replaced by a copy.
        status.copy(perProject = projectStatuses)
      } else status
    }

  }

  fun getStatusJson(): String = getStatus().toJson()
}

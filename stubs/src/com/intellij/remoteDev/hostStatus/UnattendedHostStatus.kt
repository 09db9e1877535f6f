// Stand-in for the IDE host: the unattended host status reported over stdout and HTTP
package com.intellij.remoteDev.hostStatus

import com.google.gson.GsonBuilder

data class UnattendedHostStatus(
  val pid: Long,
  val appVersion: String,
  val jreBuild: String?,
  val cwmDirectLink: String?,
  val unattendedMode: Boolean,
  val modalDialogOpened: Boolean,
  val mainThreadFrozen: Boolean,
  val distributionHome: String,
  val configPath: String,
  val unattendedHostUuid: String?,
  val crdLink: String?,
  val perProject: List<UnattendedHostPerProjectStatus> = emptyList(),
) {
  fun toJson(): String = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(this)
  fun toShortJson(): String = GsonBuilder().disableHtmlEscaping().create().toJson(this)
}

data class UnattendedHostPerProjectStatus(
  val projectName: String,
  val projectPath: String,
  val projectPathForDashboard: String?,
  val statusCollectedAt: Long,
  val link: String,
  val unattendedHostUuid: String?,
  val crdLink: String?,
  val isOwnerOrControllerAlive: Boolean,
  val secondsSinceLastUserActivity: Long,
  val indexingOrDebuggerOrBuildRunning: Boolean,
  val connectedUsers: List<String>,
)

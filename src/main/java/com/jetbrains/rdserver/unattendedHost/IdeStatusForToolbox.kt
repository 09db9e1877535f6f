/*
 * Data holders for a status snapshot of this IDE: its mode, connection and activity state, process
 * id and opened projects.
 */
package com.jetbrains.rdserver.unattendedHost

data class IdeStatusForToolbox(
  val appMode: AppModeEnum,
  val directLink: String?,
  val controllerConnected: Boolean,
  val lastControllerActivityTimeSeconds: Long,
  val anyProgressRunning: Boolean,
  val anyDialogOpened: Boolean,
  val responsive: Boolean,
  val pid: Long,
  val openedProjects: List<IdeStatusProject>,
)

data class IdeStatusProject(val name: String, val path: String?)

/*
 * At project initialization, looks up the application-level unattended mode manager, which may not
 * be registered, and asks it to attach to the opening project.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.InitProjectActivity
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

internal class UnattendedHostManagerProjectAttachActivity : InitProjectActivity {
  /**
   * If getServiceAsyncIfDefined returns null, the project is not attached and no error is raised.
   */
  override suspend fun run(project: Project) {
    (ApplicationManager.getApplication() as ComponentManagerEx)
      .getServiceAsyncIfDefined(UnattendedModeManagerImpl::class.java)
      ?.attachToProjectIfNeeded(project)
  }
}

// Stand-in for the IDE host: schedules saving the settings (the scheme managers write their files on the EDT)
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.options.SchemeManager
import com.intellij.openapi.project.Project

class SaveAndSyncHandler {
  class SaveTask(val project: Project?, val forceSavingAllSettings: Boolean)

  fun scheduleSave(task: SaveTask) = ApplicationManager.getApplication().invokeLater { SchemeManager.saveAll() }

  companion object {
    @JvmStatic fun getInstance(): SaveAndSyncHandler = service()
  }
}

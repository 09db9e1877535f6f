// Stand-in for the IDE host: the action that opens a custom settings file, creating it from its template first
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.nio.file.Files
import java.nio.file.Path

abstract class EditCustomSettingsAction : AnAction() {
  abstract fun file(): Path?
  abstract fun template(): String

  // There is no editor in the stand-in host: the file is only made to exist
  override fun actionPerformed(e: AnActionEvent) {
    val file = file() ?: return
    if (Files.notExists(file)) Files.writeString(file, template())
  }
}

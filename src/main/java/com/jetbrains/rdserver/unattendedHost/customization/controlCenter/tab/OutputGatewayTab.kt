/*
 * Builds a control-center tab that shows backend log text in a read-only plain-text box inside a
 * vertically scrolling panel. The text is filled once when the control is built. After that, a
 * background loop tied to the caller's lifetime reads the logs off the UI thread and hands each
 * result to the UI thread to replace the shown text.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter.tab

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeTextBoxSettings
import com.jetbrains.ide.model.uiautomation.BeTextControl
import com.jetbrains.ide.model.uiautomation.BeTextControlWithLanguage
import com.jetbrains.rd.ide.model.RdLanguage
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.diagnostics.BackendLogsReader
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterTabProvider
import kotlinx.coroutines.delay

class OutputGatewayTab : GatewayControlCenterTabProvider {
  val id: String = "OutputGatewayTab"

  override val title: String = SplitBackendBundle.message("backend.control.center.output.tab")

  override fun getControl(lifetime: Lifetime, project: Project): BeControl = scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
    val logsTextControl = BeTextControl(BeTextBoxSettings()).apply {
      // Read-only, so each refresh can overwrite the shown text with no user edits to lose.
      settings.readonly.set(true)
    }
    val control = BeTextControlWithLanguage(project.getRdProjectId(), logsTextControl, RdLanguage("Plain"), null, false)
    control.textControl.text.set(getLogs())
    // Refresh the shown logs every two seconds
    lifetime.launchLongBackground {
      while (true) {
        delay(2000)
        val logs = getLogs()
        // The join makes the loop wait until the UI has applied this text before the next
        // two-second delay, so updates do not pile up behind a slow UI thread.
        lifetime.launchOnUi {
          control.textControl.text.set(logs)
        }.join()
      }
    }
    control
  }

  internal fun getLogs(): String = BackendLogsReader.readLogsFromTheEnd().readText
}

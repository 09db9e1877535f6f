/*
 * Opens one IDE dialog chosen by a command-line argument and, when run as the application's
 * starter, exits the application afterwards. start passes its arguments to
 * processExternalCommandLine, which uses the second argument to pick a welcome-screen action, the
 * settings dialog or the plugins page, or reports an unknown value as an error. After that call
 * returns, start polls on the EDT until no project is open and no progress indicator is running,
 * then exits.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.impl.CoreProgressManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.intellij.lang.annotations.Language

class ShowDialogStarter : ModernApplicationStarter() {
  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun start(args: List<String>) {
    processExternalCommandLine(args, null)

    withContext(Dispatchers.EDT) {
      // wait for closing dialog
      for (i in 0 until 11) {
        // A null result, which happens while ProjectManager is not yet created, counts as no open
        // projects, because only false keeps the loop waiting.
        val isProjectsEmpty = ProjectManager.getInstanceIfCreated()?.openProjects?.isEmpty()
        // the dialog is closed, but there are indicators. Wait to finish indicators
        if (isProjectsEmpty == false || CoreProgressManager.getCurrentIndicators().isNotEmpty()) {
          delay(1000)
        }
        else {
          application.exit(/* force = */ false, /* exitConfirmed = */ true, /* restart = */ false)
          break
        }
      }
    }
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult? {
    // Index 1 holds the dialog id; a shorter list gives null, which falls through to the error
    // branch.
    val dialogId = args.getOrNull(1)
    // ModalityState.any lets this block run on the EDT even while a modal dialog is showing.
    return withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      when (dialogId) {
        "newProject" -> invokeAction("WelcomeScreen.CreateNewProject")
        "openProject" -> invokeAction("WelcomeScreen.OpenProject")
        "vcsCheckout" -> invokeAction("Vcs.VcsClone")
        "settings" -> {
          (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject.let { project ->
            ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
          }
        }
        "plugins" -> {
          val componentManager = application as ComponentManagerEx
          val projectManager = componentManager.getServiceAsync(ProjectManager::class.java)
          val project = projectManager.defaultProject
          val pluginCfg = PluginManagerConfigurable()
          try {
            ShowSettingsUtil.getInstance().editConfigurable(project, pluginCfg)
          } finally {
            // This runs in finally so the configurable's UI is released even if editConfigurable
            // throws.
            pluginCfg.disposeUIResources()
          }
        }
        else -> {
          val message = CodeWithMeUnattendedHostBundle.message("dialog.message.unknown.argument.for.showdialog.command", dialogId ?: "null")
          Messages.showErrorDialog(message, CommonBundle.message("title.error"))
          // Exit code 1 with the same message tells the caller that the argument was rejected,
          // after the user has seen the error dialog.
          return@withContext CliResult(1, message)
        }
      }

      return@withContext CliResult.OK
    }
  }

  private suspend fun invokeAction(@Language("devkit-action-id") actionId: String) {
    val componentManager = application as ComponentManagerEx
    val actionManager = componentManager.getServiceAsync(ActionManager::class.java)
    // The action is looked up by id and run at the welcome-screen place with no input event or
    // component.
    actionManager.tryToExecute(actionManager.getAction(actionId), null, null, ActionPlaces.WELCOME_SCREEN, true)
  }
}

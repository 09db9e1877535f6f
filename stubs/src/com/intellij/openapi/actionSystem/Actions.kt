// Stand-in for the IDE host: actions, groups and the action manager (actions from plugin.xml <actions>; customizers run on creation)
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PluginDescriptors
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.runBlocking
import java.awt.Component
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

class Presentation {
  var text: String? = null
  var description: String? = null
  var icon: Icon? = null
  var isPopupGroup: Boolean = false
}

fun interface DataContext {
  fun getData(dataId: String): Any?
  companion object {
    @JvmField val EMPTY = DataContext { null }
  }
}

class AnActionEvent(val dataContext: DataContext)

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation = Presentation().also { it.text = text; it.description = description; it.icon = icon }
  abstract fun actionPerformed(e: AnActionEvent)
  fun copyFrom(sourceAction: AnAction) {
    templatePresentation.text = sourceAction.templatePresentation.text
    templatePresentation.description = sourceAction.templatePresentation.description
    templatePresentation.icon = sourceAction.templatePresentation.icon
  }
}

abstract class ActionGroup(name: String? = null, description: String? = null, icon: Icon? = null) : AnAction(name, description, icon) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(name: String? = null, description: String? = null, icon: Icon? = null) : ActionGroup(name, description, icon) {
  private val children = mutableListOf<AnAction>()
  fun addAll(vararg actions: AnAction) { children.addAll(actions) }
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

open class EmptyAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

abstract class Shortcut

object ActionPlaces {
  const val WELCOME_SCREEN = "WelcomeScreen"
}

abstract class ActionManager {
  abstract fun getAction(id: String): AnAction?
  abstract fun tryToExecute(action: AnAction?, inputEvent: InputEvent?, contextComponent: Component?, place: String?, now: Boolean)

  companion object {
    @JvmStatic fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)
  }
}

class ActionManagerImpl : com.intellij.openapi.actionSystem.ex.ActionManagerEx(), ActionRuntimeRegistrar {
  private val actions = ConcurrentHashMap<String, AnAction>()

  init {
    for ((id, className, isGroup) in PluginDescriptors.actions) {
      actions[id] = className?.let { PluginDescriptors.instantiate(it) as AnAction } ?: if (isGroup) DefaultActionGroup(id) else EmptyAction()
    }
    CUSTOMIZERS.forEachExtensionSafe { customizer ->
      if (customizer is ActionConfigurationCustomizer.LightCustomizeStrategy) runBlocking { customizer.customize(this@ActionManagerImpl) }
    }
  }

  override fun getAction(id: String): AnAction? = actions[id]
  /**
   * Same as getAction here, unlike the platform, which can return a stub for an action that has
   * not been created yet.
   */
  override fun getActionOrStub(id: String): AnAction? = actions[id]
  override fun replaceAction(id: String, newAction: AnAction) { actions[id] = newAction }
  private fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  /**
   * Here the action runs at once with an empty data context and no update step, and inputEvent,
   * contextComponent and now are ignored. The platform, by contrast, updates the action first and
   * runs it only when it is enabled.
   */
  override fun tryToExecute(action: AnAction?, inputEvent: InputEvent?, contextComponent: Component?, place: String?, now: Boolean) {
    if (action == null) return
    Logger.getInstance(ActionManagerImpl::class.java).info("Executing action ${getId(action) ?: action} at $place")
    action.actionPerformed(AnActionEvent(DataContext.EMPTY))
  }

  companion object {
    private val CUSTOMIZERS = ExtensionPointName<ActionConfigurationCustomizer>("com.intellij.actionConfigurationCustomizer")
  }
}

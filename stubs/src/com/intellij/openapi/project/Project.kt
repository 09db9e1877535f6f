// Stand-in for the IDE host: projects (a directory each), the project manager and its open/close events
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

interface Project : UserDataHolder, Disposable {
  val name: String
  val basePath: String?
  val isDefault: Boolean
  val projectFilePath: String?
  val isInitialized: Boolean
  val isDisposed: Boolean
}

class ProjectImpl(override val name: String, override val basePath: String?, override val isDefault: Boolean) : UserDataHolderBase(), Project {
  val lifetime = LifetimeDefinition()
  override val projectFilePath: String? get() = basePath?.let { "$it/.idea/misc.xml" }
  /**
   * The project counts as initialized from construction until disposal, whereas IntelliJ's flag
   * turns true only once opening is done.
   */
  override val isInitialized: Boolean get() = !isDisposed
  override val isDisposed: Boolean get() = !lifetime.isAlive
  override fun dispose() { lifetime.terminate() }
  override fun toString() = "Project(name=$name, path=$basePath)"
}

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { VirtualFile(it) }

interface ProjectManagerListener {
  fun projectOpened(project: Project) {}
  fun projectClosed(project: Project) {}
}

abstract class ProjectManager {
  abstract val openProjects: Array<Project>
  abstract val defaultProject: Project

  companion object {
    @JvmField val TOPIC = Topic(ProjectManagerListener::class.java)
    @JvmStatic fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)
    @JvmStatic fun getInstanceIfCreated(): ProjectManager? = ApplicationManager.getApplication().getServiceIfCreated(ProjectManager::class.java)
  }
}

// Stand-in for the IDE host: the project manager (opens a directory as a project, runs the init activities, tells listeners and sessions)
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.InitProjectActivity
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

class ProjectManagerImpl : ProjectManager() {
  private val projects = mutableListOf<Project>()
  override val openProjects: Array<Project> get() = synchronized(projects) { projects.toTypedArray() }
  override val defaultProject: Project by lazy { ProjectImpl("Default", null, true) }

  /** Opens the project in [path] (creating the directory's .idea when missing) or returns the open one. */
  fun openProject(path: Path): Project {
    val dir = path.toAbsolutePath().normalize()
    synchronized(projects) { projects.firstOrNull { it.basePath == dir.toString() } }?.let { return it }
    Files.createDirectories(dir.resolve(".idea"))
    val project = ProjectImpl(dir.fileName.toString(), dir.toString(), false)
    synchronized(projects) { projects.add(project) }
    project.lifetime.onTermination {
      synchronized(projects) { projects.remove(project) }
      ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectClosed(project)
    }
    Logger.getInstance(ProjectManagerImpl::class.java).info("Project opened: $dir")
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectOpened(project)
    runBlocking { INIT_ACTIVITIES.extensionList.forEach { it.run(project) } }
    ClientSessionsManager.projectOpened(project)
    return project
  }

  companion object {
    private val INIT_ACTIVITIES = ExtensionPointName<InitProjectActivity>("com.intellij.initProjectActivity")
    fun getInstanceImpl(): ProjectManagerImpl = getInstance() as ProjectManagerImpl
  }
}

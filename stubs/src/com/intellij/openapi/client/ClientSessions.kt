// Stand-in for the IDE host: client sessions (the local one and the remote clients that connect), per app and per project
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind { ALL, LOCAL, REMOTE, CONTROLLER, GUEST }

open class ClientAppSession(val clientId: ClientId, val name: String, val isController: Boolean, val lifetime: LifetimeDefinition) : UserDataHolderBase() {
  val isLocal: Boolean get() = clientId == ClientId.localId
  val rdProtocol: IProtocol by lazy { IProtocol(lifetime, this) }
  val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()
  val connected = Property(true).also { p -> lifetime.onTermination { p.set(false) } }
  override fun toString() = "ClientAppSession($name, ${clientId.value}, controller=$isController)"
}

class ClientProjectSession(val appSession: ClientAppSession, val project: Project) {
  val clientId: ClientId get() = appSession.clientId
  val lifetime = appSession.lifetime.intersect((project as ProjectImpl).lifetime)
  val rdProtocol: IProtocol by lazy { IProtocol(lifetime, appSession) }
  fun isController(): Boolean = appSession.isController
}

object ClientSessionsManager {
  val localSession = ClientAppSession(ClientId.localId, System.getProperty("user.name"), false, LifetimeDefinition())
  val appSessions = CopyOnWriteArrayList(listOf(localSession))

  /** Registers a remote client's session: a project session per open project, RemoteClientSessionListener extensions, removal when its lifetime ends. */
  fun addSession(session: ClientAppSession) {
    appSessions.add(session)
    session.lifetime.onTermination { appSessions.remove(session) }
    ClientId.withExplicitClientId(session.clientId) {
      RemoteClientSessionListener.EP_NAME.extensionList.forEach { it.appSessionInitialized(session.lifetime, session) }
    }
    ProjectManager.getInstance().openProjects.forEach { addProjectSession(session, it) }
  }

  fun projectOpened(project: Project) = appSessions.filter { !it.isLocal }.forEach { addProjectSession(it, project) }

  private fun addProjectSession(session: ClientAppSession, project: Project) {
    val projectSession = ClientProjectSession(session, project)
    session.projectSessions.add(projectSession)
    projectSession.lifetime.onTermination { session.projectSessions.remove(projectSession) }
    ClientId.withExplicitClientId(session.clientId) {
      RemoteClientSessionListener.EP_NAME.extensionList.forEach { it.projectSessionInitialized(projectSession.lifetime, projectSession) }
    }
  }

  fun projectSession(session: ClientAppSession, project: Project): ClientProjectSession =
    session.projectSessions.firstOrNull { it.project == project } ?: ClientProjectSession(session, project).also { session.projectSessions.add(it) }
}

fun Application.sessions(kind: ClientKind): List<ClientAppSession> = ClientSessionsManager.appSessions.filter {
  when (kind) {
    ClientKind.ALL -> true
    ClientKind.LOCAL -> it.isLocal
    ClientKind.REMOTE -> !it.isLocal
    ClientKind.CONTROLLER -> it.isController
    ClientKind.GUEST -> !it.isLocal && !it.isController
  }
}

val Application.currentSession: ClientAppSession
  get() = ClientSessionsManager.appSessions.firstOrNull { it.clientId == ClientId.current } ?: ClientSessionsManager.localSession

object ClientSessionsUtil {
  @JvmStatic fun getCurrentSession(project: Project): ClientProjectSession {
    val app = ClientSessionsManager.appSessions.firstOrNull { it.clientId == ClientId.current } ?: ClientSessionsManager.localSession
    return ClientSessionsManager.projectSession(app, project)
  }
}

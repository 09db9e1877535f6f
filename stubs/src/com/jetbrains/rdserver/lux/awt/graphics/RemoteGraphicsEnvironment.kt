// Stand-in for the IDE host: the remote graphics environment (the remote UI is not rebuilt; it only tracks the controller sessions)
package com.jetbrains.rdserver.lux.awt.graphics

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

object RemoteGraphicsEnvironment {
  val sessions = CopyOnWriteArrayList<ClientAppSession>()

  fun handleNewSession(lifetime: Lifetime, session: ClientAppSession, remoteControl: RemoteControlSession) = sessions.addUnique(lifetime, session)
}

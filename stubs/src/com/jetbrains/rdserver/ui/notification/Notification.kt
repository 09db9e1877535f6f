// Stand-in for the IDE host: tells the controller why the host goes away (a `HostClose <reason>` line on its connection)
package com.jetbrains.rdserver.ui.notification

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.startup.CLIENT_CONNECTION

fun notifyControllerAboutHostClose(session: ClientAppSession, lifetime: LifetimeDefinition, reason: UnattendedHostTerminationReason) {
  if (lifetime.isAlive) session.getUserData(CLIENT_CONNECTION)?.println("HostClose ${reason.name}")
}

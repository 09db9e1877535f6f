// Stand-in for the IDE host: listeners of client sessions, and the protocol of a session
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView

interface RemoteClientSessionListener {
  fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {}
  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {}

  companion object {
    val EP_NAME = ExtensionPointName<RemoteClientSessionListener>("com.intellij.rdserver.remoteClientSessionListener")
  }
}

fun ClientAppSession.getProtocol(): IProtocol = rdProtocol

val ClientProjectSession.protocolModel: IProtocol get() = rdProtocol

val ClientAppSession.isConnected: IPropertyView<Boolean> get() = connected

// Stand-in for the IDE host: listeners told when a protocol model is created for a client session
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime

interface RootExtListener<T> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)

  companion object {
    val EP_NAME = ExtensionPointName<RootExtListener<*>>("com.intellij.rd.rootExtListener")
  }
}

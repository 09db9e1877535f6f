// Stand-in for the IDE host: a service with a lifetime ended when it is disposed
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

open class LifetimedService : Disposable {
  val serviceLifetime = LifetimeDefinition()
  override fun dispose() { serviceLifetime.terminate() }
}

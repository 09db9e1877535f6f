// Stand-in for the IDE host: the rd protocol of a client session, holding its in-memory models (the wire is not rebuilt)
package com.jetbrains.rd.framework

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap

/**
 * In rd, IProtocol is an interface; this stub is a class bound to one client session.
 */
class IProtocol(val lifetime: Lifetime, val session: ClientAppSession) {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(clazz: Class<T>, create: () -> T): T {
    extensions[clazz]?.let { @Suppress("UNCHECKED_CAST") return it as T }
    var created = false
    @Suppress("UNCHECKED_CAST")
    val model = extensions.computeIfAbsent(clazz) { created = true; create() } as T
    if (created) {
      for (listener in RootExtListener.EP_NAME.extensionList) {
        val type = listener.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
          .firstOrNull { it.rawType == RootExtListener::class.java }?.actualTypeArguments?.firstOrNull()
        @Suppress("UNCHECKED_CAST")
        if (type == clazz) (listener as RootExtListener<T>).extensionCreated(lifetime, session, model)
      }
    }
    return model
  }
}

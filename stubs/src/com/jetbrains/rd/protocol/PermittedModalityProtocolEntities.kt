// Stand-in for the IDE host: models whose messages may be pumped under any modality, for a lifetime
package com.jetbrains.rd.protocol

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class PermittedModalityProtocolEntities {
  val entities = CopyOnWriteArrayList<Any>()

  fun allowAnyModalityPumpingUnder(lifetime: Lifetime, entity: Any) = entities.addUnique(lifetime, entity)

  companion object {
    fun getInstance(): PermittedModalityProtocolEntities = service()
  }
}
